/*
 * Runnable that pushes the static SerialProxy device name, platform and host-availability values
 * into the proxy's GUI.
 */
package com.sonyericsson.sdkme.proxy;

final class SerialInfoTask implements Runnable {
    private SerialProxy proxy;

    SerialInfoTask(SerialProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public final void run() {
        this.proxy.gui.setDeviceInfo(SerialProxy.deviceName,
                SerialProxy.javaPlatform, SerialProxy.hostAvailable);
    }
}
