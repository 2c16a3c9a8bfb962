package com.sonyericsson.sdkme.tools;

/**
 * Progress callback; isCancelled lets the worker poll for cancellation.
 */
public interface ProgressListener {

  public void setProgress(int percentComplete);

  public void setMessage(String message);

  public void setResponse(Response response);

  public boolean isCancelled();

}
