package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.StringUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;

/**
 * InterfaceList manages interfaces: com ports and network interfaces.
 * Interface is a general term for a way to communicate: cable/network.
 * @See NetworkInterfaceList and CommPortList.
 * The InterfaceList holds the preferred set of interfaces and combines the
 * available interfaces of NetworkInterfaceList and CommPortList.
 */
public class InterfaceList extends PreferredInterfaceList {

    /**
     * Unsorted list of preferred interfaces.
     */
    private ArrayList<String> preferredInterfaces = new ArrayList<String>();
    
    /**
     * Logger
     */
    private static Logger logger;
    
    /**
     * Treeset with the available interfaces as String elements
     */
    private static TreeSet<String> availableInterfaces = new TreeSet<String>(NetworkInterfaceList.DEFAULT_COMPARATOR);
    
    /**
     * @param refresh If true, refreshes the available interfaces
     * @return A list of the available interfaces
     * @throws IOException  
     * @See getAvailableInterfacesCollection
     */
    public static String[] getAvailableInterfaces(boolean refresh) throws IOException {
        
        // This path also checks whether network interfaces are up; getEligibleInterfaces() skips
        // that check.
        return getAvailableInterfacesCollection(refresh, true).toArray(new String[0]);
    }

    /**
     * Forces the list of available networkinterfaces & portids to be refreshed and adds
     * the new entries into this object.
     * 
     * @throws IOException If an error occur when trying to refresh the drivers
     */
    public static void refreshAvailableInterfaces(boolean checkIfUp) throws IOException {
        log("Refreshing available interfaces. checkIfUp=" + checkIfUp, 1);
        // Cleared first, so if the comm port lookup throws, the set stays empty, and if the
        // network lookup throws, it holds only comm ports.
        availableInterfaces.clear();
        // Both sources go into one sorted set, so a name known to both appears once.
        availableInterfaces.addAll(Arrays.asList(CommPortList.getAvailablePorts(true))); 
        availableInterfaces.addAll(Arrays.asList(NetworkInterfaceList.getAvailableInterfaces(true, checkIfUp))); 
        return;
    }
    
    /**
     * Returns the a list of currently installed ports and network interfaces.
     * @param refresh If true, refreshes the current available ports & interfaces
     * @param checkIfUp passed on to the refresh of the network interfaces
     * @return A list of available ports ans interfaces, as Strings.
     * @throws IOException If an error occur when trying to refresh the drivers/interfaces.
     */
    private static Collection<String> getAvailableInterfacesCollection(boolean refresh, boolean checkIfUp) throws IOException {
        if (refresh) {
            refreshAvailableInterfaces(checkIfUp);
        }
        
        log("Returning available interfaces" + availableInterfaces, 1);
        // The static set itself, not a copy, shared by all instances.
        return availableInterfaces;
    }

    
    public String[] getPreferredInterfaces() {
        return preferredInterfaces.toArray(new String[preferredInterfaces.size()]);
    }
    
    public void addPreferredInterfaces(String interfaceId) {
        // Duplicates are kept; removePreferredInterface() drops only the first occurrence.
        preferredInterfaces.add(interfaceId);
    }
    
    public boolean removePreferredInterface(String interfaceId) {
        return preferredInterfaces.remove(interfaceId);
    }
    
    /**
     * @return The set of available interfaces that are not preferred interfaces
     */
    public String[] getEligibleInterfaces(boolean refresh) throws IOException {
        // Copied so that removing the preferred names leaves the shared set unchanged.
        ArrayList<String> result = new ArrayList<String>(getAvailableInterfacesCollection(refresh, false));
        result.removeAll(this.preferredInterfaces);
        return result.toArray(new String[result.size()]);
    }
    
    /**
     * Parses a delimited list of interfaces into a new InterfaceList.
     * @param list The delimited list of interfaces.
     */
    public static InterfaceList parse(String list) {
        String[] ports = StringUtil.delimitedToArray(list);
        InterfaceList result = new InterfaceList();
        for (int i = 0; i < ports.length; i++) {
                // Entries are trimmed of surrounding whitespace and added in list order.
                result.addPreferredInterfaces(ports[i].trim());
        }
        return result;
    }    
    
    /**
     * Try to fetch a correct IP address for the interface, falling back to the local host address.
     * @param interfaceName an interface name.
     * @return valid IP or null if something went wrong.
     */
    public static String getLocalHostIpForInterface( String interfaceName ) {
        // Order: a comm port or Moses name gives the loopback address, then a network interface
        // address, then the local host address. Null only when the local host cannot be resolved.
        String ip;
        try {
            ip = CommPortList.getLocalHostIpForInterface( interfaceName );
        } catch ( IOException ex ) {
            try {
                return InetAddress.getLocalHost().getHostAddress();
            } catch ( UnknownHostException e ) {
                return null;
            }
        }
        if ( ip != null ) {
            return ip;
        } else {
            try {
                ip = NetworkInterfaceList.getLocalHostIpForInterface( interfaceName );
                if ( ip != null ) {
                    return ip;
                } else {
                    return InetAddress.getLocalHost().getHostAddress();
                }
            } catch ( Exception ex ) {
                try {
                    return InetAddress.getLocalHost().getHostAddress();
                } catch ( UnknownHostException e ) {
                    return null;
                }
            }
        }
    }

    /**
     * Logging
     * @param message
     * @param priority
     */
    private static void log(String message, int priority) {
        if (logger == null) {
            System.err.println("NetworkInterfaceList: logger = null. (message=" + message + ")");
        } else {
            logger.log(message, priority);
        }
    }
    
    public void setLogger(Logger logger) {
        // The field is static, so this sets the logger for every InterfaceList.
        InterfaceList.logger = logger;
    } 
    
}
