/*
 * Picks the connection manager for a proxy. It uses TCP/IP when the configured interface name is
 * compatible or a static device IP is set, and SSTCP otherwise. The chosen subclass's own
 * getInstance supplies the instance.
 */
package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.proxy.NetworkInterfaceList;
import com.sonyericsson.sdkme.proxy.SerialProxy;

public class ConnectionManagerFactory {

    public static ConnectionManager createInstance(SerialProxy proxy) {
        ConnectionManager conMan = null;
        String interfaceName = proxy.getSerialParameters().getInterfaceName();
        if (ConnectionManagerFactory.isTCPIPConnection(interfaceName)) {
            conMan = TCPIPConnectionManager.getInstance(proxy);
        } else {
            conMan = SSTCPConnectionManager.getInstance(proxy);
        }
        return conMan;
    }

    
    /**
     * A static device IP selects TCP/IP whatever the interface name is.
     */
    private static boolean isTCPIPConnection(String interfaceName) {
        return NetworkInterfaceList.isSonyEricssonCompatible(interfaceName) || NetworkInterfaceList.isStaticDeviceIpSet();
    }
    
}
