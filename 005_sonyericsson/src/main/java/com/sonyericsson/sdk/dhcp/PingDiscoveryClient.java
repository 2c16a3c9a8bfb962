/*
 * Finds the address of a device reachable over a newly activated interface by broadcasting one
 * native ping and reading the replying address from its output. As a
 * NetworkInterfaceMonitorListener, interfaceActivated records the interface and its first IPv4
 * address and starts a thread whose run retries findDeviceAddress each second, on Windows only,
 * until an address is found or discovery stops. interfaceDeactivated clears that state and
 * interrupts the thread. The enabled flag, set by the start and stop methods, decides whether
 * interface events are acted on.
 */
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingDiscoveryClient implements NetworkInterfaceMonitorListener, Runnable {
    private SemcSdkConfigurationService configurationService;
    private NetworkInterfaceMonitor monitor;

    private InetAddress localAddress;
    /**
     * Written by the discovery thread and read by callers of getDeviceAddress, hence volatile;
     * null until a device has answered and again after deactivation.
     */
    private volatile InetAddress deviceAddress;
    private NetworkInterface networkInterface;
    /**
     * Starts true, so activation events are handled even before startPingDiscoveryService is
     * called.
     */
    private boolean enabled = true;
    private Thread thread;
    private volatile boolean running;

    private Logger logger;

    public static void main(String[] args) {
        new PingDiscoveryClient(null, null);
    }

    PingDiscoveryClient(SemcSdkConfigurationService service, NetworkInterfaceMonitor networkInterfaceMonitor) {
        if (service != null) {
            this.configurationService = service;
        }

        if (networkInterfaceMonitor != null) {
            this.monitor = networkInterfaceMonitor;
        }

        logger = Logger.getLogger();
    }

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    /**
     * A cache miss runs a full discovery on the calling thread, blocking for the ping;
     * networkInterface must be set by then or findDeviceAddress throws NullPointerException.
     */
    public InetAddress getDeviceAddress() {
        if (deviceAddress != null) {
            return deviceAddress;
        }

        InetAddress address = findDeviceAddress();
        if (address != null) {
            deviceAddress = address;
        }

        return deviceAddress;
    }

    @Override
    public void run() {
        boolean finished = false;
        while (!finished && running) {
            logger.log("Start ping discovery.", 0);
            // On other systems the loop ends at once without discovery, because the ping command
            // used below takes Windows options.
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                InetAddress address = findDeviceAddress();
                if (address != null) {
                    finished = true;
                    running = false;
                    logger.log("Found devicve address " + address + ".", 0);
                    deviceAddress = address;
                }
                else {
                    try {
                        // Waits one second before the next attempt, so a device that is slow to
                        // take an address is retried until it answers.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Interrupted on deactivation: stop retrying.
                        finished = true;
                    }
                }
            }
            else {
                finished = true;
            }
        }
    }

    /**
     * Synchronized so the discovery thread and a getDeviceAddress caller never run two pings at
     * once. The first IPv4 address of networkInterface picks the broadcast target; with none, null
     * is returned without pinging.
     */
    private synchronized InetAddress findDeviceAddress() {
        Inet4Address foundLinkLocalInetAddress = null;

        // find SEMC interface
        logger.log("Looking for address on SEMC interface.", 0);
        for (Enumeration<InetAddress> addressEnumeration = networkInterface.getInetAddresses(); addressEnumeration.hasMoreElements();) {
            InetAddress address = addressEnumeration.nextElement();
            if (address instanceof Inet4Address) {
                foundLinkLocalInetAddress = (Inet4Address) address;
                logger.log("Found " + foundLinkLocalInetAddress + ".", 0);
                break;
            }
        }

        if (foundLinkLocalInetAddress == null) {
            return null;
        }

        // find the device address by using native ping
        try {
            String pingAddress;
            Runtime runtime = null;
            Process process = null;
            // A first byte of 0xA9 (169) marks a link-local 169.254.x.x address, whose whole range
            // is reached through 169.254.255.255.
            if (foundLinkLocalInetAddress.getAddress()[0] == (byte) 0xA9) {
                pingAddress = "169.254.255.255"; // net 169.254 -> global
                                                 // broadcast.
                logger.log("Pinging " + pingAddress + " for device IP.", 0);
                runtime = Runtime.getRuntime();
                // -n 1 -w 500 sends one echo request and waits at most 500 ms for replies.
                process = runtime.exec("ping -n 1 -w 500 " + pingAddress);
            } else {
                pingAddress = foundLinkLocalInetAddress.getHostAddress().replaceAll("\\.[0-9]{1,3}$", ".255"); // net
                                                                                                               // x.x.x
                                                                                                               // ->
                                                                                                               // subnet
                                                                                                               // broadcast.
                logger.log("Pinging " + pingAddress + " for device IP.", 0);
                runtime = Runtime.getRuntime();
                process = runtime.exec("ping -n 1 -w 500 " + pingAddress);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                process.waitFor();

                String deviceAddress;
                while ((line = reader.readLine()) != null) {
                    logger.log(line, 0);
                    Pattern pattern = Pattern
                            .compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
                    Matcher matcher = pattern.matcher(line);
                    deviceAddress = matcher.find() ? line.substring(matcher.start(), matcher.end())
                            : null;
                    if (deviceAddress != null) {
                        if (!pingAddress.equals(deviceAddress)) {
                            InetAddress device = InetAddress.getByName(deviceAddress);
                            if (configurationService != null) {
                                // Sent once a device has answered the ping.
                                configurationService.notifyDiscovery("Sony Ericsson device available!", "A Sony Ericsson device has been discovered by the SEMC SDK Service. You should now be able to connect using the Connection Proxy.", NotificationType.deviceAvailable);
                            }
                            return device;
                        }
                    }
                }
                logger.log("Ping completed.", 0);
            } finally {
                reader.close();
                process.getOutputStream().close();
                process.getErrorStream().close();
            }
        } catch (IOException ex) {
            logger.log("IOException during native ping operation: " + ex.getMessage(), 0);
        } catch (InterruptedException ex) {
            logger.log("InterruptedException during native ping operation: " + ex.getMessage(), 0);
        }
        return null;
    }

    @Override
    public void interfaceActivated(LocalNetworkInterface localNetworkInterface) {
        if (enabled) {
            networkInterface = localNetworkInterface.getNetworkInterface();
            running = true;

            boolean done = false;
            logger.log("Checking if interface has a valid IP.", 0);

            while (!done) {
                try {
                    // Refresh network interface info
                    NetworkInterface refreshed = NetworkInterface.getByName(networkInterface.getName());
                    if (refreshed == null) {
                        // The interface is gone; no discovery is started.
                        running = false;
                        return;
                    }
                    networkInterface = refreshed;

                    // Get the local IP address (if available)
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        InetAddress address = interfaceAddress.getAddress();
                        if (address instanceof Inet4Address) {
                            localAddress = address;
                            logger.log("Found "
                                    + localAddress
                                    + ".", 0);
                            break;
                        }
                    }

                    done = true;
                } catch (Exception e) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                    }
                }
            }

            logger.log("Valid IP available for interface '"
                    + networkInterface.getName()
                    + "'.", 0);
            thread = new Thread(this);
            thread.start();
        }
    }

    @Override
    public void interfaceDeactivated(LocalNetworkInterface localNetworkInterface) {
        // The disconnection notice goes out only if a device address is known at this point.
        if (enabled) {
            running = false;
            networkInterface = null;
            if ((configurationService != null) && (deviceAddress != null)) {
                configurationService.notifyDiscovery("Sony Ericsson device disconnected!", "A Sony Ericsson device was disconnected.", NotificationType.deviceUnavailable);
            }

            deviceAddress = null;
            localAddress = null;
            try {
                // The interrupt ends the retry sleep in run; the catch also absorbs the
                // NullPointerException raised when no thread was started.
                thread.interrupt();
            } catch (Exception ex) {}
            thread = null;
        }
    }

    /**
     * Starts native ping discovery on the first known network interface.
     */
    public void startPingDiscoveryService() {
        // let's try using ping...
        if ((monitor).getKnownNetworkInterfaces().size() > 0) {
            networkInterface = ((LocalNetworkInterface) (monitor).getKnownNetworkInterfaces().get(0)).getNetworkInterface();
            findDeviceAddress();
        }
        enabled = true;
    }

    /**
     * Remove the native ping discovery service for the device
     */
    public void stopPingDiscoveryService() {
        // The argument is not read by interfaceDeactivated. The call happens while enabled is
        // still true so the clean-up runs; setting enabled first would turn it into a no-op.
        interfaceDeactivated(null);
        enabled = false;
    }
}
