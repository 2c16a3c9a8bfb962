/*
 * Finds local network interfaces that can reach a device, sorts them by kind from their display
 * names, and resolves the device address. getAvailableInterfaces refills a shared sorted set of
 * matching interface names and then adds Moses names from configuration. getIpInterfaces builds
 * DeviceInfo entries for TCP/IP-capable interfaces, and getUpdatedInterface and
 * detectUnconfiguredInterface then choose among those entries. The name tests
 * isBluetoothInterface, isSonyEricssonUSBInterface and isMosesInterface drive every path, and the
 * bluetooth test rereads configuration through Util on each call. getDeviceIp asks a JMX MBean for
 * the device address and falls back to the "proxy.device.ip" setting; logging stays silent until
 * setLogger has been called.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Lists and classifies the local network interfaces that can be used to reach a device,
 * and gets the device ip from the SEMC SDK Service.
 */
public class NetworkInterfaceList {

    /**
     * Comparator for ordering the different interface kinds.
     */

    public static final Comparator interfaceComparator = new NaturalOrderComparator();
    /**
     * Static and shared by every caller; it stays null until setLogger runs, and log() drops
     * messages while it is null.
     */
    private static Logger logger;
    
    /**
     * Static set that getAvailableInterfaces refills in place, so all callers see the same
     * contents. It is ordered by NaturalOrderComparator, and the TreeSet treats two names that
     * compare as 0 as one entry. For example, "COM1" and "COM01" both parse to 1 with nothing left
     * over, so only the first one added is kept.
     */
    private static TreeSet availableInterfaces = new TreeSet(interfaceComparator);
    
    /**
     * Constructor.
     */
    private NetworkInterfaceList() {
    }

    /**
     * @param logStateAsServerConnectionLogger not used
     * @param checkIfUp check if interface is up
     * @return list of available interfaces.
     * @throws SocketException if the network interfaces cannot be listed
     */
    public static String[] getAvailableInterfaces(boolean logStateAsServerConnectionLogger,
            boolean checkIfUp)
            throws SocketException {

        if (true) {
            log("Refreshing available interfaces...checkIfUp=" + checkIfUp, 0);

            Enumeration nifs = NetworkInterface.getNetworkInterfaces();
            // Clearing first means the result holds only interfaces seen in this enumeration plus
            // the Moses names, so an adapter that has gone away drops out.
            availableInterfaces.clear();
            while (nifs.hasMoreElements()) {
                NetworkInterface nif = (NetworkInterface)nifs.nextElement();
                // The display name, not getName(), is the key that every name test in this class
                // uses, and getInterfaceAddress looks interfaces up by it again.
                String nifName = nif.getDisplayName();
                // Only bluetooth, USB or Moses names pass; every other adapter is skipped without
                // any state check.
                if (isSonyEricssonCompatible(nifName)) {
                    if (checkIfUp) {
                        log("Refreshing available interfaces...nif.isUp=" + nif.isUp()
                                + " interface=" + nifName, 0);
                        // isUp() can throw SocketException, which this method declares and passes
                        // on to the caller instead of skipping the interface.
                        if (nif.isUp()) {
                            availableInterfaces.add(nifName);
                        }
                    } else {
                        log("Refreshing available interfaces...nif.isUp=" + nif.isUp()
                                + " interface(" + nifName + ") is being added...",
                                0);
                        // Without checkIfUp, a matching interface is added whether it is up or
                        // down.
                        availableInterfaces.add(nifName);
                    }
                }
            }
            
            // Moses names come from configuration rather than from enumeration. "Moses TCP/IP"
            // lowercased contains neither "usb" nor "bluetooth" and starts with "moses", so the
            // comparator sorts it after USB and bluetooth names.
            String[] mosesIfaces = getMosesInterfaces();
            availableInterfaces.addAll(Arrays.asList(mosesIfaces));
        }

        log("Getting available interfaces. No. of interfaces:"
                + ((availableInterfaces == null) ? "0" : availableInterfaces.size()),
                0);
        // The array is a new copy in comparator order: USB names first, then bluetooth, then
        // Moses, then COM, then the rest.
        return (String[])availableInterfaces.toArray(new String[0]);
    }
    
    /**
     * @return the Moses interface names, empty unless Moses is enabled in the configuration
     */
    private static String[] getMosesInterfaces() {
        ArrayList ifaces = new ArrayList();
        
        // The key is enabled only by the text "true" in any case; if the key is missing, the
        // default "false" leaves the list empty.
        String enabled = Util.getConfigValue("proxy.tcpinterface.moses", "false");
        if (enabled.equalsIgnoreCase("true")) {
            log("Getting available Moses interfaces. Adding...", 0);
            // The name must match isMosesInterface exactly, because getInterfaceAddress uses that
            // test to map this entry to a loopback interface.
            ifaces.add("Moses TCP/IP");
        }
        
        // When Moses is disabled the result is an empty array, never null, so callers can loop
        // over it or addAll without a check.
        return (String[])ifaces.toArray(new String[ifaces.size()]);
    }
    
