/*
 * Empties the gui's device name; guiSetDeviceNameEmpty runs it through syncExec.
 */
package com.sonyericsson.sdkme.proxy;

class ClearNameTask implements Runnable {
  final SerialProxy proxy;
  ClearNameTask(SerialProxy proxy) {
    this.proxy = proxy;
  }

  public void run() {
    proxy.gui.setDeviceName("");
  }
}
