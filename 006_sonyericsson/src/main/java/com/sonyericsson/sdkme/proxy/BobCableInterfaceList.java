package com.sonyericsson.sdkme.proxy;

import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * List of Bob cables.
 * Uses the registry to get a list of all com ports and add them if they contain mdm0
 */
public class BobCableInterfaceList extends PreferredInterfaceList {

    /**
     * Created eagerly; every caller shares this one instance.
     */
    private final static BobCableInterfaceList INSTANCE = new BobCableInterfaceList();
    
    private BobCableInterfaceList() {
        /* Use getInstance() */
    }
    
    public static PreferredInterfaceList getInstance() {
        return INSTANCE;
    }
    
    /**
     * Returns all com ports which are connected to Bob cables,
     * followed by the Moses ports and the non-Bluetooth network interfaces.
     * 
     * @return a list of interfaces i.e. "COM1, COM2".
     */
    public String[] getPreferredInterfaces() {
        try {
            List<String> result = new ArrayList<String>();
            List<String> nifs = new ArrayList<String>();
    
            RegistryKey portsKey = Registry
            .HKEY_LOCAL_MACHINE.openSubKey(
                    "HARDWARE\\DEVICEMAP\\SERIALCOMM");
    
            // Each value name under SERIALCOMM is a device description and its data is the port
            // name, such as COM3.
            try {
            for (Enumeration<?> ports = portsKey.valueElements(); ports
            .hasMoreElements();) {
                String deviceDescription = (String) ports.nextElement();
                String port = portsKey.getStringValue(deviceDescription);
    
                // Only ports whose description contains mdm0 are taken as Bob cables.
                if (deviceDescription.indexOf("mdm0") != -1) {
                    result.add(port);
                }
            }
            } finally {
                portsKey.closeKey();
            }
    
            // Result order: Bob cable ports, then Moses ports, then non-Bluetooth network
            // interfaces.
            result.addAll(Arrays.asList(CommPortList.getAvailableMosesPorts()));
            
            // remove bluetooth interfaces
            nifs.addAll(Arrays.asList(NetworkInterfaceList.getAvailableInterfaces(true)));
            for(int i=0;i<nifs.size();i++) {
                if (NetworkInterfaceList.isBluetoothInterface(nifs.get(i))) {
                    nifs.remove(i);
                    // Step back after a removal so the element shifted into index i is checked
                    // too.
                    i--;
                }                
            }
            result.addAll(nifs);
    
            return (String[]) result.toArray(new String[result.size()]);

        } catch (Exception e) {
            // Any failure, such as an unreadable registry key, discards the partial list and
            // returns an empty array.
            return new String[0];
        }
    }

}
