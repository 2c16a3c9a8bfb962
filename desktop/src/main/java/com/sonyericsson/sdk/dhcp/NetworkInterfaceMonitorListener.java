package com.sonyericsson.sdk.dhcp;

import java.util.EventListener;

/**
 * Any class that wants to get updates from the <code>NetworkInterfaceMonitor</code> must implement
 * this interface.
 * 
 *
 */
public interface NetworkInterfaceMonitorListener extends EventListener {

    /**
     * Called when a new interface that matches the monitored filter is found to be present in the system (active).
     * @param networkInterface The found interface.
     */
	public void interfaceActivated(LocalNetworkInterface networkInterface);
    /**
     * Called when a previously available interface wich matches the monitored filter no longer is present (inactive) in the system.
     * @param networkInterface The interface wich is no longer present.
     */
	public void interfaceDeactivated(LocalNetworkInterface networkInterface);
}
