/*
 * Runnable that reports the proxy's port name and current state to its GUI, tagged with the index
 * fixed at construction.
 */
package com.sonyericsson.sdkme.proxy;

final class ReportTask implements Runnable {
    private int index;
    private SerialProxy proxy;

    ReportTask(SerialProxy proxy, int index) {
        this.proxy = proxy;
        this.index = index;
    }

    @Override
    public final void run() {
        this.proxy.gui.setConnectionState(this.proxy.portName, this.proxy.getState(), this.index);
    }
}
