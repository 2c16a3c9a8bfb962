/*
 * Shows the connected device's name and Java platform in the gui, using the static phone and
 * phoneName set by queryDeviceName and getDeviceName. Without parsed about info, both strings are
 * empty and the platform counts as unspecified. guiSetPhoneName runs it on the gui thread.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.DeviceCommUtils;

class PhoneNameUpdater implements Runnable {
  final SerialProxy proxy;
  PhoneNameUpdater(SerialProxy proxy) {
    this.proxy = proxy;
  }

  public void run() {
    String deviceName = (SerialProxy.phone == null) ? "" : DeviceCommUtils
        .matchDeviceName(SerialProxy.phone, SerialProxy.phoneName);
    String javaPlatform = (SerialProxy.phone == null) ? "" : DeviceCommUtils
        .matchJavaPlatform(SerialProxy.phone, SerialProxy.phoneName);
    boolean javaPlatformSpecified = (SerialProxy.phone == null) ? false : SerialProxy.phone
        .isJavaPlatformSpecified();

    proxy.log(
        "guiSetPhoneName: deviceName=" + deviceName + " javaPlatform=" + javaPlatform, 0);
    proxy.gui.setPhoneName(deviceName, javaPlatform, javaPlatformSpecified);
  }
}
