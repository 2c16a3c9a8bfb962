/*
 * Runnable that builds a SerialProxy from the stored names, the GUI and its current proxy settings
 * value, then stores it on the GUI.
 */
package com.sonyericsson.sdkme.proxy;

final class SerialProxyCreator implements Runnable {
    private String[] names;
    private GUI gui;

    SerialProxyCreator(GUI gui, String[] names) {
        this.gui = gui;
        this.names = names;
    }

    @Override
    public final void run() {
        this.gui.serialProxy = new SerialProxy(this.names, this.gui,
                this.gui.proxySettings.getValue());
    }
}
