package com.sonyericsson.sdkme.tools;

/**
 * Progress holder that other threads can poll; every accessor is synchronized. It never reports
 * cancellation and drops messages.
 */
public final class ProgressMonitor implements ProgressListener {

  double progress;
  Response response;

  public final boolean isCancelled() {
    return false;
  }

  public final void setMessage(String message) {
    // messages are ignored
  }

  public final synchronized void setProgress(int progress) {
    this.progress = progress;
  }

  public final synchronized void setResponse(Response response) {
    this.response = response;
  }

  public final synchronized double getProgress() {
    return progress;
  }

  public final synchronized Response getResponse() {
    return this.response;
  }
}
