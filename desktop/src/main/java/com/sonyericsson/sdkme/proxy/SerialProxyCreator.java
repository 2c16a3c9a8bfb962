/*
 * Runnable that builds the SerialProxy on its own thread from the arguments, display and a logger,
 * and stores it in gui.serialProxy.
 */
package com.sonyericsson.sdkme.proxy;

class SerialProxyCreator implements Runnable {

    final String[] arguments;
    final GUI gui;

    SerialProxyCreator(GUI ctl, String[] values) {
        this.gui = ctl;
        this.arguments = values;
    }

    public void run() {
        gui.serialProxy = new SerialProxy(arguments,
                gui,
                gui.display,
                gui.assistant.getLogger());
    }
}