    /**
     * Get the device ip from semc sdk service
     * @return the device ip address
     */
    private static String getSemcDeviceIp() {
        // Declared outside the try so the finally block can close it after any failure.
        JMXConnector connector = null;
        String ret = null;
        log("Trying to get device ip from SEMC SDK Service...",0);
        try {
            // A malformed service URL surfaces as MalformedURLException, which is an IOException
            // and is wrapped by the first catch.
            connector = JMXConnectorFactory
                    .newJMXConnector(new JMXServiceURL(Util.getSdkServiceUrl()), null);
            log("Trying to get device ip from SEMC SDK Service.. Connecting...",
                    0);
            connector.connect();
            log("Trying to get device ip from SEMC SDK Service.. Getting Mbean server connection...",
                    0);
            MBeanServerConnection connection = connector.getMBeanServerConnection();

            ObjectName objectName = new ObjectName("com.sonyericsson.sdk.mbean:type=semcSdkService");
            log("Trying to get device ip from SEMC SDK Service.. Getting attribute from Mbean server connection...",
                    0);
            
            // The attribute value is cast to InetAddress. A value of another type raises
            // ClassCastException, and a null value makes getHostAddress throw; the Throwable catch
            // wraps both.
            InetAddress addr = (InetAddress)connection.getAttribute(objectName,
                    "deviceAddress");
            
            ret = addr.getHostAddress();
            
            connector.close();
            log("Trying to get device ip from SEMC SDK Service.. Getting attribute from Mbean server connection done.",
                    0);
        } catch (IOException e) {
            // Each failure becomes a RuntimeException, and getDeviceIp relies on that to switch to
            // its configuration fallback.
            throw new RuntimeException("Unable to connect to the SEMC SDK Service1.", e);
        } catch (MalformedObjectNameException e) {
            throw new RuntimeException("Unable to connect to the SEMC SDK Service2.", e);
        } catch (InstanceNotFoundException e) {
            throw new RuntimeException("Unable to get active leases from IPProvider1.", e);
        } catch (ReflectionException e) {
            throw new RuntimeException("Unable to get active leases from IPProvider2.", e);
        } catch (AttributeNotFoundException e) {
            throw new RuntimeException("Unable to get active leases from IPProvider3.", e);
        } catch (MBeanException e) {
            throw new RuntimeException("Unable to get device ip from SEMC SDK Service1.", e);
        } catch (Throwable e) {
            // Errors are caught here as well, so getDeviceIp also falls back on them.
            throw new RuntimeException("Unable to get device ip from SEMC SDK Service2. ", e);
        } finally {
            // Runs on success and on failure; a close failure is only logged, so it never replaces
            // the result or the thrown exception.
            if (connector != null) {
                try {
                    connector.close();
                } catch (IOException e) {
                    log("Closing connection to SEMC SDK Service failed. " + e, 0);
                }
            }
        }
        log("SEMC SDK Service returns device ip: " + ret,0);
        return ret;
    }

    /**
     * Get device ip. Try to get it from the Semc Sdk Service, otherwise
     * check sdkme.properties file if the ip address was set there.
     * @param nifName name 
     * @return device ip address, or null if not found
     */
    public static String getDeviceIp(String nifName) {
        String deviceIp = null;
        try {
            // Only RuntimeException is caught, which covers everything getSemcDeviceIp throws,
            // because it wraps every Throwable.
            deviceIp = getSemcDeviceIp();
        } catch (RuntimeException e) {
            log("Getting device ip. Failed to get deviceip for interface("+nifName+")." +
                        " Trying to get it from Connection Proxy settings(sdkme.properties). "
                        + e,3);
            // The configuration is reset only on this failure path, just before the fallback read;
            // a successful JMX lookup never touches it.
            Util.resetConfiguration();
            // The one-argument getConfigValue is checked for null below, the same way
            // isStaticIpEnabled treats a missing key.
            deviceIp = Util.getConfigValue("proxy.device.ip");
        }
        // A null result means both the JMX lookup and the configured fallback gave nothing; it is
        // logged at level 3, the level this class uses for failures.
        if (deviceIp == null) {
            log("Getting device ip. No device for interface="+nifName,
                    3);
        } else {
            log("Getting device ip. Returning ip="+deviceIp+" for interface="+nifName,
                    0);
        }
        // The same address is returned whatever nifName is; the name only labels the log lines.
        return deviceIp;
    }
    
