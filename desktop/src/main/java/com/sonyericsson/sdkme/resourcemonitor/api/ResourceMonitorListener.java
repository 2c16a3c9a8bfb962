/*
 * Single callback reporting whether the monitor's connection was established or lost, with a
 * message.
 */
package com.sonyericsson.sdkme.resourcemonitor.api;

/**
 * Listener for the Resource Monitor.
 */
public interface ResourceMonitorListener {

    public enum Status {
        CONNECTION_ESTABLISHED, CONNECTION_LOST
    }

    public void connectionStatus(Status status, String errorMsg);
}
