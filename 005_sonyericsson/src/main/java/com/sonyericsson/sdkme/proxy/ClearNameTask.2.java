/*
 * Runnable that blanks the device name shown in the GUI of the given SerialProxy when run.
 */
package com.sonyericsson.sdkme.proxy;

final class ClearNameTask implements Runnable {
    private SerialProxy proxy;

    ClearNameTask(SerialProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public final void run() {
        this.proxy.gui.setDeviceName("");
    }
}
