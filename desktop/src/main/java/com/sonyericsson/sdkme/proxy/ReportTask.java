package com.sonyericsson.sdkme.proxy;

/* Invoked to update gui to reflect connection status */
class ReportTask implements Runnable {
  final SerialProxy proxy;
  final int retries;
  ReportTask(SerialProxy proxy, int retries) {
    this.proxy = proxy;
    this.retries = retries;
  }

  public void run() {
    // Reads the state when run; the shown caller passes retries as 0.
    proxy.gui.setConnected(proxy.connectionState, proxy.isScanning(), retries);

  }
}
