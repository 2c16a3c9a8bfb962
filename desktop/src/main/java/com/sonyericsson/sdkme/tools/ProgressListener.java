/*
 * Callbacks for a running command: percent done, a status message, the result node and a
 * cancellation query.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SimpleNode;

public interface ProgressListener extends CommandListener {

  public void percentDone(int percentComplete);

  public void setMessage(String message);

  public void setResultNode(SimpleNode response);

  public boolean isCancelled();

}
