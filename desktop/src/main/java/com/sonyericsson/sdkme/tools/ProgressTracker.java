package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.XmlNode;

/** Keeps track of progress events for commands executed on ProxySession. */
public final class ProgressTracker implements ToolListener {

  private double progress;
  private XmlNode result;

  /** @see com.sonyericsson.sdkme.tools.ToolListener */
  @Override
  public final boolean isCancelled() {
    // Never cancels, so listeners run to completion.
    return false;
  }

  /** @see com.sonyericsson.sdkme.tools.ToolListener */
  @Override
  public final void showMessage(String message) {
  }

  /** @see com.sonyericsson.sdkme.tools.ToolListener */
  @Override
  public final synchronized void setProgress(final int percent) {
    // Synchronized so another thread can poll getProgress while a command reports.
    this.progress = percent;
  }

  /** @see com.sonyericsson.sdkme.tools.ToolListener */
  @Override
  public final synchronized void handleResult(final XmlNode inResult) {
    // Only the last result is kept; earlier ones are overwritten.
    this.result = inResult;
  }

  /** Returns last set progress value. */
  public final synchronized double getProgress() {
    return progress;
  }

  /** Returns last result value. */
  public final synchronized XmlNode getResult() {
    return result;
  }
}
