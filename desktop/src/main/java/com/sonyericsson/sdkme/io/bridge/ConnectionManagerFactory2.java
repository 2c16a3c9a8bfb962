package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.proxy.NetworkInterfaceList;
import com.sonyericsson.sdkme.proxy.SerialProxy;

/**
 * A factory for getting a connection manager.
 *
 */
public final class ConnectionManagerFactory2
{
    /**
     * create a connection manager.
     * @param proxy SerialProxy
     * @return ConnectionManager
     */
    public static ConnectionManager createManager(SerialProxy proxy) {
    	
    	ConnectionManager cm = null;
    	
    	String netInterface = proxy.getSerialParameters().getInterfaceName();
    	
    	// The TCP/IP manager is used for a compatible interface or when static IP is on; otherwise
    	// SSTCP. Both creators return any existing singleton.
    	if (NetworkInterfaceList.isSonyEricssonCompatible(netInterface) || NetworkInterfaceList.isStaticDeviceIpSet()) {
    		cm = TCPIPConnectionManager.getInstance(proxy);
    	} else {
    		cm = SSTCPConnectionManager.getInstance(proxy);
    	}
    	return cm;
    }
}
