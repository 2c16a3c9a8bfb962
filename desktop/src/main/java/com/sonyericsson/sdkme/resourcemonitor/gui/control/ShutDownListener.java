/*
 * Single callback that ResourceMonitorGuiActivator invokes from notifyShutDown.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.control;

public interface ShutDownListener {

    public void shutDown();

}
