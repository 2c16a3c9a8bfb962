/*
 * Finds host network adapters that can reach a device over USB, Bluetooth or a loopback-based
 * "Moses TCP/IP" link, and turns them into sorted name lists and IpConfigInterface records.
 * refreshAvailableInterfaces fills a static TreeSet ordered by DEFAULT_COMPARATOR, and
 * getAvailableInterfaces reads it back, refreshing it first when asked. getIPInterfaces builds
 * IpConfigInterface records from the live adapters. detectUnconfiguredInterfaces scans such a list
 * for an adapter that has no usable address, and getUpdatedInterface scans it for the adapter to
 * prefer. Device IPs come from a JMX attribute, with a configuration setting as fallback, and the
 * classification tests read configuration through Util on each call. Logging stays silent until
 * setLogger supplies a Logger.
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
import java.util.Collection;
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

public class NetworkInterfaceList {

    /**
     * Shared by every static method through log(); it stays null, and all log calls are dropped,
     * until setLogger is called.
     */
    private static Logger logger = null;

    /**
     * Comparator used to compare the interface names
     */
    public static final Comparator<String> DEFAULT_COMPARATOR = new Comparator<String>() {
        // Names are ranked in groups: anything containing "usb", then anything containing
        // "bluetooth", then names starting with "moses", then names starting with "com", then
        // everything else, all tested on the lower-cased name. Each flag excludes the earlier
        // ones, so a name sits in at most one group, e.g. "USB Bluetooth" counts only as usb.
        private static final String USB = "usb";
        private static final String BLUETOOTH = "bluetooth";
        private static final String COM = "com";
        private static final String MOSES = "moses";

        @Override
        public int compare(String interface1, String interface2) {
            int result = 0;

            // Lower-casing is used only to pick the group; ties inside the usb, bluetooth and
            // fallback groups are broken with case-sensitive compareTo on the original strings.
            String lowerInterface1 = interface1.toLowerCase();
            String lowerInterface2 = interface2.toLowerCase();

            // Check first if interface1 is usb, bluetooth, moses
            boolean isInterface1Usb = lowerInterface1.contains(USB);
            boolean isInterface1Bluetooth = !isInterface1Usb && lowerInterface1.contains(BLUETOOTH);
            boolean isInterface1Moses = !isInterface1Usb && !isInterface1Bluetooth && lowerInterface1.startsWith(MOSES);
            boolean isInterface1ComPort = !isInterface1Usb && !isInterface1Bluetooth && !isInterface1Moses
                    && lowerInterface1.startsWith(COM);
            // Then if interface2 is usb, bluetooth, moses
            boolean isInterface2Usb = lowerInterface2.contains(USB);
            boolean isInterface2Bluetooth = !isInterface2Usb && lowerInterface2.contains(BLUETOOTH);
            boolean isInterface2Moses = !isInterface2Usb && !isInterface2Bluetooth && lowerInterface2.startsWith(MOSES);
            boolean isInterface2ComPort = !isInterface2Usb && !isInterface2Bluetooth && !isInterface2Moses
                    && lowerInterface2.startsWith(COM);

            //compare
            if (isInterface1Usb) {
                if (isInterface2Usb) {
                    result = interface1.compareTo(interface2);
                } else {
                    result = -1;
                }
            } else if (isInterface2Usb) {
                result = 1;
            } else if (isInterface1Bluetooth) {
                if (isInterface2Bluetooth) {
                    result = interface1.compareTo(interface2);
                } else {
                    result = -1;
                }
            } else if (isInterface2Bluetooth) {
                result = 1;
            } else if (isInterface1Moses) {
                if (isInterface2Moses) {
                    // Moses and COM names are ordered by alternating text and number runs rather
                    // than by plain string order.
                    result = compareStartWithNoDigits(interface1, interface2);
                } else {
                    result = -1;
                }
            } else if (isInterface2Moses) {
                result = 1;
            } else if (isInterface1ComPort) {
                if (isInterface2ComPort) {
                    result = compareStartWithNoDigits(interface1, interface2);
                } else {
                    result = -1;
                }
            } else if (isInterface2ComPort) {
                result = 1;
            } else {
                result = interface1.compareTo(interface2);
            }

            return result;
        }

        // Compares the leading non-digit runs as text; when they match, hands the remainders,
        // which start with a digit or are empty, to compareStartWithDigits. The two methods
        // recurse alternately until a run differs or both strings run out. Example: "COM10" vs
        // "COM2" has equal prefixes "COM", then 10 against 2, so COM2 sorts first, where plain
        // compareTo would put COM10 first.
        private int compareStartWithNoDigits(String interface1, String interface2) {
            int result;
            String startInterface1 = getNoDigitsSegment(interface1);
            String startInterface2 = getNoDigitsSegment(interface2);

            if (startInterface1.equals(startInterface2)) {
                result = compareStartWithDigits(interface1.substring(startInterface1.length()), interface2
                        .substring(startInterface2.length()));
            } else {
                result = startInterface1.compareTo(startInterface2);
            }

            return result;
        }

        // A missing digit run counts as -1, so a name that ends where the other goes on with
        // digits sorts first, e.g. "COM" before "COM1". Runs are compared by value, so "COM01" and
        // "COM1" compare as 0 and the TreeSet keeps only one of them; a run too long for an int
        // makes Integer.parseInt throw NumberFormatException out of compare.
        private int compareStartWithDigits(String interface1, String interface2) {
            String dSInterface1 = getOnlyDigitsSegment(interface1);
            String dSInterface2 = getOnlyDigitsSegment(interface2);

            int no1 = dSInterface1.equals("") ? -1 : Integer.parseInt(dSInterface1);
            int no2 = dSInterface2.equals("") ? -1 : Integer.parseInt(dSInterface2);

            int result;
            if (no1 == no2) {
                // Both runs being empty means both remainders are used up, because a non-empty
                // remainder reaching this method always starts with a digit, so the names compare
                // equal.
                if (no1 == -1) {
                    result = 0;
                } else {
                    result = compareStartWithNoDigits(interface1.substring(dSInterface1.length()), interface2
                            .substring(dSInterface2.length()));
                }
            } else {
                result = (no1 < no2 ? -1 : 1);
            }
            return result;
        }

        // Returns the prefix up to the first digit, or the whole string when it has no digits;
        // getOnlyDigitsSegment below mirrors it and returns the leading digit run, which may be
        // empty.
        private String getNoDigitsSegment(String interfaceStr) {
            int pos = 0;
            while (pos < interfaceStr.length() && !Character.isDigit(interfaceStr.charAt(pos))) {
                pos++;
            }
            return interfaceStr.substring(0, pos);
        }

        private String getOnlyDigitsSegment(String interfaceStr) {
            int pos = 0;
            while (pos < interfaceStr.length() && Character.isDigit(interfaceStr.charAt(pos))) {
                pos++;
            }
            return interfaceStr.substring(0, pos);
        }
    };

    /**
     * store the network interfaces available in a sorted structure
     */
    private static TreeSet<String> availableInterfaces = new TreeSet<String>(DEFAULT_COMPARATOR);

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private NetworkInterfaceList() {
    }

    /**
     * get an array of available interfaces/physical devices
     * 
     * @param refresh
     *            true when calling refreshAvailableInterfaces()
     * @param checkIfUp
     *            true to only include interfaces that are up when refreshing
     * @return an array of available interfaces/physical devices
     * @throws IOException if the network interfaces cannot be enumerated.
     */
    public static String[] getAvailableInterfaces(boolean refresh, boolean checkIfUp) throws IOException {
        // Copies the shared set into a new array in comparator order, so the caller's array is
        // separate from the stored set.
        return getAvailableInterfacesCollection(refresh, checkIfUp).toArray(new String[0]);
    }

    /**
     * get an array of available interfaces/physical devices
     * 
     * @param refresh
     *            true when calling refreshAvailableInterfaces()
     * @return an array of available interfaces/physical devices
     * @throws IOException if the network interfaces cannot be enumerated.
     */
    public static String[] getAvailableInterfaces(boolean refresh) throws IOException {
        // Same as the two-argument form with checkIfUp false, so a refresh keeps compatible
        // interfaces that are down.
        return getAvailableInterfaces(refresh, false);
    }

    /**
     * Get available moses interfaces
     *
     * @return an array of available moses interfaces
     */

    public static String[] getAvailableMosesInterface() {
        // Yields at most one entry, the fixed name "Moses TCP/IP", and only when
        // proxy.tcpinterface.moses equals "true" ignoring case; the default "false" gives an empty
        // array.
        ArrayList<String> result = new ArrayList<String>();
        String mosesVal = Util.getConfigSetting("proxy.tcpinterface.moses", "false");
        if (mosesVal.equalsIgnoreCase("true")) {
            log("Getting available Moses interfaces. Adding...", 0);
            result.add("Moses TCP/IP");
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * get a Collection of available interfaces/physical devices
     *
     * @param refresh
     *            true when calling refreshAvailableInterfaces()
     * @param checkIfUp
     *            true to only include interfaces that are up when refreshing
     * @return a Collection of available interfaces/physical devices
     * @throws IOException if the network interfaces cannot be enumerated.
     */
    private static Collection<String> getAvailableInterfacesCollection(boolean refresh, boolean checkIfUp)
            throws IOException {
        // Without refresh, the contents come from the last refreshAvailableInterfaces call and are
        // empty if none has run. The static set itself is returned, not a copy, so public callers
        // receive it only as an array.
        if (refresh) {
            refreshAvailableInterfaces(checkIfUp);
        }
        log("Getting available interfaces. No. of interfaces:"
                + (availableInterfaces == null ? "0" : availableInterfaces.size()), 0);

        return availableInterfaces;
    }

    /**
     * refresh available interfaces
     * @throws IOException if the network interfaces cannot be enumerated.
     */
    public static void refreshAvailableInterfaces(boolean checkIfUp) throws IOException {
        log("Refreshing available interfaces...checkIfUp=" + checkIfUp, 0);
        Enumeration<NetworkInterface> nifEnum = null;
        NetworkInterface nif = null;
        String dispName;
        // The adapters are enumerated before the set is cleared, so a SocketException from the
        // enumeration leaves the previous contents in place.
        nifEnum = NetworkInterface.getNetworkInterfaces();
        availableInterfaces.clear();

        while (nifEnum.hasMoreElements()) {
            nif = nifEnum.nextElement();
            dispName = nif.getDisplayName();
            // Only names that pass the compatibility test are kept: Bluetooth when enabled in
            // configuration, the USB device marker or Windows 2000 driver name, or the exact Moses
            // name. Entries are display names, and names that the comparator finds equal collapse
            // into one entry.
            if (isSonyEricssonCompatible(dispName)) {
                if (checkIfUp) {
                    log("Refreshing available interfaces...nif.isUp=" + nif.isUp() + " interface=" + dispName,
                            0);
                    // With checkIfUp an interface that is down is skipped; otherwise it is added
                    // whatever its state, and isUp() is still called for the log line, so its
                    // SocketException can end the refresh either way.
                    if (nif.isUp()) {
                        availableInterfaces.add(dispName);
                    }
                } else {
                    log("Refreshing available interfaces...nif.isUp=" + nif.isUp() + " interface(" + dispName
                            + ") is being added...", 0);
                    availableInterfaces.add(dispName);
                }
            }
        }
        // The Moses entry comes from configuration, not from the enumeration, so it is added
        // whatever checkIfUp says and without any adapter carrying that display name.
        availableInterfaces.addAll(Arrays.asList(getAvailableMosesInterface()));
    }

    /**
     * get device ip from the SEMC SDK Service
     * @throws RuntimeException if it cannot get IP of the device
     * @return device ip address
     */
    public static String getDeviceIp() {
        String deviceIP = null;
        JMXConnector connector = null;
        log("Trying to get device ip from SEMC SDK Service...", 0);
        try {
            // Connects with the JMX URL from Util and reads the deviceAddress attribute of the
            // MBean named below. Any failure, including a ClassCastException when the attribute is
            // not an InetAddress, ends up as a RuntimeException whose message tells which stage
            // failed.
            connector = JMXConnectorFactory.newJMXConnector(
                    new JMXServiceURL(Util.getSemcSdkServiceJMXURL()), null);
            log("Trying to get device ip from SEMC SDK Service.. Connecting...", 0);
            connector.connect();

            log("Trying to get device ip from SEMC SDK Service.. Getting Mbean server connection...", 0);
            MBeanServerConnection mBeanServerConnection = connector.getMBeanServerConnection();
            ObjectName ipProviderObjectName = new ObjectName("com.sonyericsson.sdk.mbean:type=semcSdkService");
            log("Trying to get device ip from SEMC SDK Service.. Getting attribute from Mbean server connection...",
                    0);
            // The attribute is cast to InetAddress, and getHostAddress gives its literal text,
            // such as a dotted IPv4 string.
            deviceIP = ((InetAddress) mBeanServerConnection.getAttribute(ipProviderObjectName, "deviceAddress"))
                    .getHostAddress();
            mBeanServerConnection = null;

            // Closing and then nulling the connector on success keeps the finally block from
            // closing it a second time; on any earlier exit the connector is still set, and
            // finally closes it, logging rather than throwing if that close fails.
            connector.close();
            connector = null;
            log("Trying to get device ip from SEMC SDK Service.. Getting attribute from Mbean server connection done.",
                    0);
        } catch (IOException e) {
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
        } catch (Throwable t) {
            throw new RuntimeException("Unable to get device ip from SEMC SDK Service2. ", t);
        } finally {
            if (connector != null) {
                try {
                    connector.close();
                } catch (IOException e) {
                    log("Closing connection to SEMC SDK Service failed. " + e, 0);
                }
            }
        }
        log("SEMC SDK Service returns device ip: " + deviceIP, 0);
        return deviceIP;
    }

    /**
     * get device ip on the selected network interface
     *
     * @param interfaceName
     *            physical interface to get device ip
     * @return device ip address or null.
     */
    public static String getDeviceIp(String interfaceName) {
        // interfaceName appears only in log messages; the address comes from the JMX lookup, or
        // after its failure from the proxy.device.ip setting, and null means neither produced one.
        String deviceIp = null;

        try{
            // Get the device IP from SEMC SDK Service
            deviceIp = getDeviceIp();
        } catch (RuntimeException e) {
            log("Getting device ip. Failed to get deviceip for interface(" + interfaceName +
                    "). Trying to get it from Connection Proxy settings(sdkme.properties). " +
                    e, 3);
            // if the above fails, get the device IP from Connection Proxy settings.
            Util.clearConfig();
            // Util.clearConfig() runs before the setting is read; if that lookup yields null, null
            // is returned and logged as "no device".
            deviceIp = Util.getConfigSetting("proxy.device.ip");
        }

        if (deviceIp == null) {
            log("Getting device ip. No device for interface=" + interfaceName, 3);
        } else {
            log("Getting device ip. Returning ip=" + deviceIp + " for interface=" + interfaceName, 0);
        }

        return deviceIp;
    }

    /**
     * retrieve the selected physical device interface address (used for device discovery)
     *
     * @param interfaceName
     *            physical interface to get interface address
     * @return the first interface address with a broadcast address, or null.
     */
    public static InterfaceAddress getInterfaceAddress(String interfaceName) {
        // Looks the adapter up by display name (the Moses name maps to the loopback adapter) and
        // returns its first address that has a broadcast address. InterfaceAddress.getBroadcast()
        // is null for IPv6 entries, so in practice the match is an IPv4 address; with none, or on
        // any exception, null is returned and the cause is only logged.
        InterfaceAddress interfaceAddr = null;

        try {
            NetworkInterface nif = getNetworkInterface(interfaceName);
            if (nif != null) {
                log("getInterfaceAddress: networkinterface(" + nif.getDisplayName() + ") isUp=" + nif.isUp(),
                        0);
                List<InterfaceAddress> interfaceAddressList = nif.getInterfaceAddresses();
                log("getInterfaceAddress: No. of interface addresses=" + interfaceAddressList.size(), 0);
                for (int i = 0; i < interfaceAddressList.size(); i++) {
                    InterfaceAddress ifAddrTemp = interfaceAddressList.get(i);
                    log("getInterfaceAddress: Interface no.=" + i + ", interfaceAddress=" + ifAddrTemp, 0);
                    if (ifAddrTemp != null) {
                        InetAddress inetAddressBroadcast = ifAddrTemp.getBroadcast();
                        log("getInterfaceAddress:  inetAddressBroadcast=" + inetAddressBroadcast, 0);
                        if (inetAddressBroadcast != null) {
                            interfaceAddr = ifAddrTemp;
                            // Stopping at the first match means adapter order decides which
                            // address is used when several have a broadcast.
                            break;
                        }
                    }
                }
            } else {
                log("Failed to establish a connection between Connection Proxy and device through TCP IP. "
                        + "Couldn't get network interface for '" + interfaceName + "'.", 3);
            }
        } catch (SocketException e) {
            log("getInterfaceAddress: SocketException=" + e, 0);
        } catch (IOException e) {
            log("getInterfaceAddress: Failed to establish a connection between "
                    + "Connection Proxy and device through TCP IP. " + "Couldn't get network interface for "
                    + interfaceName + ".", 3);
        } catch (Throwable t) {
            log("getInterfaceAddress: Failed to establish a connection between "
                    + "Connection Proxy and device through TCP IP2. " + "Couldn't get network interface for "
                    + interfaceName + ".", 3);
            log("getInterfaceAddress: Throwable=" + t, 2);
        }

        log("Returning interface address: =" + interfaceAddr, 0);

        return interfaceAddr;
    }

    /**
     * retrieve the selected physical device network interface.
     *
     * @param displayName
     *            physical interface to get interface address
     * @return network interface corresponding to interfaceName.
     */
    public static NetworkInterface getNetworkInterface(String displayName) throws IOException {
        NetworkInterface nif = null;
        boolean found = false;
        String dispName = null;
        Enumeration<NetworkInterface> nifEnum;

        // The exact Moses name selects the first loopback adapter instead of a display-name match;
        // other names must equal getDisplayName() exactly, case included.
        if (!isMosesInterface(displayName)) {
            nifEnum = NetworkInterface.getNetworkInterfaces();
            while (nifEnum.hasMoreElements() && !found) {
                nif = nifEnum.nextElement();
                dispName = nif.getDisplayName();
                found = dispName.equals(displayName);
            }
        } else {
            // Returns the loopback interface
            nifEnum = NetworkInterface.getNetworkInterfaces();
            while (nifEnum.hasMoreElements() && !found) {
                nif = nifEnum.nextElement();
                found = nif.isLoopback();
            }
        }

        // The loops leave nif on the last adapter enumerated when nothing matched, so it is
        // cleared here to return null for an unknown name.
        if (!found) {
            nif = null;
        }

        return nif;
    }

    /**
     * Get Local host ip address
     *
     * @param interfaceName - interface used by localhost
     * @return local host ip address
     */
    public static String getLocalHostIpForInterface(String interfaceName) throws IOException {
        NetworkInterface nif = getNetworkInterface(interfaceName);

        // The adapter's first listed address is used as it is, and it may be IPv6;
        // InetAddress.getLocalHost() is the fallback only when the adapter lists no addresses.
        List<InterfaceAddress> interfaceAddressList = nif.getInterfaceAddresses();
        if (interfaceAddressList != null && interfaceAddressList.size() > 0) {
            /* Use the first address of the interface */
            return interfaceAddressList.get(0).getAddress().getHostAddress();
        }

        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * check if interface is valid/Sony Ericsson compatible
     *
     * @param nifName
     *            physical interface to check
     * @return boolean: true if interface is recognized it is Sony Ericsson, false otherwise
     */
    public static boolean isSonyEricssonCompatible(String nifName) {
        // A null name is not compatible; otherwise the name must pass the Bluetooth test (which
        // also depends on configuration), the USB device test or the exact Moses name test.
        boolean result = false;
        if (nifName != null) {
            result = isBluetoothInterface(nifName) || isSonyEricssonUSBInterface(nifName) || isMosesInterface(nifName);
        }
        return result;
    }

    /**
     * check if interface is valid/Sony Ericsson compatible for TCP
     *
     * @param nifName
     *            physical interface to check
     * @return boolean: true if interface is recognized it is Sony Ericsson, false otherwise
     */
    public static boolean isSonyEricssonTCPIPCompatible(String nifName) {
        // Bluetooth and Moses names pass as soon as they are compatible; only USB names get the
        // extra platform-token check.
        boolean result = isSonyEricssonCompatible(nifName);
        if (result && isSonyEricssonUSBInterface(nifName)) { // Check if the USB Interface is TCPIP compatible:
            result = isUSBInterfaceTCPIPCompatible(nifName);
        }
        return result;
    }

    /**
    * check if interface is valid/Sony Ericsson compatible for TCP
    *
    * @param nifName
    *            physical interface to check
    * @return boolean: true if interface is TCPIP comptible, false otherwise
    */
    public static boolean isUSBInterfaceTCPIPCompatible(String nifName) {
        // Accepts Windows 2000 driver names at once. Otherwise it reads the token between the
        // first " Device " and the next space. A token of four or more characters passes without
        // parsing. A shorter token must parse as an int of at least 117: "... Device 117 X" gives
        // true, "... Device 116 X" gives false, and a non-numeric short token gives false. The
        // token ends at the next space or at the end of the name.
        String preText = " Device ";
        final int USBInterfaceJP8 = 117;

        if (nifName != null && isSonyEricssonUSBInterface(nifName)) {
            if (isSonyEricssonUSBWin2000Interface(nifName)) {
                return true;
            }

            // posStart points just past the first " Device " in the name. For "X Device 117 Y" the
            // text from there is "117 Y", its first space is at index 3, so the token is "117".
            int posStart = nifName.indexOf(preText) + preText.length();

            String usbPlatformName = nifName.substring(posStart);
            int posFinnish = usbPlatformName.indexOf(" ");
            usbPlatformName = nifName.substring(posStart, (posFinnish == -1) ? nifName.length() : posStart + posFinnish);
            if (usbPlatformName != null && usbPlatformName.length() >= 4) {
                log("isUSBInterfaceTCPIPCompatible (length:" + usbPlatformName.length() + ") nifName=" + nifName
                        +" = true", 0);
                return true;
            }

            int currentUSBInterfaceJP;
            try {
                // An empty token, as when the name ends with " Device ", fails to parse here and
                // gives false.
                currentUSBInterfaceJP = Integer.parseInt(usbPlatformName);
            } catch(NumberFormatException e) {
                log("Exception while checking if USB interface is TCPIP compatible. USB Platform Name="
                        + usbPlatformName, 3);
                return false;
            }

            if (currentUSBInterfaceJP >= USBInterfaceJP8) {
                log("isUSBInterfaceTCPIPCompatible nifName=" + nifName +" = true", 0);
                return true;
            } else {
                log("isUSBInterfaceTCPIPCompatible nifName=" + nifName +" = false", 0);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * find an unconfigured interfeces
     *
     * @param currentInterfaceName
     *          current/last known interface
     * @param interfaceList
     *          list of available interfaces
     * @return null in case unconfigured interface not found or interface that is unconfigured
     */
    public static IpConfigInterface detectUnconfiguredInterfaces(String currentInterfaceName,
        ArrayList<IpConfigInterface> interfaceList, boolean semcIPProviderRunning) {
        IpConfigInterface ipConfigInterface = null;
        IpConfigInterface ipConfigInterfaceUnconfigured = null;
        boolean configuredInterfaceFound = false;
        boolean unConfiguredInterfaceFound = false;
        boolean unConfiguredCurrentInterfaceFound = false;
        Iterator<IpConfigInterface> interfaceIterator;
        // The whole check runs only when os.name is exactly "Windows XP"; on any other system, or
        // when os.name is unset, the method returns null without looking at the list.
        String os = System.getProperty("os.name");

        if (os != null && os.equals("Windows XP")) {
            log("Detecting unconfigured interfaces...Current interface name (to connect on)=" + currentInterfaceName,
                    1);
            if (interfaceList != null) {
                interfaceIterator = interfaceList.iterator();
                while (interfaceIterator.hasNext()) {
                    ipConfigInterface = interfaceIterator.next();
                    log("Detecting unconfigured interfaces... Interface=" + ipConfigInterface, 1);
                    // A Moses entry counts as configured, and that alone rules out the
                    // "unconfigured and nothing configured" outcome below.
                    if (ipConfigInterface.description != null && isMosesInterface(ipConfigInterface.description)) {
                        // moses interface cannot be unconfigured!
                        configuredInterfaceFound = true;
                        log("Configured Moses interface detected. Interface=" + ipConfigInterface, 2);
                        continue;
                    }
                    // Only USB or Bluetooth entries with dhcp set are judged; any other entry is
                    // skipped and counts as neither configured nor unconfigured.
                    if (ipConfigInterface.description != null
                            && (isSonyEricssonUSBInterface(ipConfigInterface.description)
                                    || isBluetoothInterface(ipConfigInterface.description)) && ipConfigInterface.dhcp) {
                        if ((ipConfigInterface.ipAddress != null && ipConfigInterface.ipAddress.equals("0.0.0.0"))
                                || (semcIPProviderRunning && isSonyEricssonUSBInterface(ipConfigInterface.description)
                                        && ipConfigInterface.ipAddress != null
                                        && ipConfigInterface.ipAddress.startsWith("169.254."))) { // is UNCONFIGURED?
                            // 0.0.0.0, or a link-local address on USB while the ip provider is running
                            unConfiguredInterfaceFound = true;
                            // The current interface takes priority: once it is found unconfigured
                            // it stays the candidate, while other unconfigured entries replace the
                            // candidate only before that point, so the last of those wins.
                            if (currentInterfaceName != null && currentInterfaceName.equals(ipConfigInterface.description)) {
                                log("Unconfigured current interface detected. Interface=" + ipConfigInterface,
                                        2);
                                unConfiguredCurrentInterfaceFound = true;
                                ipConfigInterfaceUnconfigured = ipConfigInterface;
                            } else {
                                log("Unconfigured interface detected. Interface=" + ipConfigInterface, 2);
                                if (!unConfiguredCurrentInterfaceFound) { // if unconfigured current interface found, do not
                                    //  replace
                                    ipConfigInterfaceUnconfigured = ipConfigInterface;
                                }
                            }
                        } else {
                            configuredInterfaceFound = true;
                            log("Configured interface detected. Interface=" + ipConfigInterface, 2);
                        }
                    }
                }
            }
            if (unConfiguredCurrentInterfaceFound) {
                log("Unconfigured interface found. Interface=" + ipConfigInterfaceUnconfigured, 3);
                return ipConfigInterfaceUnconfigured;
            } else if (unConfiguredInterfaceFound && !configuredInterfaceFound) {
                log("Unconfigured interface found. Interface=" + ipConfigInterfaceUnconfigured, 3);
                return ipConfigInterfaceUnconfigured;
            } else {
                log("No unconfigured interface found.", 0);
                return null;
            }

        }
        return null;
    }

    /**
     * Builds one IpConfigInterface per usable address of each compatible, up adapter, then appends
     * the configured Moses entries. Adapters failing the TCP/IP compatibility test are skipped.
     * Every entry built from an adapter has dhcp true, and the Moses entries have dhcp false.
     */
    static ArrayList<IpConfigInterface> getIPInterfaces(boolean semcIPProviderRunning) {
        String dispName;
        ArrayList<IpConfigInterface> interfaceList = new ArrayList<IpConfigInterface>();
        log("Getting IP interfaces... Starting...", 0);
        try {
            Enumeration<NetworkInterface> nifEnum = NetworkInterface.getNetworkInterfaces();
            while (nifEnum.hasMoreElements()) {
                NetworkInterface nif = nifEnum.nextElement();
                if (nif == null) {
                    continue;
                }
                dispName = nif.getDisplayName();
                if (isSonyEricssonTCPIPCompatible(dispName) == false) {
                    log("Getting IP interfaces... nif=" + dispName + " is not Sony Ericsson compatible.",
                            0);
                    continue; // skip all not compatible interfaces
                }
                // When the flag is set, USB adapters are left out of the result altogether, even
                // when they are up and have addresses.
                if (semcIPProviderRunning && isSonyEricssonUSBInterface(dispName)) {
                    log("Getting IP interfaces... nif=" + dispName + " is handled by ip provider. Ignored here!",
                            0);
                    continue;  // If semc ip provider is running then usb interfaces are handled in semcIPProvider.
                }

                // Down adapters are dropped before any address is read, so they never appear, not
                // even as 0.0.0.0.
                if (nif.isUp() == false) { // skip interfaces that are down
                  continue;
                }

                List<InterfaceAddress> interfaceAddressList = nif.getInterfaceAddresses();
                if (interfaceAddressList == null || interfaceAddressList.size() == 0) {
                    if (isBluetoothInterface(dispName)) {
                        log("Getting IP interfaces... The local bluetooth network interface(" + dispName
                                + ") doesn't have any addresses. Assuming that it is unconfigured!",
                                1);
                    } else {
                        log("Getting IP interfaces... The local network interface(" + dispName
                            + ") doesn't have any addresses. Assuming that it is unconfigured! Adding it!",
                            1);
                        interfaceList.add(new IpConfigInterface(nif.getName(), dispName, "0.0.0.0", true));
                    }
                }
                int i = 0;
                for (i = 0; i < interfaceAddressList.size(); i++) {
                    InterfaceAddress interfaceAddress = interfaceAddressList.get(i);
                    if (interfaceAddress == null) {
                        log("Getting IP interfaces...no.=" + i + " The interface(" + dispName
                                + ") doesn't have an IP address. Assuming that it is unconfigured!", 0);
                        interfaceList.add(new IpConfigInterface(nif.getName(), dispName, "0.0.0.0", true));
                    } else {
                        log("Getting IP interfaces...no.=" + i + " interface=" + dispName + " interfaceAddress="
                                + interfaceAddress + " broadcast=" + interfaceAddress.getBroadcast(),
                                0);
                        InetAddress inetAddress = interfaceAddress.getAddress();
                        // Only IPv4 addresses are recorded with their real value and broadcast
                        // (empty when there is none); the Bluetooth and other branches add
                        // identical entries and differ only in their log text.
                        if (inetAddress != null && inetAddress.getHostAddress() != null
                                && inetAddress instanceof Inet4Address) {
                            if (isBluetoothInterface(dispName)) {
                                log("Getting IP interfaces...no.=" + i + " The bluetooth interface(" + dispName
                                        + ") is added! broadcast=" + interfaceAddress.getBroadcast(), 0);
                                interfaceList.add(new IpConfigInterface(nif.getName(), dispName,
                                        inetAddress.getHostAddress(), interfaceAddress.getBroadcast() == null ? ""
                                                : interfaceAddress.getBroadcast().getHostAddress(), true));
                            } else {
                                log("Getting IP interfaces...no.=" + i + " The interface(" + dispName
                                        + ") is added! broadcast=" + interfaceAddress.getBroadcast(), 0);
                                interfaceList.add(new IpConfigInterface(nif.getName(), dispName,
                                        inetAddress.getHostAddress(), interfaceAddress.getBroadcast() == null ? ""
                                                : interfaceAddress.getBroadcast().getHostAddress(), true));
                            }
                        } else { // If no IP, then it is unconfigured!
                            log("Getting IP interfaces...no.=" + i + " The interface(" + dispName
                                    + ")  doesn't have an IP address. Assuming that it is unconfigured! broadcast="
                                    + interfaceAddress.getBroadcast(), 0);
                            if (interfaceAddress.getBroadcast() == null) {
                                if (!interfaceExistByDispName(interfaceList, dispName)) {
                                    // only add 1 interface with unspecified ip
                                    interfaceList.add(new IpConfigInterface(nif.getName(), dispName, "0.0.0.0", true));
                                }
                            } else {
                                interfaceList.add(new IpConfigInterface(nif.getName(), dispName, "0.0.0.0",
                                        interfaceAddress.getBroadcast() == null ? "" : interfaceAddress.getBroadcast()
                                                .getHostAddress(), true));
                            }
                        } // end of else, adding interface with null host address.
                    }
                }
            }
        } catch (SocketException e) {
            // Errors are logged and the entries gathered so far are kept, so a failure part-way
            // through yields a partial list.
            log("SocketException while trying to get IP interfaces.", 3);
            log(e.toString(), 0);
        } catch (Throwable t) {
            log("Throwable while trying to get IP interfaces.", 3);
            log(t.toString(), 0);
        }
        // moses interfaces
        String[] mosesInterfaces = getAvailableMosesInterface();

        for (int i = 0; i < mosesInterfaces.length; i++) {
            log("Getting IP interfaces... Found moses interface. "
                        + "i=" + i + " interface=" + mosesInterfaces[i] + " Adding...", 0);
            interfaceList.add(new IpConfigInterface("Moses TCP/IP", mosesInterfaces[i], "127.0.0.1", false));
        }
        log("Getting IP interfaces... Returning (" + interfaceList.size() + ") IP interfaces ...", 0);

        return interfaceList;
    }

    private static boolean interfaceExistByDispName(ArrayList<IpConfigInterface> interfaceList, String dispName) {
        Iterator<IpConfigInterface> interfaceIterator = interfaceList.iterator();
        while (interfaceIterator.hasNext()) {
            IpConfigInterface ipConfigInterface = interfaceIterator.next();
            if (ipConfigInterface.description.equals(dispName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the list, merging each entry into one result through setIpConfigInterface, and stops
     * right after the entry whose description equals currentInterfaceName. With Bluetooth enabled,
     * [Moses, Bluetooth, USB1, USB2] gives USB2 when there is no current name, but Bluetooth when
     * that is the current name. An empty list gives null.
     */
    protected static IpConfigInterface getUpdatedInterface(String currentInterfaceName,
            ArrayList<IpConfigInterface> interfaceList) {
        IpConfigInterface ipConfigInterface = null;
        log("Getting updated interface... currentInterfaceName=" + currentInterfaceName, 0);
        Iterator<IpConfigInterface> interfaceIterator = interfaceList.iterator();
        while (interfaceIterator.hasNext()) {
            IpConfigInterface availInterface = interfaceIterator.next();
            log("Getting updated interface... availInterface=" + availInterface, 0);
            ipConfigInterface = setIpConfigInterface(ipConfigInterface, availInterface.name, availInterface.description,
                    availInterface.ipAddress, availInterface.broadcastAddress);
            if (currentInterfaceName != null && currentInterfaceName.equals(availInterface.description)) {
                log("Getting updated interface... Previously chosen interface still available. No update!",
                        0);
                break;
            }
        }
        log("Getting updated interface... Returning interface for update=" + ipConfigInterface, 2);
        return ipConfigInterface;
    }

    /**
     * The first entry is copied into a new object with dhcp true, so the list entries are not
     * modified here; later calls overwrite that object's four fields in place and leave dhcp
     * alone. A USB name always replaces the holder, a Bluetooth name replaces any holder that
     * isn't USB, a Moses name replaces only a holder that is neither USB nor Bluetooth, and no
     * other name replaces anything.
     */
    private static IpConfigInterface setIpConfigInterface(IpConfigInterface ipConfigInterface, String name,
            String dispName, String inetAddressString, String broadcastAddressString) {
        if (ipConfigInterface == null) {
            log("Setting IP interface... Creating IpConfig interface." + "New interface=" + dispName, 0);
            ipConfigInterface = new IpConfigInterface(name, dispName, inetAddressString, broadcastAddressString, true);
        } else {
            log("Setting IP interface... Potentially updating IpConfig interface... Existing interface=" + ipConfigInterface.description
                    + " Potentially new interface=" + dispName, 0);
            if (isSonyEricssonUSBInterface(dispName)) { // USB interface (overrides other alternatives)
                log("Setting IP interface... Updating IpConfig interface... New interface=" + dispName, 0);
                ipConfigInterface.name = name;
                ipConfigInterface.description = dispName;
                ipConfigInterface.ipAddress = inetAddressString;
                ipConfigInterface.broadcastAddress = broadcastAddressString;
            } else {
                if (isBluetoothInterface(dispName) && !isSonyEricssonUSBInterface(ipConfigInterface.description)) {
                    log("Setting IP interface... Updating IpConfig interface... New interface=" + dispName, 0);
                    ipConfigInterface.name = name;
                    ipConfigInterface.description = dispName;
                    ipConfigInterface.ipAddress = inetAddressString;
                    ipConfigInterface.broadcastAddress = broadcastAddressString;
                } else { // default interface:
                    if (isMosesInterface(dispName) && !isSonyEricssonUSBInterface(ipConfigInterface.description)
                            && !isBluetoothInterface(ipConfigInterface.description)) {
                        log("Setting IP interface... Updating IpConfig interface... New interface=" + dispName, 0);
                        ipConfigInterface.name = name;
                        ipConfigInterface.description = dispName;
                        ipConfigInterface.ipAddress = inetAddressString;
                        ipConfigInterface.broadcastAddress = broadcastAddressString;
                    }
                }
            }
        }
        return ipConfigInterface;
    }

    /**
     * Get usb interfaces regardless of any configuration settings.
     *
     * @param nifName
     *            physical interface to check
     * @return boolean: true if interface is USB
     */
    public static boolean isSonyEricssonUSBInterface(String nifName) {
        // True for names containing the USB device marker text, or matching the Windows 2000
        // driver name on that system; configuration has no effect on it.
        return nifName.indexOf("Sony Ericsson Device") != -1 || isSonyEricssonUSBWin2000Interface(nifName);
    }

    protected static boolean isSonyEricssonUSBWin2000Interface(String nifName) {
        String os = System.getProperty("os.name");
        // Reads os.name on each call and passes it to the overload, which takes the OS name as a
        // parameter so that the match does not depend on the running system.
        return isSonyEricssonUSBWin2000Interface(nifName, os);
    }

    protected static boolean isSonyEricssonUSBWin2000Interface(String nifName, String os) {
        boolean result = false;
        // Needs os.name to be exactly "Windows 2000" and the name to contain the driver text; on
        // any other OS the result is false.
        if (os != null && os.equals("Windows 2000")) {
            if (nifName.indexOf("MCCI(r) USB Driver Demo (for Networking Device)") != -1) {
                result = true;
            }
        }
        return result;
    }

    /**
     * check if interface is bluetooth. Returns false if bluetooth is not enabled in the configuration.
     *
     * @param displayName
     *            physical interface to check
     * @return boolean: true if interface is bluetooth, false otherwise
     */
    public static boolean isBluetoothInterface(String displayName) {
           // Both settings are read on each call. Unless interface.bluetooth.enable is "true"
           // (Boolean.valueOf ignores case), no name counts as Bluetooth; otherwise the name must
           // contain interface.bluetooth.name, default "Bluetooth", with matching case.
           Boolean enable = Boolean.valueOf(Util.getConfigSetting("interface.bluetooth.enable", "false"));
        if (enable.booleanValue() == true) { // enabled
            String matchString = Util.getConfigSetting("interface.bluetooth.name", "Bluetooth");
            return displayName.contains(matchString);
        }
        return false;
    }

    /**
     * Determines if a networkInterface is a bluetooth PAN interface
     *
     * @param networkInterface
     *            network interface to check
     * @return true if the interface is a bluetooth interface that is up
     */
    public static boolean isBluetoothPANInterface(NetworkInterface networkInterface) {
        /* Only checks that the bluetooth interface is up;
         * the IP of the interface is not inspected.
         */

        boolean result = false;

        // A SocketException from isUp() is logged and printed, and the result stays false.
        if (isBluetoothInterface(networkInterface.getDisplayName())) {
            try {
                if (networkInterface.isUp()) {
                    result = true;
                }
            } catch (SocketException e) {
                log("Failed to check if networkinterface is up while checking if interface is Bluetooth PAN! "
                        + "networkinterface=" + networkInterface.getDisplayName(), 3);
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * check if interface is moses tcp/ip.
     *
     * @param nifName
     *            physical interface to check
     * @return boolean: true if interface is moses to check
     */
    public static boolean isMosesInterface(String nifName) {
        // Exact, case-sensitive equality, whereas DEFAULT_COMPARATOR groups any name that starts
        // with "moses" in any case.
        return nifName.equals("Moses TCP/IP");
    }

    /**
     * check if interface is a com port
     *
     * @param nifName
     *            physical interface to check
     * @return boolean: true if interface is a com port
     */
    protected static boolean isComPortInterface(String nifName) {
        // Case-sensitive, unlike the comparator's lower-cased "com" prefix test.
        return nifName.startsWith("COM");
    }

    public static class IpConfigInterface {

        public String name = null;
        public String description = null;
        public String ipAddress = null;
        /**
         * Starts as "" so the four-argument constructors leave it empty rather than null;
         * getIPInterfaces also stores a missing broadcast as "".
         */
        protected String broadcastAddress = "";
        public boolean dhcp = false;

        public IpConfigInterface(String name) {
            // Placeholder with an empty description and address and dhcp false.
            this(name, "", "", false);
        }

        public IpConfigInterface(String name, String description, String address, boolean dhcp) {
            this.name = name;
            this.description = description;
            this.ipAddress = address;
            this.dhcp = dhcp;
        }

        public IpConfigInterface(String name, String description, String address, String broadcastAddress,
                boolean dhcp) {

            this.name = name;
            this.description = description;
            this.ipAddress = address;
            this.broadcastAddress = broadcastAddress;
            this.dhcp = dhcp;
        }

        @Override
        public String toString() {
            return "Name=" + name + " Description=" + description + " ipAddress=" + ipAddress
                    + " broadcastAddress=" + broadcastAddress +  " Dhcp=" + dhcp;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof IpConfigInterface))
                return false;

            IpConfigInterface other = (IpConfigInterface) obj;
            // Equality compares name, address and broadcast exactly and description ignoring case;
            // dhcp plays no part. These four fields must be non-null on this object for the
            // comparison.
            if (name.equals(other.name) == false || description.equalsIgnoreCase(other.description) == false
                    || ipAddress.equals(other.ipAddress) == false
                    || broadcastAddress.equals(other.broadcastAddress) == false) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((broadcastAddress == null) ? 0 : broadcastAddress.hashCode());
            // The description is hashed ignoring case, so descriptions equal under
            // equalsIgnoreCase give the same hash and hashCode stays consistent with equals.
            result = prime * result + ((description == null) ? 0 : ignoreCaseHash(description));
            result = prime * result + ((ipAddress == null) ? 0 : ipAddress.hashCode());
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        private static int ignoreCaseHash(String s) {
            int h = 0;
            for (int i = 0; i < s.length(); i++) {
                // Passing each char through upper case and then lower case matches how
                // String.equalsIgnoreCase compares chars, so "USB" and "usb" give the same hash.
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
            }
            return h;
        }
    }

    /**
     * True when the proxy.device.ip setting is present; its value is not checked.
     */
    static public boolean isStaticDeviceIpSet() {
        String deviceIp = null;
        deviceIp = Util.getConfigSetting("proxy.device.ip");

        if (deviceIp == null) {
            return false;
        }

        log("Static IP enabled in configuration file.", 0);
        return true;
    }


    /**
     * Forwards to the shared Logger with the given level; calls made before setLogger are dropped.
     */
    private static void log(String msg, int level) {
        if (logger != null) {
            logger.log(msg, level);
        }
    }

    /**
     * Replaces the Logger used by every static method of this class, including the comparator's
     * callers and the discovery methods.
     */
    public static void setLogger(Logger loggerIn) {
        NetworkInterfaceList.logger = loggerIn;
    }
}
