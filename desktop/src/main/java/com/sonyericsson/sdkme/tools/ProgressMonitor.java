/*
 * Listener that never cancels and drops messages. It keeps the last percent and result node behind
 * synchronized methods, so another thread can poll them through getProgress and getResponse.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SimpleNode;

public final class ProgressMonitor implements ProgressListener {

  double progress;
  SimpleNode response;

  public final boolean isCancelled() {
    return false;
  }

  public final void setMessage(String message) {
    // messages are ignored
  }

  public final synchronized void percentDone(int progress) {
    this.progress = progress;
  }

  public final synchronized void setResultNode(SimpleNode response) {
    this.response = response;
  }

  public final synchronized double getProgress() {
    return progress;
  }

  public final synchronized SimpleNode getResponse() {
    return this.response;
  }
}
