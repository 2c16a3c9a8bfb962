/*
 * Connects the proxy to a device over TCP/IP and opens port bridges to it. connect() picks a local
 * interface address and a device address. It takes them either from the static proxy.device.ip and
 * proxy.local.ip settings or from the interface named in the serial parameters. It then connects
 * the reference SerialConnection socket and saves the result in the serial parameters and in the
 * settings. createBridges() opens one SocketToInterfaceBridgeManager for each valid port-map
 * property, and disconnect() closes the bridges before the reference connection. Instances come
 * only from create(), which returns one shared instance.
 */
package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.common.CommonUtils;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.io.connection.ConnectionFailedException;
import com.sonyericsson.sdkme.io.connection.InterfaceVerifyException;
import com.sonyericsson.sdkme.io.connection.SerialConnection;
import com.sonyericsson.sdkme.io.connection.SerialConnectionException;
import com.sonyericsson.sdkme.io.connection.SerialConnectionFactory;
import com.sonyericsson.sdkme.proxy.NetworkInterfaceList;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public final class TcpIpConnectionManager extends ConnectionManager {

    /**
     * The reference connection: connect() sets or replaces it, and disconnect() closes it and sets
     * it to null.
     */
    private SerialConnection serialConnection = null;

    /**
     * Private, so instances can be made only through create().
     */
    private TcpIpConnectionManager(final SerialProxy proxy) {
        super(proxy);
    }

    /**
     * Throws if no device socket can be connected. When it returns, the device is marked available
     * and the connection settings are saved.
     */
    @Override
    public final void connect() throws SerialConnectionException,
            ConnectionFailedException, InterfaceVerifyException, UnknownHostException {
        String interfaceName;
        // Both branches below must set deviceAddress and interfaceAddress, because the code after
        // them reads both.
        InetAddress deviceAddress = null;
        InterfaceAddress interfaceAddress = null;
        String deviceIPAddress = null;

        log("Attempting to connect to device socket... ", 0);
        serialConnection = SerialConnectionFactory.create(getProxy()); //stored to be able to close the refsocket on disconnect.

        // Static path. The local interface comes from proxy.local.ip when that property exists.
        // Otherwise it comes from matching the remote address's prefix against the local
        // interfaces that are up.
        if (NetworkInterfaceList.isStaticDeviceIpSet()) {
            try {
                InetAddress staticRemoteIPAddress = getStaticRemoteAddress();
                log("Using hard coded remote IP address: " + staticRemoteIPAddress, 0);
                NetworkInterface localNetworkInterface = null;
                if (isStaticLocalIpEnabled()) {
                    localNetworkInterface = findInterfaceByStaticLocalIp();
                } else {
                    localNetworkInterface = findInterfaceByRemoteIp(staticRemoteIPAddress);
                }
                if (localNetworkInterface == null) {
                    if (isStaticLocalIpEnabled()) {
                        log("Could not get local network interface to use from statically set ip's(sdkme.properties->proxy.device.ip & proxy.local.ip).", 3);
                        log("...Aborting...", 3);
                        throw new SerialConnectionException("Error when attempting to use statically set IP's. Couldn't find local interface.");
                    }
                    else {
                        log("Could not get local network interface to use from statically set remote ip(sdkme.properties->proxy.device.ip).", 3);
                        log("...Maybe a solution is to configure a statically set local ip(sdkme.properties->proxy.local.ip) also.", 3);
                        log("...Aborting...", 3);
                        throw new SerialConnectionException("Error when attempting to use statically set remote(device) IP. Couldn't find local interface.");
                    }
                }
                // The first IPv4 address of the chosen interface is used. A null entry found
                // before it aborts the connect.
                List<InterfaceAddress> interfaceAddressList = localNetworkInterface.getInterfaceAddresses();
                if (interfaceAddressList == null) {
                    log("Connecting to TCPIP device. Failed to get interface addresses(=null) from Local interface: " + localNetworkInterface, 2);
                    throw new ConnectionFailedException("Error when attempting to find interface adresses(=null) from local interface: " + localNetworkInterface.getDisplayName());
                }
                for (InterfaceAddress ifAddress : interfaceAddressList) {
                    if (ifAddress == null) {
                        log("Connecting to TCPIP device. Failed to get interface address(=null) from Local interface: " + localNetworkInterface, 2);
                        throw new ConnectionFailedException("Error when attempting to find interface adress(=null) from local interface: " + localNetworkInterface.getDisplayName());
                    }
                    else if (ifAddress != null && ifAddress.getAddress() instanceof Inet4Address ) {
                        interfaceAddress = ifAddress;
                        break;
                    }
                }
                interfaceName = localNetworkInterface.getDisplayName();
                deviceAddress = staticRemoteIPAddress;
                log("Local IP address: " + interfaceAddress, 0);
            }
            catch (Exception e) {
                // Every exception in the static path, including the SerialConnectionExceptions
                // thrown above, is rethrown as a SerialConnectionException with a prefixed
                // message. So this branch never lets a ConnectionFailedException out.
                log("Error when attempting to use static IP defined in sdkme.properties: "  + e, 0);
                throw new SerialConnectionException("Error when attempting to use static IP: " + e.getMessage());
            }
        }

        else {
            // Dynamic path: the interface name comes from the serial parameters, and its address
            // comes from getLocalInterface with verification turned off.
            interfaceName = getProxy().getSerialParameters().getInterfaceName();
            interfaceAddress = getLocalInterface(interfaceName, false);

            //Now get the device address.
            if (interfaceName.equals("Moses TCP/IP")) {
                // Special case. The Moses device is the local host.
                deviceAddress = InetAddress.getLocalHost();
            } else {
                //Try to get the device link up and address
                long start = System.currentTimeMillis();
                long timePassed = 0;
                long failAfter = 12000;
                // Polls getDeviceIp without sleeping until it returns an address or 12000 ms have
                // passed. For example, if no device answers, the loop spins for about 12 s and the
                // check below throws. The timePassed >= 0 test also ends the loop if the clock
                // moves backwards.
                while ((deviceIPAddress == null) && (timePassed < failAfter) && (timePassed>=0)) {
                    deviceIPAddress = NetworkInterfaceList.getDeviceIp(interfaceName);
                    timePassed = System.currentTimeMillis() - start;
                }
                if (deviceIPAddress == null) {
                    log("Warning! No device found for interface=" + interfaceName, 3);
                    throw new SerialConnectionException("Failed to establish a connection between Connection Proxy and device through TCP IP. Couldn't get deviceAddress for '" + interfaceName + "'.");
                }
                //Otherwise found it. Verify it just be sure...
                log("Found a device (ip=" + deviceIPAddress + "). Verifying it!", 1);
                // getByName parses or resolves the text. An unresolvable name throws
                // UnknownHostException, which connect declares.
                deviceAddress = InetAddress.getByName(deviceIPAddress);
                if (deviceAddress == null) {
                    log("Failed to get an device IP address for interface=" + interfaceName, 1);
                    throw new ConnectionFailedException("Failed to establish a connection between Connection Proxy and device through TCP IP. Couldn't resolve deviceAddress for '" + interfaceName + "'.");
                }
                //Store the device address
                getProxy().getSerialParameters().setDeviceAddress(deviceAddress.getHostAddress());
                log("Getting a new reference socket. deviceIPAddress=" + deviceAddress, 0);
                // The connection created at the start of connect is closed before a new one is
                // made, so only one reference connection stays open.
                if (serialConnection != null) {
                    serialConnection.close();
                }
                serialConnection = SerialConnectionFactory.create(getProxy()); //stored to be able to close the refsocket on disconnect.
                log("refSocket=" + serialConnection, 0);
            }
        }

        Socket deviceSocket = null;
        // No socket is tried without a device address. deviceSocket then stays null, and the check
        // below throws ConnectionFailedException.
        if (deviceAddress != null) {
            log("Connecting the reference socket(refSocket=" + serialConnection + ") to the device server on interface=" + interfaceName + " deviceIPAddress=" + deviceAddress, 1);
            deviceSocket = serialConnection.connectSocket(interfaceAddress, deviceAddress, false);
        }

        if (deviceSocket == null) {
            // The hint about proxy.local.ip is logged only when a static remote address is used
            // without a static local one.
            if (NetworkInterfaceList.isStaticDeviceIpSet() && !isStaticLocalIpEnabled()) {
                log("Failed to connect! reference socket=" + serialConnection + " deviceIPAddress:" + deviceAddress + " interface=" + interfaceName, 3);
                log("... You can try to set the local ip statically(sdkme.properties->proxy.local.ip)", 3);
            }
            throw new ConnectionFailedException("Failed to establish a connection between Connection Proxy and device through TCP IP and reference socket '" + serialConnection + "' for interface=" + interfaceName);
        }

        // Register that a device is available, and store the connection settings

        SerialProxy.getInstance().markDeviceAvailable(true);

        // On success, the interface name, the interface's IPv4 text and the device address go into
        // the serial parameters. The device address is written again there even on the dynamic
        // path, which already stored it.
        log("Saving interface info. interfaceName=(" + interfaceName + ") Interface IP adress=(" + interfaceAddress.getAddress().getHostAddress() + ").", 0);
        getProxy().getSerialParameters().setInterfaceName(interfaceName);
        getProxy().getSerialParameters().setInterfaceAddress(interfaceAddress.getAddress().getHostAddress());
        getProxy().getSerialParameters().setDeviceAddress(deviceAddress.getHostAddress());

        // The same three values are also saved through Util.setSetting, under their own setting
        // keys.
        Util.setSetting("setting.interface.name", interfaceName);
        Util.setSetting("setting.interface.address", interfaceAddress.getAddress().getHostAddress());
        Util.setSetting("setting.device.address", deviceAddress.getHostAddress());

        log("TCP/IP connection established between connection proxy and device. soc=" + deviceSocket, 2);
    }

    /**
     * Looks up the address of the named local interface, optionally rejecting
     * link-local addresses on USB interfaces.
     */
    private InterfaceAddress getLocalInterface(final String interfaceName, final boolean verify)
            throws ConnectionFailedException, InterfaceVerifyException {
        log("Getting local interface(for tcp connection) interfaceName: " + interfaceName, 1);
        InterfaceAddress interfaceAddress = NetworkInterfaceList.getInterfaceAddress(interfaceName);
        // An interface that has no address fails with ConnectionFailedException before any
        // verification.
        if (interfaceAddress == null) {
            log("Connecting through TCPIP...Failed to get an interface address for interface:" + interfaceName, 0);
            throw new ConnectionFailedException("Failed to establish a connection between Connection Proxy and device through TCP IP. Couldn't get interface address for " + interfaceName + ".");
        }
        if (verify && NetworkInterfaceList.isUSBInterfaceTCPIPCompatible(interfaceName)) {
            String addr = interfaceAddress.getAddress().getHostAddress();
            if (addr.startsWith("169.254.")) {
                //The current interface address is local link local address
                log("checkLocalInterfaceOk: The interfaces ip(" + addr + ") is local link!  interface=" + interfaceAddress, 3);
                throw new InterfaceVerifyException(interfaceName, interfaceAddress, "Failed to establish a connection between Connection Proxy and device through TCP IP. Verification failed for local address '" + interfaceName + "'.");
            }
        }
        return interfaceAddress;
    }

    /**
     * Find matching local interface using the statically set IP-address.
     *
     * @return NetworkInterface
     * @throws SocketException
     */
    private NetworkInterface findInterfaceByStaticLocalIp() throws SocketException {
        InetAddress staticlocalip = getStaticLocalAddress();
        log("Looking up local IP from static local IP. staticLocalIPAddress: " + staticlocalip, 0);
        // Checks every interface in enumeration order and returns the first one that is up and has
        // an IPv4 address equal to the static local address. It returns null when nothing matches.
        java.util.Enumeration<NetworkInterface> localNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
        if (localNetworkInterfaces == null) {
            log("Looking up local IP from static local IP. No local networkinterface found!", 3);
            return null;
        }
        List<NetworkInterface> interfaces = Collections.list(localNetworkInterfaces);
        for (NetworkInterface iface : interfaces) {
            if(iface.isUp()){
                java.util.Enumeration<InetAddress> inetAddresses = iface.getInetAddresses();
                if (inetAddresses == null) {
                    log("Looking up local IP from static local IP. Networkinterface(" + iface.getDisplayName() + ") has no inetAddresses.", 0);
                    continue;
                }
                List<InetAddress> inetAddressList = Collections.list(inetAddresses);
                Iterator<InetAddress> iterator = inetAddressList.iterator();
                while(iterator.hasNext()) {
                    InetAddress inetAddress = iterator.next();
                    if ((inetAddress instanceof Inet4Address)) {
                        if (inetAddress.getHostAddress().equals(staticlocalip.getHostAddress())) {
                            log("Looking up local IP from static local IP. Returning " + iface.getDisplayName(), 0);
                            return iface;
                        }
                    }
                }
            }
        }
        //Fallback returning null.
        log("Looking up local IP from static local IP. Returning null.", 0);
        return null;
    }

    /**
     * Find matching local interface using the statically set remote IP-address.
     *
     * @return NetworkInterface
     * @throws SocketException
     */
    private NetworkInterface findInterfaceByRemoteIp(InetAddress staticremotehostaddress) throws SocketException {
        log("Looking up local IP from remote IP " + staticremotehostaddress, 0);
        java.util.Enumeration <NetworkInterface> localNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
        if (localNetworkInterfaces == null) {
            log("Looking up local IP from remote IP. No networkinterface found!", 0);
            return null;
        }
        List<NetworkInterface> interfaces = Collections.list(localNetworkInterfaces);
        // Interfaces that are down are skipped, and the first matching interface in enumeration
        // order wins.
        for (NetworkInterface iface : interfaces) {
            if(iface.isUp()){
                List<InterfaceAddress> ifAddresses = iface.getInterfaceAddresses();
                for (InterfaceAddress ifAddress : ifAddresses) {
                    short networkPrefix = ifAddress.getNetworkPrefixLength();
                    InetAddress  localip = ifAddress.getAddress();
                    // Only IPv4 local addresses are compared. Other address types on the same
                    // interface are ignored.
                    if (localip instanceof Inet4Address ) {
                        //Get interface IP prefix type and process accordingly so that we compare equal prefixes.
                        if (networkPrefix == 16) {
                            //Match IP using first two parts.
                            log("Comparing first two parts(16) of " + localip + " interface:" + iface.getDisplayName(), 0);
                            boolean match = sameNetworkPrefix(localip, staticremotehostaddress, 2);
                            if (match) {
                                log("Found a good interface address: " + ifAddress + " interface:" + iface.getDisplayName(), 0);
                                return iface;
                            }
                        }
                        else if (networkPrefix == 24) {
                            //Match IP using first three parts.
                            log("Comparing first three parts(24) of " + localip + " interface:" + iface.getDisplayName(), 0);
                            boolean match = sameNetworkPrefix(localip, staticremotehostaddress, 3);
                            if (match) {
                                log("Found a good interface address: " + ifAddress + " interface:" + iface.getDisplayName(), 0);
                                return iface;
                            }
                        }
                        else if (networkPrefix == 64){
                            //Match IP using first part.
                            log("Comparing first part(64) of " + localip + " interface:" + iface.getDisplayName(), 0);
                            boolean match = sameNetworkPrefix(localip, staticremotehostaddress, 1);
                            if (match) {
                                log("Found a good interface address: " + ifAddress + " interface:" + iface.getDisplayName(), 0);
                                return iface;
                            }
                        }
                        else if (networkPrefix == 128) {
                            //Special case "169.254.x.x" should be compared using first two parts of the address.
                            if (localip.getHostAddress().startsWith("169.254.")) {
                                //Match IP using first two parts.
                                log("Comparing first two parts(128'169.254.x.x') of " + localip + " interface:" + iface.getDisplayName(), 0);
                                boolean match = sameNetworkPrefix(localip, staticremotehostaddress, 2);
                                if (match) {
                                    log("Found a good interface address: " + ifAddress + " interface:" + iface.getDisplayName(), 0);
                                    return iface;
                                }
                            }
                            else {
                                //Match IP using first three parts.
                                log("Comparing first three parts(128) of " + localip + " interface:" + iface.getDisplayName(), 0);
                                boolean match = sameNetworkPrefix(localip, staticremotehostaddress, 3);
                                if (match) {
                                    log("Found a good interface address: " + ifAddress + " interface:" + iface.getDisplayName(), 0);
                                    return iface;
                                }
                            }
                        }
                        else {
                            // Any other prefix length, such as 8 or 20, is only logged, so an
                            // interface whose IPv4 addresses all have such lengths is never
                            // chosen.
                            log("Failed to compare ip's. Network prefix unexpected:" + networkPrefix + " InterfaceAddress:" + ifAddress  + " interface:" + iface.getDisplayName(), 3);
                        }
                    }
                }
            }
        }
        // Reached when no up interface matched. connect then throws, and the error names which
        // static settings were used.
        return null;
    }

    private static boolean sameNetworkPrefix(InetAddress localip, InetAddress remotehostaddress , int prefixToCompare){
        byte[] localByteArray = localip.getAddress();
        byte[] remoteByteArray = remotehostaddress.getAddress();
        boolean match = true;
        for (int i=0; i<prefixToCompare ; i++) {
            byte c = (byte)(localByteArray[i]);
            byte r = (byte)(remoteByteArray[i]);
            match &= (c == r);
        }
        return match;
    }


    /**
     * Static remote ip set by sdkme.properties property: proxy.device.ip
     *
     * @return InetAddress
     */
    private InetAddress getStaticRemoteAddress() {
        // Returns null when the lookup throws UnknownHostException; the error is only logged.
        String remoteip = Util.getConfigSetting("proxy.device.ip");
        try {
            InetAddress staticremotehostip = InetAddress.getByName(remoteip);
            return staticremotehostip;
        } catch (UnknownHostException e) {
            log("Could not look up static IP: " + remoteip + ", " + e, 3);
        }
        return null;
    }

    /**
     * Static local ip set by sdkme.properties property: proxy.local.ip
     *
     * @return InetAddress
     */
    private InetAddress getStaticLocalAddress() {
        // Like the remote lookup, this returns null when the lookup fails, and the error is only
        // logged.
        String localip= Util.getConfigSetting("proxy.local.ip");
        try {
            InetAddress staticlocalhostip = InetAddress.getByName(localip);
            return staticlocalhostip;
        } catch (UnknownHostException e) {
            log("Could not look up static IP: " + localip + ", " + e, 3);
        }
        return null;
    }

    /**
     * Any non-null proxy.local.ip enables the static local path. The setting is read again and
     * logged on each call, and connect calls this up to three times.
     */
    private boolean isStaticLocalIpEnabled(){
        boolean retval = false;
        String localip= Util.getConfigSetting("proxy.local.ip");
        if (localip != null){
            retval = true;
            log ("Static local IP enabled in configuration file.", 0);
        }
        return retval;
    }

    @Override
    public final void disconnect() {
        log("TCPIPConnectionManager disconnecting...Closing all bridges ...", 0);
        // The superclass closes the bridges first. Then the reference connection is closed and set
        // to null, so a second disconnect does not close it again.
        super.disconnect();
        if (this.serialConnection != null) {
            log("TCPIPConnectionManager disconnecting...Close reference socket ...", 0);
            this.serialConnection.close();
            this.serialConnection = null;
        }
    }

    /**
     * If an instance already exists, it is returned as it is and the proxy argument is ignored.
     */
    public static ConnectionManager create(final SerialProxy proxy) {
        if (instance == null) {
            // the ConnectionManager constructor registers the new instance
            new TcpIpConnectionManager(proxy);
        }
        return instance;
    }

    /**
     * Reads every configuration property whose name starts with port.tcpipmap.tcpip. or
     * port.tcpipmap.kdwp.
     */
    @Override
    public final int createBridges() throws IOException {
        int bridgeCount = 0;
        log("Connection Proxy: Enumerating Config Properties",
                0);
        // Enumerate through the port map properties looking for additional map
        //  entries to be used in opening bridges between dynamic ports and
        //  device port
        Enumeration propertiesNames = getConfiguration().propertyNames();
        while(propertiesNames.hasMoreElements()) {
            String prop = (String)propertiesNames.nextElement();
            log("checking prop: " + prop, 2);
            if ((prop.startsWith("port.tcpipmap.tcpip.")) ||
                    (prop.startsWith("port.tcpipmap.kdwp."))) {
                log("Open socket for incoming property. port map match: " + prop, 1);
                // The local port is taken from the property name and the remote port from the
                // property's value. A result of -1 from either one skips the bridge.
                int localPort = CommonUtils.parseTrailingInt(prop);
                int remotePort = CommonUtils.getConfigInt(prop);
                if ((localPort != -1) && (remotePort != -1)) {
                    log("Connection Proxy: Creating TCP/IP Bridge from = " + localPort + " to = " + remotePort, 3);
                    SocketToInterfaceBridgeManager bh = new SocketToInterfaceBridgeManager(localPort, remotePort, getProxy());
                    // The bridge is added only after open succeeds. An IOException from open stops
                    // the scan, and bridges already added stay registered.
                    bh.open();
                    getBridgeManagers().add(bh);
                }
                // Every matching property is counted, even a skipped one. For example, three
                // matching properties, one of which has a -1 port, open two bridges but return 3.
                bridgeCount++;
            }
        }
        return bridgeCount;
    }

    /**
     * Passes each message to the proxy's log with the same severity.
     */
    private void log(final String str, final int severity) {
        getProxy().log(str, severity);
    }
}
