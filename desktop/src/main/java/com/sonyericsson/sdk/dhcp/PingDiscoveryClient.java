package com.sonyericsson.sdk.dhcp;

import com.sonyericsson.sdkme.common.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a native ping broadcast on a Sony Ericsson network interface to find the IP address of the other end (the
 * Sony Ericsson device).
 * 
 */
public class PingDiscoveryClient implements Runnable, NetworkInterfaceMonitorListener {

    private InetAddress localAddress;
    private volatile InetAddress deviceAddress;
    private volatile boolean runDiscoveryProcess;
    
    private Thread serviceThread;
    /**
     * Starts true, so interface events are handled before startPingDiscoveryService is ever
     * called.
     */
    private boolean serviceActive = true;
    
    private NetworkInterface networkInterface;
    private NetworkInterfaceMonitor networkInterfaceMonitor;
    private SemcSdkConfigurationService semcSdkConfigurationService;
    private Logger logger;
    
    public static void main(String[] args) {
        @SuppressWarnings("unused")
        PingDiscoveryClient pingdiscoveryclient = new PingDiscoveryClient((SemcSdkConfigurationService)null, (NetworkInterfaceMonitor)null);
    }

    /**
     * Creates a new PingDiscoveryClient
     * 
     * @param semcSdkConfigurationService
     *            the service notified about discovered devices, may be null
     * @param networkInterfaceMonitor
     *            the monitor providing the known interfaces, may be null
     */
    PingDiscoveryClient(SemcSdkConfigurationService semcSdkConfigurationService, NetworkInterfaceMonitor networkInterfaceMonitor) {
    	// Null arguments leave the fields null; startPingDiscoveryService needs a non-null
    	// monitor.
    	if (semcSdkConfigurationService != null) this.semcSdkConfigurationService = semcSdkConfigurationService;
    	if (networkInterfaceMonitor != null) this.networkInterfaceMonitor = networkInterfaceMonitor;
    	logger = Logger.getLogger();
    }

    /**
     * Returns the local IP address on the Sony Ericsson specific network interface.
     * 
     * @return Our local Sony Ericsson IP address.
     */
    public InetAddress getLocalAddress() {
        return localAddress;
    }    
    
    /**
     * Returns the IP address for the device.
     * 
     * @return The IP address for a Sony Ericsson device.
     */
    public InetAddress getDeviceAddress() {
        // Caches the first address found; a failed lookup leaves it null so the next call pings
        // again, blocking the caller meanwhile. Requires an active interface, since the lookup
        // reads networkInterface.
        if (deviceAddress != null) {
            return deviceAddress;
        } else {
            // No ip addres of the device. Try to ping to find if we can
            // find it.
            InetAddress deviceIP = runWindowsPingDiscovery();
            if (deviceIP != null) {
                deviceAddress = deviceIP;
            }
            return deviceAddress;
        }
    }
    