    /**
     * Try to get the interface address from the given interface name.
     * 
     * @param interfaceName is the name of a network interface.
     * @return interface address or null if unable to find a network interface matching
     *         the given interface name and Interface address.
     */
    public static InterfaceAddress getInterfaceAddress(String interfaceName) {
        InterfaceAddress interfaceAddress = null;
        try {
            Enumeration interfaces = null;
            NetworkInterface networkInterface = null;
            boolean interfaceFound = false;
            /*
             * Checking if current interface is Moses interface.
             */
            if (isMosesInterface(interfaceName)) {
                // The Moses name does not belong to a real adapter, so it is mapped to the first
                // interface that reports itself as loopback.
                interfaces = NetworkInterface.getNetworkInterfaces();
                // The loop stops at the first match, but networkInterface keeps the last element
                // it visited even when nothing matched.
                while (interfaces.hasMoreElements() && !interfaceFound) {
                    networkInterface = (NetworkInterface)interfaces.nextElement();
                    interfaceFound = networkInterface.isLoopback();
                }
            } else { // Not Moses interface.
                interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements() && !interfaceFound) {
                    networkInterface = (NetworkInterface)interfaces.nextElement();
                    String name = networkInterface.getDisplayName();
                    // The match is exact and case-sensitive against the display name, the same
                    // string getAvailableInterfaces stores.
                    interfaceFound = name.equals(interfaceName);
                }
            }

            // Without this reset, a failed search would leave networkInterface pointing at the
            // last enumerated interface and its address would be returned.
            if (!interfaceFound) {
                networkInterface = null;
            }

            if (networkInterface != null) {

                log("getInterfaceAddress: networkinterface("
                        + networkInterface.getDisplayName() + ") isUp="
                        + networkInterface.isUp(), 0);
                List interfaceAddresses = 
                    networkInterface.getInterfaceAddresses();
                log("getInterfaceAddress: No. of interface addresses="
                        + interfaceAddresses.size(), 0);
                // Picks the first address that has a broadcast address.
                // InterfaceAddress.getBroadcast() is null for IPv6 addresses, so only IPv4 entries
                // can qualify.
                for (int i = 0; i < interfaceAddresses.size(); i++) {
                    InterfaceAddress localInterfaceAddress = 
                        (InterfaceAddress)interfaceAddresses.get(i);
                    log("getInterfaceAddress: Interface no.=" + i
                            + ", interfaceAddress=" + localInterfaceAddress, 0);
                    if (localInterfaceAddress != null) {
                        InetAddress inetAddressBroadcast = 
                            localInterfaceAddress.getBroadcast();
                        log("getInterfaceAddress:  inetAddressBroadcast="
                                + inetAddressBroadcast, 0);
                        if (inetAddressBroadcast != null) {
                            interfaceAddress = localInterfaceAddress;
                            // Breaking keeps the first qualifying address, so the order of the
                            // platform's address list decides between several IPv4 addresses.
                            break;
                        }
                    }
                }
            } else {
                log(
                        "Failed to establish a connection between Connection "
                                + "Proxy and device through TCP IP. Couldn't get network interface for '"
                                + interfaceName + "'.", 3);
            }
        } catch (SocketException e) {
            // SocketException must be caught before IOException because it is a subclass; the
            // reverse order would not compile. In every catch the method still returns null.
            log("getInterfaceAddress: SocketException=" + e, 0);
        } catch (IOException e) {
            log(
                    "getInterfaceAddress: Failed to establish a connection between "
                            + "Connection Proxy and device through TCP IP. Couldn't get network "
                            + "interface for " + interfaceName + ".", 3);
        } catch (Throwable t) {
            log(
                    "getInterfaceAddress: Failed to establish a connection between "
                            + "Connection Proxy and device through TCP IP2. Couldn't get network "
                            + "interface for " + interfaceName + ".", 3);
            log("getInterfaceAddress: Throwable=" + t, 2);
        }
        log("Returning interface address: =" + interfaceAddress, 0);
        // The result is null when no interface matched, when no address had a broadcast address,
        // or when an exception was caught.
        return interfaceAddress;
    }

    /**
     * Check if the interface is a Bluetooth-PAN, USB Sony Ericsson or Moses interface.
     * 
     * @param nifName name of the interface
     * @return true when interface is bluetooth, a Sony Ericsson USB device or Moses.
     */
    public static boolean isSonyEricssonCompatible(String nifName) {
        boolean ret = false;
        // A null name gives false here instead of reaching the helpers, which call methods on the
        // name and would throw.
        if (null != nifName) {
            // isBluetoothInterface rereads the configuration on each call, so the same name can
            // change class when the configuration changes.
            ret = isBluetoothInterface(nifName)
                        || isSonyEricssonUSBInterface(nifName)
                        || isMosesInterface(nifName);
        }
        return ret;
    }

    /**
     * Check if the interface is a compatible interface that also supports TCP/IP.
     * 
     * @param nifName name of the interface
     * @return true when interface is compatible and, for USB interfaces, TCP/IP compatible.
     */
    public static boolean isSonyEricssonTCPIPCompatible(String nifName) {
        // Bluetooth and Moses names pass on the compatibility test alone; only USB names get the
        // extra platform check.
        boolean isSonyEricssonTCPIPCompatible = isSonyEricssonCompatible(nifName);
        if (isSonyEricssonTCPIPCompatible && isSonyEricssonUSBInterface(nifName)) {
            isSonyEricssonTCPIPCompatible = isUSBInterfaceTCPIPCompatible(nifName);
        }
        
        return isSonyEricssonTCPIPCompatible;
    }
    
    /**
     * Check if the USB interface is TCP IP compatible, judged by the USB platform
     * name found in the interface name.
     * 
     * @param nifName name of the interface
     * @return true when interface is TCP-IP compatible
     */
    public static boolean isUSBInterfaceTCPIPCompatible(String nifName) {
        boolean isUSBInterfaceTCPIPCompatible = false;
        // The key has spaces on both sides, so "Device" at the very end of a name does not match
        // it.
        String platformNameKey = " Device ";
        if (null != nifName && isSonyEricssonUSBInterface(nifName)) {
            // Names matched by isMcciDemoInterface count as compatible without any platform
            // number.
            if (isMcciDemoInterface(nifName)) {
                isUSBInterfaceTCPIPCompatible = true;
            } else {
                /* The USB platform name is the word following " Device " in the
                 * interface name, e.g. "... Device 384 - Packet Scheduler...".
                 */
                final int maxLengthOfUSBPlatformName = 4;
                // If " Device " is missing, indexOf gives -1 and the candidate starts at position
                // 7 (-1 + 8). Otherwise it starts just after the key.
                final int firstNameStringPos = nifName.indexOf(platformNameKey)
                        + platformNameKey.length();
                // The space is searched in the tail only, so endSubString is relative to
                // firstNameStringPos; -1 means the candidate runs to the end of the name.
                final int endSubString = nifName.substring(firstNameStringPos)
                        .indexOf(" ");
                // For "... Device 384 - Packet ..." this gives "384"; for a name ending in "Device
                // 384" the -1 case gives the same "384".
                final String potentialUsbPlatformName = nifName.substring(firstNameStringPos,
                                                            (endSubString == -1) ? nifName.length()
                                                                    : firstNameStringPos + endSubString);
                // Platform names of four or more characters are taken as compatible.
                if (potentialUsbPlatformName != null
                        && potentialUsbPlatformName.length() < maxLengthOfUSBPlatformName) {
                    // Candidates shorter than four characters must be numbers. "384" parses to
                    // 384, which is at least 117, so the result is true; "99" gives false; "A1"
                    // and the empty string throw NumberFormatException and give false at once.
                    int usbPlatformNumber = 0;
                    try {
                        usbPlatformNumber = Integer.parseInt(potentialUsbPlatformName);
                    } catch (NumberFormatException e) {
                        log("Exception while checking if USB interface is TCPIP compatible."
                                + " USB Platform Name=" + potentialUsbPlatformName,
                                3);
                        // The early return skips the final log line and the rest of the method.
                        return false;
                    }
    
                    // Platform numbers from 117 upwards support TCP/IP.
                    if (usbPlatformNumber >= 117) {
                        isUSBInterfaceTCPIPCompatible = true;
                        log("isUSBInterfaceTCPIPCompatible nifName=" + nifName + " = true",
                                0);
                    } else {
                        log("isUSBInterfaceTCPIPCompatible nifName=" + nifName + " = false",
                                0);
                    }
                } else {
                    // Candidates of four or more characters, such as "1234" or a word like "Demo",
                    // count as compatible without being parsed.
                    isUSBInterfaceTCPIPCompatible = true;
                    log("isUSBInterfaceTCPIPCompatible (length:"
                            + potentialUsbPlatformName.length() + ") nifName=" + nifName + " = true",
                            0);
                }
            }
        }
        
        return isUSBInterfaceTCPIPCompatible;
    }

    /**
     * Responsible for detecting if a new interface has been added.
     * 
     * @param oldInterface is the name of the current interface (to connect on).
     * @param interfaces is a list of the current interfaces on the Windows system.
     * @param isMosesSupportedOnService not used.
     * @return the unconfigured interface, if exist otherwise null.
     */
    public static DeviceInfo detectUnconfiguredInterface(String oldInterface,
            ArrayList interfaces, boolean isMosesSupportedOnService) {
        DeviceInfo unconfiguredInterface = null;
        String operationSystem = System.getProperty("os.name");
        // Only when os.name is exactly "Windows XP"; on any other system the list is not examined
        // and null is returned.
        if (operationSystem != null && operationSystem.equals("Windows XP")) {
            log("Detecting unconfigured interfaces...Current interface name (to connect on)="
                    + oldInterface, 1);

            boolean configuredInterfaceFound = false;
            boolean unconfiguredInterfaceFound = false;
            boolean unconfiguredOldInterfaceFound = false;
            if (interfaces != null) {
                for (Iterator iterator = interfaces.iterator(); iterator.hasNext();) {
                    DeviceInfo interfaceInfo = (DeviceInfo)iterator.next();
                    log("Detecting unconfigured interfaces... Interface=" + interfaceInfo,
                            1);
                    // A Moses entry always counts as configured, whatever its address or DHCP
                    // flag.
                    if (interfaceInfo.description != null
                            && isMosesInterface(interfaceInfo.description)) {
                        configuredInterfaceFound = true;
                        log("Configured Moses interface detected. Interface=" + interfaceInfo,
                                2);
                    } else if (interfaceInfo.description != null
                            && (isSonyEricssonUSBInterface(interfaceInfo.description)
                                || isBluetoothInterface(interfaceInfo.description))
                            && interfaceInfo.dhcpEnabled) {
                        // USB and bluetooth entries are looked at only when dhcpEnabled is set;
                        // ones without DHCP change no flag.
                        if (interfaceInfo.ipAddress != null
                                && interfaceInfo.ipAddress.equals("0.0.0.0")) {
                            unconfiguredInterfaceFound = true;
                            if (oldInterface != null && oldInterface.equals(interfaceInfo.description)) {
                                // The current interface takes priority: once it is found
                                // unconfigured, later unconfigured entries no longer replace it,
                                // because of the check in the else branch.
                                unconfiguredOldInterfaceFound = true;
                                unconfiguredInterface = interfaceInfo;
                                log("Unconfigured current interface detected. Interface="
                                        + interfaceInfo, 2);
                            } else {
                                log("Unconfigured interface detected. Interface=" + interfaceInfo,
                                        2);
                                if (!unconfiguredOldInterfaceFound) {
                                    // Until the current interface shows up, the latest
                                    // unconfigured entry is held as the candidate.
                                    unconfiguredInterface = interfaceInfo;
                                }
                            }
                        } else {
                            configuredInterfaceFound = true;
                            log("Configured interface detected. Interface=" + interfaceInfo,
                                    2);
                        }
                    }
                }
            }
            if (!unconfiguredOldInterfaceFound
                    && (!unconfiguredInterfaceFound || configuredInterfaceFound)) {
                log("No unconfigured interface found.", 0);
                unconfiguredInterface = null;
            } else {
                log("Unconfigured interface found. Interface=" + unconfiguredInterface, 3);
            }
        }
        return unconfiguredInterface;
    }
    
    /**
     * Get the IP interfaces on this machine.
     * 
     * @param noAutoPing not used
     * @return a list of the TCP/IP compatible interfaces.
     */
    static ArrayList getIpInterfaces(boolean noAutoPing) {
        log("Getting IP interfaces... Starting...",0);
        
        // Entries are added in enumeration order, and getUpdatedInterface's tie-breaking depends
        // on that order.
        ArrayList ipInterfaces = new ArrayList();
        // Check if any interface contains an IP address.
        Enumeration interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = (NetworkInterface)interfaces.nextElement();
                // The filter on the name comes first, so non-matching interfaces are never asked
                // for their state or their addresses.
                if(null != networkInterface) {
                    String nifName = networkInterface.getDisplayName();
                    if (!isSonyEricssonTCPIPCompatible(nifName)) {
                        log("Getting IP interfaces... nif=" + nifName + " is not Sony Ericsson compatible.",0);
                        
                    } else {
                        /*
                         * Only interfaces that are up are taken into account.
                         */
                        if (networkInterface.isUp()) {
                            // Interfaces that are down are skipped entirely and produce no entry,
                            // not even an unconfigured one.
                            List interfaceAddresses =
                                networkInterface.getInterfaceAddresses();
                            if (interfaceAddresses == null
                                    || interfaceAddresses.size() == 0) {
                                // An interface without addresses is taken as unconfigured;
                                // only non-bluetooth interfaces are added.
                                if (isBluetoothInterface(nifName)) {
                                    log(
                                            "Getting IP interfaces... The local bluetooth network " +
                                                    "interface("
                                                    + nifName + ") doesn't have any addresses. Assuming " +
                                                            "that it is unconfigured!", 1);
                                } else {
                                        log(
                                                "Getting IP interfaces... The local network " +
                                                    		"interface("
                                                    + nifName + ") doesn't have any addresses. Assuming " +
                                                    		"that it is unconfigured! Adding it!", 1);
                                        ipInterfaces.add(new DeviceInfo(networkInterface.getName(), nifName, "0.0.0.0", true));
                                }
                            }
                                                
                            // Each address produces at most one entry, so an interface with
                            // several addresses can appear several times in the result.
                            for (int i = 0; i < interfaceAddresses.size(); i++) {
                                InterfaceAddress interfaceAddress =
                                    (InterfaceAddress)interfaceAddresses.get(i);
                                if (interfaceAddress == null) {
                                    // An interface without an address is taken as unconfigured.
                                    log("Getting IP interfaces...no.="+i +" The interface("
                                            + nifName
                                            + ") doesn't have an IP address. Assuming that "
                                            + "it is unconfigured!", 0);
                                    ipInterfaces.add(new DeviceInfo(networkInterface.getName(), nifName, "0.0.0.0", true));
                                } else {

                                    log("Getting IP interfaces...no.="+i +" interface=" + nifName
                                            + " interfaceAddress=" + interfaceAddress
                                            + " broadcast="+interfaceAddress.getBroadcast(),
                                            0);

                                    InetAddress tmpInetAddress =
                                        interfaceAddress.getAddress();
                                    // Only IPv4 addresses count as a configured address; IPv6 and
                                    // other addresses fall through to the unconfigured branch.
                                    if (tmpInetAddress != null
                                            && tmpInetAddress.getHostAddress() != null
                                            && tmpInetAddress instanceof Inet4Address) {
                                    

                                        // Both branches add the same entry and differ only in
                                        // their log text.
                                        if (isBluetoothInterface(nifName)) {
                                            log("Getting IP interfaces...no.="+i +" The bluetooth interface("
                                                    + nifName + ") is added! broadcast="
                                                    + interfaceAddress.getBroadcast(),
                                                    0);
                                            ipInterfaces.add(new DeviceInfo(
                                                    networkInterface.getName(), nifName,
                                                    tmpInetAddress.getHostAddress(),
                                                    (interfaceAddress.getBroadcast() == null) ? ""
                                                            : interfaceAddress.
                                                                    getBroadcast().getHostAddress(),
                                                    true));
                                        } else {
                                            log("Getting IP interfaces...no.="+i +" The interface("
                                                    + nifName + ") is added! broadcast="
                                                    + interfaceAddress.getBroadcast(),
                                                    0);
                                            ipInterfaces.add(new DeviceInfo(
                                                    networkInterface.getName(), nifName,
                                                    tmpInetAddress.getHostAddress(),
                                                    (interfaceAddress.getBroadcast() == null) ? ""
                                                            : interfaceAddress.
                                                                    getBroadcast().getHostAddress(),
                                                    true));
                                        }

                                    } else {
                                        
                                        log("Getting IP interfaces...no.="+i +" The interface("
                                                + nifName + ")  doesn't have an IP address. "
                                                + "Assuming that it is unconfigured!" + " broadcast="
                                                + interfaceAddress.getBroadcast(),
                                                0);
                                        if (interfaceAddress.getBroadcast() == null) {
                                            if (!hasInterface(ipInterfaces, nifName)) {
                                                ipInterfaces.add(new DeviceInfo(
                                                        networkInterface.getName(),
                                                        nifName,
                                                        "0.0.0.0",
                                                        true));
                                            }
                                        } else {
                                            ipInterfaces.add(new DeviceInfo(
                                                    networkInterface.getName(),
                                                    nifName,
                                                    "0.0.0.0",
                                                    (interfaceAddress.getBroadcast() == null) ? ""
                                                            : interfaceAddress.
                                                                    getBroadcast().getHostAddress(),
                                                    true));
                                        }
                                    }
                                }
                            }
                       }
                    }
                }
            } // hasMoreElements
        } catch (SocketException se) {
            // An exception ends the scan, but entries collected so far are kept and the Moses
            // entries below are still added.
            log("SocketException while trying to get IP interfaces.", 3);
            log(se.toString(), 0);
        } catch (Throwable t) {
            log("Throwable while trying to get IP interfaces.", 3);
            log(t.toString(), 0);
        }


        String[] mosesIfaces = getMosesInterfaces();
        for (int i = 0; i < mosesIfaces.length; i++) {
            log("Getting IP interfaces... Found moses interface. i="+i+" interface="+mosesIfaces[i] + " Adding...", 0);
            ipInterfaces.add(new DeviceInfo("Moses TCP/IP", mosesIfaces[i], "127.0.0.1", false));
        }
        
        
        log("Getting IP interfaces... Returning ("+ipInterfaces.size()+") IP interfaces ...",0);
        // The list may be empty but is never null.
        return ipInterfaces;
    }
    
    /**
     * Checks if interface is included in the ipInterfaces list
     * 
     * @param ipInterfaces list of interfaces
     * @param nifName name of the interface
     * @return true if interface is found
     */
    private static boolean hasInterface(ArrayList ipInterfaces, String nifName) {
        boolean hasIf = false;
        // A linear search over the entries collected so far.
        for (Iterator iterator = ipInterfaces.iterator(); iterator.hasNext();) {
            DeviceInfo di = (DeviceInfo)iterator.next();
            // Compares display names exactly and case-sensitively, the same key the caller passes
            // in.
            if (di.description.equals(nifName))
                return true;
        }
        return hasIf;
    }
    
    /**
     * Get interface for update
     * 
     * @param curInterfaceName name of the current interface
     * @param fIpInterfaces - list of interfaces
     * @return the best interface for update
     */
    protected static DeviceInfo getUpdatedInterface(String curInterfaceName, ArrayList fIpInterfaces) {
        DeviceInfo interfaceForUpdate = null;
        // Preference runs USB over bluetooth over Moses, and the scan stops early at the current
        // interface.
        log("Getting updated interface... currentInterfaceName="+curInterfaceName,0);
        for (Iterator iterator = fIpInterfaces.iterator(); iterator.hasNext();) {
            DeviceInfo availInterface = (DeviceInfo)iterator.next();
            log("Getting updated interface... availInterface="+availInterface,0);
            String name = availInterface.name, description = availInterface.description;
            String ipAddress = availInterface.ipAddress, broadcastAddress = availInterface.broadcastAddress;
                        
            // The first entry is copied into a new DeviceInfo, so the field updates below change
            // that copy and never the entries in fIpInterfaces.
            if (interfaceForUpdate == null) {
                log("Setting IP interface... Creating IpConfig interface."
                        + "New interface=" + description
                        ,0);
                interfaceForUpdate = new DeviceInfo (name,description, ipAddress, broadcastAddress, true);
            } else {
                log("Setting IP interface... Potentially updating IpConfig interface..."
                        + " Existing interface=" + interfaceForUpdate.description
                        + " Potentially new interface=" + description
                        ,0);
                
                // A USB entry always replaces the selection, even an earlier USB, so the last USB
                // before any stop wins. Example: [Moses, BT, USB] with no current name gives
                // Moses, then BT, then USB. Other entries never replace an existing choice.
                if ( (isSonyEricssonUSBInterface(description)) /* USB always takes over */
                      || (isBluetoothInterface(description) && !isSonyEricssonUSBInterface(interfaceForUpdate.description) ) /* only use BT if not already using USB*/
                      || (isMosesInterface(description) 
                              && !isSonyEricssonUSBInterface(interfaceForUpdate.description)
                              && !isBluetoothInterface(interfaceForUpdate.description) ) /* only use Moses interface if not using USB or BT already*/
                            ) {
                    log("Setting IP interface... Updating IpConfig interface..."
                            + " New interface=" + description
                            ,0);
                    interfaceForUpdate.name = name;
                    interfaceForUpdate.description = description;
                    interfaceForUpdate.ipAddress = ipAddress;
                    interfaceForUpdate.broadcastAddress = broadcastAddress;
                }
            }
            
            // The check runs after the entry has been weighed, so the current interface ends the
            // scan without necessarily being chosen. Example: [USB, BT] with BT current returns
            // USB.
            if (curInterfaceName != null && curInterfaceName.equals(availInterface.description)) {
                log("Getting updated interface... Previously chosen interface still available. No update!",
                        0);
                break;
            }
        }
        log("Getting updated interface... Returning interface for update="+interfaceForUpdate,2);
        // The result is null only when fIpInterfaces is empty.
        return interfaceForUpdate;
    }
    
    /**
     * @param nifName name of the interface
     * @return True if this interface is a Sony Ericsson interface
     */
    public static boolean isSonyEricssonUSBInterface(String nifName) {
        // A case-sensitive substring test; nifName must not be null, because indexOf on null
        // throws NullPointerException.
        return ( nifName.indexOf("Sony Ericsson Device") != -1
                || isMcciDemoInterface(nifName));
    }
    
    private static boolean isMcciDemoInterface(String nifName) {
        // Matches only when os.name is exactly "Windows 2000", so the same name is not USB on any
        // other system.
        String operationSystem = System.getProperty("os.name");
        return (operationSystem != null
                && operationSystem.equals("Windows 2000")
                && nifName.indexOf("MCCI(r) USB Driver Demo (for Networking Device)") != -1);
    } 

    /**
     * Check if the interface is Bluetooth
     * 
     * @param nifName name of interface
     * @return True if the interface is Bluetooth
     */
    public static boolean isBluetoothInterface(String nifName) {
        // Boolean.valueOf is true only for "true" in any case; a missing key gives false, so
        // bluetooth detection is off by default and every bluetooth test in this class returns
        // false.
        boolean interfaceEnableKeyValue = Boolean.valueOf(
                Util.getConfigValue("interface.bluetooth.enable", "false")).booleanValue();
        if (interfaceEnableKeyValue) {
            // The name to look for comes from configuration, default "Bluetooth"; contains() is
            // case-sensitive.
            String bluetoothName = Util.getConfigValue("interface.bluetooth.name", "Bluetooth");
            return nifName.contains(bluetoothName);
        }
        return false;
    }
    
    /**
     * Is the bluetooth networkinterface BLUETOOTH PAN.
     * 
     * @param networkInterface the interface to check
     * @return true if the interface is a bluetooth interface and is up.
     */
    public static boolean isBluetoothPanUp(NetworkInterface networkInterface) {
        // The name test comes first, so non-bluetooth interfaces are rejected without a state
        // query.
        if (!isBluetoothInterface(networkInterface.getDisplayName())) {
            return false;
        }
        try {
            // A SocketException from the state query gives false, so failing to read the state
            // counts as not up.
            if (!networkInterface.isUp()) {
                return false;
            }
        } catch (SocketException e) {
            log("Failed to check if networkinterface is up while checking if interface is Bluetooth PAN! networkinterface="+networkInterface.getDisplayName(), 3);
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * Is the network interface the Moses interface?
     * 
     * @param nifName Name of the interface to check
     * @return true if it is the Moses interface, else false
     */
    public static boolean isMosesInterface(String nifName) {
        // An exact, case-sensitive match with the name getMosesInterfaces produces.
        return (nifName.equals("Moses TCP/IP"));
    }

    /**
     * @param nifName name of the interface
     * @return true if nif is the COM port.
     */
    protected static boolean isComPort(String nifName) {
        // A case-sensitive prefix test; NaturalOrderComparator lowercases first, so it also places
        // names like "com3" in the COM group, which this test rejects.
        return (nifName.startsWith("COM"));
    }

    /**
     * @return true if static ip for connection is used.
     */
    public static boolean isStaticIpEnabled() {
        // Any value that is not null, the empty string included, counts as enabled.
        if (Util.getConfigValue("proxy.device.ip") == null) {
            return false;
        } else {
            log("Static IP enabled in configuration file.", 0);
            return true;
        }
    }
    
    /**
     * Logs the message
     * 
     * @param message to log
     */
    private static void log(String message, int logLevel) {
        // This is a static method, the creator needs to specify the logger we should use
        if (logger != null) {
            // The level is passed through unchanged; this class uses 0 for trace, 1 and 2 for
            // progress and 3 for failures.
            logger.log(message, logLevel);
        }
    }
    
    /**
     * @param logger the logger to set
     */
    public static void setLogger(Logger logger) {
        // Static, so one call sets the logger for every caller of this class.
        NetworkInterfaceList.logger = logger;
    }

    /**
     * Interface entry as used for the ipconfig command.
     */
    public static class IpConfigInterface {
        public String name = null;
        public String description = null;
        public String ipAddress = null;
        /**
         * Defaults to "" rather than null, so the constructors that do not take it leave it
         * non-null for equals.
         */
        protected String broadcastAddress = "";
        public boolean dhcp = false;
        
        public IpConfigInterface(String name) {
            
            // Delegates with empty description and address and dhcp false; broadcastAddress keeps
            // its "" default.
            this(name, "", "", false);
            
        }
        
        public IpConfigInterface(String name, String description, String ipAddress,
                boolean dhcp) {
            this.name = name;
            this.description = description;
            this.ipAddress = ipAddress;
            this.dhcp = dhcp;
        }
        
        public IpConfigInterface(String name, String description,
                String ipAddress, String broadcastAddress,
                boolean dhcp) {
            this.name = name;
            this.description = description;
            this.ipAddress = ipAddress;
            this.broadcastAddress = broadcastAddress;
            this.dhcp = dhcp;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // Includes dhcp, which equals and hashCode leave out, so two equal entries can print
            // differently.
            return "Name=" + name
                + " Description=" + description
                + " ipAddress=" + ipAddress
                + " broadcastAddress=" + broadcastAddress
                + " Dhcp=" + dhcp;
        }

        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof IpConfigInterface))
                return false;
            IpConfigInterface other = (IpConfigInterface)obj;
            // Description is compared ignoring case, and dhcp is not compared, so entries that
            // differ only in those are equal.
            return (name.equals(other.name) &&
                    description.equalsIgnoreCase(other.description) &&
                    ipAddress.equals(other.ipAddress) &&
                    broadcastAddress.equals(other.broadcastAddress));
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode()
        {
            // Uses the same fields as equals and hashes description through ignoreCaseHash, so
            // entries equal ignoring case get equal hash codes.
            final int PRIME = 31;
            int result = 1;
            result = PRIME * result + ((broadcastAddress == null) ? 0 : broadcastAddress.hashCode());
            // Plain description.hashCode() would break the equals/hashCode contract, because
            // "Eth0" and "ETH0" are equal but hash differently.
            result = PRIME * result + ((description == null) ? 0 : ignoreCaseHash(description));
            result = PRIME * result + ((ipAddress == null) ? 0 : ipAddress.hashCode());
            result = PRIME * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        /**
         * Hash that matches equalsIgnoreCase.
         */
        private static int ignoreCaseHash(String s) {
            int h = 0;
            for (int i = 0; i < s.length(); i++) {
                // Mapping to upper case and then to lower case mirrors how String.equalsIgnoreCase
                // compares characters, so strings equal ignoring case give the same sum; "Eth" and
                // "ETH" both hash as "eth".
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
            }
            return h;
        }

    }
    
}
