/*
 * Resolves a device name to an InetAddress through InetAddress.getByName; when the host cannot be
 * resolved it logs the failure and returns null, so callers must check for null.
 */
package com.sonyericsson.sdkme.io.tcpip;

import com.sonyericsson.sdkme.common.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetBIOSService {
    public static InetAddress getPhoneAdress(String deviceName) {
        InetAddress inetAddr = null;    
        
        try {
            inetAddr = InetAddress.getByName(deviceName);
        } catch (UnknownHostException e) {
        	Logger.getLogger().log("IP address for host " + deviceName + " not found", 3);
        	Logger.getLogger().log(e.toString(), 3);
        }
        return inetAddr;
    }
}
