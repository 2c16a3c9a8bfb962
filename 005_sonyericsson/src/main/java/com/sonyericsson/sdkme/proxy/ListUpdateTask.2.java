/*
 * Runnable that copies the interface name from the proxy's serial parameters into its GUI when
 * run.
 */
package com.sonyericsson.sdkme.proxy;

final class ListUpdateTask implements Runnable {
    private SerialProxy proxy;

    ListUpdateTask(SerialProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public final void run() {
        this.proxy.gui.setInterfaceName(this.proxy.serialParameters.getInterfaceName());
    }
}
