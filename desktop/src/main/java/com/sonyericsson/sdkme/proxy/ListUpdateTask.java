package com.sonyericsson.sdkme.proxy;

/**
 * Shows the current interface name in the gui.
 */
class ListUpdateTask implements Runnable {
  final SerialProxy proxy;
  ListUpdateTask(SerialProxy proxy) {
    this.proxy = proxy;
  }

  /**
   * Reads the interface name when run, so it shows the latest one.
   */
  public void run() {
    proxy.gui.setInterfaceName(proxy.getSerialParameters().getInterfaceName());
  }
}