    @Override
    public void run() {       
        while (runDiscoveryProcess) {
            logger.log("Start ping discovery.", 0);
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                InetAddress deviceIP = runWindowsPingDiscovery();
                if (deviceIP != null) {
                    runDiscoveryProcess = false;
                    logger.log("Found devicve address " + deviceIP + ".", 0);
                    deviceAddress = deviceIP;
                } else {
                    // No device found, sleep a second and try again
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                    }
                }
            } else {
                runDiscoveryProcess = false;
            }
        }
    }
    
    /**
     * Synchronized so getDeviceAddress and the service thread never run two pings at once.
     */
    private synchronized InetAddress runWindowsPingDiscovery() {
        InetAddress ourAddress = null;
        logger.log("Looking for address on SEMC interface.", 0);
        NetworkInterface currentInterface = networkInterface;
        if (currentInterface == null) {
            return null;
        }
        Enumeration<InetAddress> e = currentInterface.getInetAddresses();
        while (e.hasMoreElements()) {
            InetAddress addr = e.nextElement();
            // The first IPv4 address is used; without one no ping is sent and null is returned.
            if (addr instanceof Inet4Address) {
                ourAddress = (Inet4Address) addr; // saves the Inet4Address
                logger.log("Found " + ourAddress + ".", 0);
                break;
            }
        }
        if (ourAddress == null) {
            return null;
        }

        try {
            // Ping can't broadcast on a network interface bound
            // to an adress with network= 169.254.x.x
            String networkPingAddress;
            Process ping;
            // -87 is 169 as a signed byte, so this branch covers 169.254.x.x addresses.
            if (ourAddress.getAddress()[0] == -87) {
                networkPingAddress = "169.254.255.255";
                logger.log("Pinging " + networkPingAddress + " for device IP.", 0);
                // Windows ping: -n 1 sends one echo request, -w 500 waits 500 ms for a reply.
                ping = Runtime.getRuntime().exec("ping -n 1 -w 500 " + networkPingAddress);
            } else {
                int lastDotPos = ourAddress.getHostAddress().lastIndexOf('.');
                String netId = ourAddress.getHostAddress().substring(0, lastDotPos);
                networkPingAddress = netId + ".255";
                logger.log("Pinging " + networkPingAddress + " for device IP.", 0);
                ping = Runtime.getRuntime().exec("ping -n 1 -w 500 " + networkPingAddress);
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(ping.getInputStream()));
            try {
            ping.waitFor();

            String line;
            while ((line = in.readLine()) != null) {
                logger.log(line, 0);
                String deviceAddressString = findIPinString(line);
                if (deviceAddressString != null) {
                    if (networkPingAddress.equals(deviceAddressString)) {
                        // This is in fact our request we
                        // are getting back instead of the
                        // device ip
                        continue;
                    }
                    // A numeric string is parsed without a name lookup; an out-of-range octet
                    // throws UnknownHostException, caught below as an IOException.
                    InetAddress deviceIP = InetAddress.getByName(deviceAddressString);
                    if (semcSdkConfigurationService != null) {
                        // Sent once a device has answered the ping.
                        semcSdkConfigurationService.notifyDiscovery("Sony Ericsson device available!",
                                                                                "A Sony Ericsson device has been discovered by the SEMC SDK Service. You should now be able to connect using the Connection Proxy.",
                                                                                NotificationType.deviceAvailable);
                    }
                    return deviceIP;
                }
            }
            logger.log("Ping completed.", 0);
            } finally {
                in.close();
                ping.getErrorStream().close();
                ping.getOutputStream().close();
                ping.destroy();
            }
        } catch (IOException ex) {
            logger.log("IOException during native ping operation: " + ex.getMessage(), 0);
        } catch (InterruptedException ex) {
            logger.log("InterruptedException during native ping operation: " + ex.getMessage(), 0);            
        }
        return null;
    }
    
    // Support method to find device IP using native command "ping"
    /**
     * Helper method to find the sony ericsson ip from a given ip-address entry.
     * @param string
     * @return The Sony Ericsson ip address or null.
     */
    private static String findIPinString(String string) {
        Pattern ipPattern = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
        Matcher myMatcher = ipPattern.matcher(string);
        if (myMatcher.find()) {
            return string.substring(myMatcher.start(), myMatcher.end());
        }
        return null;
    }
    
    @Override
    public void interfaceActivated(LocalNetworkInterface localNetworkInterface) {
        if (serviceActive) {
            // When the interface is activated we get its IP
            // address, and send a ping broadcast out on
            // this interface in attempt to find a
            // device.
            this.networkInterface = localNetworkInterface.getNetworkInterface(); // saves reference to interface
            runDiscoveryProcess = true;
            boolean addressFound = false;
            logger.log("Checking if interface has a valid IP.", 0);
            // This loop runs on the monitor's polling thread, which waits until it ends.
            while (!addressFound) {
                try {
                    // Retry until the interface addresses can be read.
                    NetworkInterface current = NetworkInterface.getByName(networkInterface.getName());
                    if (current == null) {
                        // The interface is gone; wait for the next activation.
                        runDiscoveryProcess = false;
                        return;
                    }
                    networkInterface = current;
                    List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                    for (InterfaceAddress address : interfaceAddresses) {
                        InetAddress addr = address.getAddress();
                        if (addr instanceof Inet4Address) {
                            localAddress = addr;
                            logger.log("Found " + localAddress + ".", 0);
                            break; // Saves first available
                                   // IP
                        }
                    }
                    // Set even when no IPv4 address was found, in which case localAddress keeps
                    // its previous value.
                    addressFound = true;
                } catch (Exception ignore) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ies) {
                        // do nothing
                    }
                }
            }
            
            logger.log("Valid IP available for interface '" + networkInterface.getName() + "'.", 0);
            serviceThread = new Thread(this);
            serviceThread.start();
        }
    }

    /**
     * The argument is not used, which lets stopPingDiscoveryService pass null.
     */
    @Override
    public void interfaceDeactivated(LocalNetworkInterface localNetworkInterface) {
        if (serviceActive) {
            // When the interface is deactivated we set null for
            // the interface, and interrupt (if any) running
            // threads
            runDiscoveryProcess = false;
            this.networkInterface = null; // removes reference to
            // interface address
            if (semcSdkConfigurationService != null && deviceAddress != null) {
                // Unavailable is announced only if a device address had been found.
                semcSdkConfigurationService.notifyDiscovery("Sony Ericsson device disconnected!",
                                                                        "A Sony Ericsson device was disconnected.",
                                                                        NotificationType.deviceUnavailable);
            }
            this.deviceAddress = null;
            this.localAddress = null;
            try {
                serviceThread.interrupt();
            } catch (Exception e) {
                // do nothing
            }
            serviceThread = null;
        }
    }
    
    /**
     * Starts the DiscoveryServer
     */
    public void startPingDiscoveryService() {
        // Starts service for our existing
        // SemcNetworkInterfaces if any
        if (networkInterfaceMonitor.getKnownNetworkInterfaces().size() > 0) {
            // The first known interface is used, and one ping is run on the calling thread.
            this.networkInterface = networkInterfaceMonitor.getKnownNetworkInterfaces().get(0).getNetworkInterface();
            deviceAddress = runWindowsPingDiscovery();
            if (deviceAddress == null && serviceThread == null) {
                runDiscoveryProcess = true;
                serviceThread = new Thread(this);
                serviceThread.start();
            }
        }
        serviceActive = true;
    }
    
    /**
     * Stops the DiscoveryServer
     */
    public void stopPingDiscoveryService() {
        // Called while serviceActive is still true; clearing it first would make
        // interfaceDeactivated skip the cleanup.
        this.interfaceDeactivated(null);
        serviceActive = false;
    }

}
