/*
 * Callbacks for an asynchronous command: result delivery, progress, status messages and a
 * cancellation query.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.XmlNode;

public interface ToolListener
{

    public abstract void handleResult(XmlNode xmlnode);

    public abstract void setProgress(int percent);

    public abstract void showMessage(String message);

    public abstract boolean isCancelled();
}
