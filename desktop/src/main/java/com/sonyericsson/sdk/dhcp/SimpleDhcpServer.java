/*
 * Runs a small DHCP server on UDP port 67 that answers only interfaces recognised by
 * NetworkInterfaceMonitor. It gives each one the configured local or device address, chosen by how
 * the hex form of its hardware address ends. startIpProvider binds the socket and starts a
 * background thread running run(), which answers each DISCOVER with an OFFER and each REQUEST with
 * an ACK. stopIpProvider clears the listen flag, closes the socket and joins that thread.
 * Interface events from the monitor set the availability flag and the interface used for binding,
 * and in rebind mode they also start and stop the server. Once both the local and device addresses
 * have been acknowledged, the configuration service, when present, is told a device is available.
 */
package com.sonyericsson.sdk.dhcp;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;

import java.awt.TrayIcon;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPOption;
import org.dhcp4java.DHCPPacket;
import org.dhcp4java.DHCPResponseFactory;

/**
 *
 * A basic DHCP server handing out the configured local and device addresses to SEMC interfaces.
 *
 */
public class SimpleDhcpServer implements Runnable, NetworkInterfaceMonitorListener {
    private Logger logger;
    /**
     * Set true before binding and cleared by stopIpProvider or a failed bind; the server thread
     * reads it on every loop pass, so it is volatile.
     */
    private volatile boolean listenForDHCP;
    /**
     * Created by bindDHCPServerSocket and, in rebind mode, replaced by run itself after a local
     * ACK; closed and set to null by stopIpProvider under the object lock.
     */
    private DatagramSocket datagramSocket;
    /**
     * Sent as the subnet-mask option in every OFFER and ACK.
     */
    private static final String SUBNET_ADDRESS = "255.255.255.0";
    /**
     * Set only when an ACK hands out the configured device address; cleared on interface
     * deactivation.
     */
    private InetAddress deviceAddress;
    /**
     * Set when an ACK hands out any other address and cleared on deactivation; both this and
     * deviceAddress must be non-null before the availability notice is sent.
     */
    private InetAddress localAddress;
    /**
     * Thread running run(); stopIpProvider joins it, and startIpProvider joins any live one before
     * starting a replacement.
     */
    private Thread serverThread;
    /**
     * Read once in the constructor from ipprovider.enable, default true; when false,
     * startIpProvider does nothing.
     */
    private boolean startIpProviderSetting;
    private TrayIcon trayIcon;
    /**
     * Set by interfaceActivated and cleared by interfaceDeactivated; while false, run drops every
     * packet.
     */
    private boolean semcInterfaceAvailable;
    /**
     * Interface from the last activation; rebind mode keeps only its name and looks it up again on
     * each bind attempt.
     */
    private NetworkInterface semcNetworkInterface;
    /**
     * Set to the local host in plain mode, to the bound interface address in rebind mode, and to
     * localAddress after each local ACK; carried in the server-identifier option.
     */
    private InetAddress dhcpServerIdentifier; //usually localAddress
    private boolean isVista;
	/**
	 * May stay null, as main passes null; every use checks for null first.
	 */
	private SemcSdkConfigurationService semcSdkConfigurationService;

    /**
     * @param args arguments for main not used
     */
    public static void main(final String[] args) {
        // Only constructs an instance; no socket is bound and no thread starts until
        // startIpProvider is called.
        new SimpleDhcpServer(null);
    }


    SimpleDhcpServer(final SemcSdkConfigurationService semcSdkConfigurationService) {
    	if (semcSdkConfigurationService != null) {
    		this.semcSdkConfigurationService = semcSdkConfigurationService;
    	}

    	// Falls back to a non-Vista name when the property is absent, so isVista is false in that
    	// case.
    	String osName = System.getProperty("os.name", "Windows XP");
		isVista = osName.toLowerCase().contains("vista");

		// Boolean.valueOf treats any value other than "true", ignoring case, as false, which
		// disables the provider.
		startIpProviderSetting = Boolean.valueOf(Util.getConfigSetting("ipprovider.enable", "true"));
        logger = Logger.getLogger();
        listenForDHCP = false;
    }

    /**
     * The device suffix is tested first: a hex MAC ending in 01 resolves ipprovider.deviceAddress,
     * and one ending in 00 resolves ipprovider.localAddress. Any other ending, or a setting that
     * cannot be resolved, throws RuntimeException, which run's catch logs before it moves on to
     * the next packet.
     */
    private InetAddress getAddressForMAC(final String mac) {
        InetAddress address;
        try {
            if (isDeviceInterface(mac)) {
                address = InetAddress.getByName(Util.getConfigSetting("ipprovider.deviceAddress", "192.168.8.2"));
            } else if (isLocalInterface(mac)) {
                address = InetAddress.getByName(Util.getConfigSetting("ipprovider.localAddress", "192.168.8.1"));
            } else {
                throw new RuntimeException("Unknown MAC address for SEMC interface: " + mac);
            }
        } catch (final UnknownHostException e) {
            throw new RuntimeException("Invalid IP address configured for local or device interface.", e);
        }
        return address;
    }

    /** Thread responding to DHCP request packets on port 67. */
    @Override
    public void run() {
        logger.log("Starting IP Provider Thread for SEMC Devices.", 0);
        /* create a packet with a 1500-octet buffer */
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        // The loop ends once listenForDHCP is cleared; stopIpProvider also closes the socket, so a
        // blocked receive throws and the flag is read again.
        while (listenForDHCP) {
            try {
                // Blocks until a datagram arrives; the same packet object is reused on every pass.
                datagramSocket.receive(packet);
                DHCPPacket dhcpRequestPacket = DHCPPacket.getPacket(packet);

                InetAddress addr = dhcpRequestPacket.getAddress();
                // Packets whose address is not IPv4 are skipped without a reply.
                if (!(addr instanceof Inet4Address)) {
                    logger.log("Ignoring IPv6 DHCP packet (not supported): " + addr, 2);
                    continue;
                } else {
                    logger.log("Received( on:" + datagramSocket.getLocalAddress() + ") an IPv4 DHCP packet from "
                            + dhcpRequestPacket.getChaddrAsHex() + " : " + addr, 0);
                }

                // The checks run in this order: an interface must be active, the hardware address
                // must be recognised, and a device interface is served only if the local address
                // setting resolves.
                if (!semcInterfaceAvailable) {
                    logger.log("Ignoring received packet(" + dhcpRequestPacket.getChaddrAsHex()
                            + "), as no SEMC interfaces has been found.", 2);
                    continue;
                }

                if (!NetworkInterfaceMonitor.isSemcInterface(dhcpRequestPacket.getChaddr())) {
                    logger.log("Ignoring received packet(" + dhcpRequestPacket.getChaddrAsHex()
                            + "), as it's not SEMC interface.", 2);
                    continue;
                }

                // isLocalAddressConfigured is false only when the local setting fails to resolve,
                // so in practice device requests pass unless that setting is invalid.
                if (!isLocalAddressConfigured() && isDeviceInterface(dhcpRequestPacket.getChaddrAsHex())) {
                    logger.log("Ignoring received packet(" + dhcpRequestPacket.getChaddrAsHex()
                            + "), as it's a device interface and local interface hasn't been configured yet.",
                            2);
                    continue;
                }

                // Resolved before the message type is checked, so an unrecognised suffix aborts
                // the packet through the catch below, whatever its message type.
                InetAddress sendTo = getAddressForMAC(dhcpRequestPacket.getChaddrAsHex());

                if (dhcpRequestPacket.getDHCPMessageType().byteValue() == DHCPConstants.DHCPDISCOVER) {
                    logger.log("Received DHCPDISCOVER from " + dhcpRequestPacket.getChaddrAsHex(), 0);

                    // OFFER options: message type, mask, router set to this host's address, lease,
                    // and server identifier.
                    DHCPOption[] options = new DHCPOption[5];
                    options[0] = new DHCPOption(DHCPConstants.DHO_DHCP_MESSAGE_TYPE,
                            DHCPOption.byte2Bytes(DHCPConstants.DHCPOFFER));
                    options[1] = DHCPOption.newOptionAsInetAddress(DHCPConstants.DHO_SUBNET_MASK,
                            InetAddress.getByName(SUBNET_ADDRESS));
                    options[2] = DHCPOption.newOptionAsInetAddress(DHCPConstants.DHO_ROUTERS,
                            InetAddress.getLocalHost());
                    // Integer.MAX_VALUE seconds is 2147483647 s, about 68 years, so the lease does
                    // not run out while the device is connected.
                    options[3] = DHCPOption.newOptionAsInt(DHCPConstants.DHO_DHCP_LEASE_TIME, Integer.MAX_VALUE);
                    options[4] = DHCPOption.newOptionAsInetAddress(DHCPConstants.DHO_DHCP_SERVER_IDENTIFIER,
                            dhcpServerIdentifier);

                    // The factory builds the reply from the request, putting sendTo in as the
                    // offered address and choosing the destination that is read back below.
                    DHCPPacket dhcpOffer = DHCPResponseFactory.makeDHCPOffer(dhcpRequestPacket, sendTo,
                            Integer.MAX_VALUE, dhcpServerIdentifier, "Offered IP", options);

                    logger.log("Constructed a DHCP response for " + dhcpRequestPacket.getChaddrAsHex() + " sent to "
                            + dhcpOffer.getAddress(), 0);

                    byte[] dhcpData = dhcpOffer.serialize();
                    // The reply goes to the BOOTP client port, at the destination taken from the
                    // built offer.
                    DatagramPacket sendPacket = new DatagramPacket(dhcpData, dhcpData.length,
                            dhcpOffer.getAddress(), DHCPConstants.BOOTP_REPLY_PORT);
                    logger.log("Received DHCPDISCOVER datagramSocket port=" + datagramSocket.getPort() + " lport="
                            + datagramSocket.getLocalPort() + " broadcast=" + datagramSocket.getBroadcast() + " isBound="
                            + datagramSocket.isBound(), 0);
                    logger.log("Received DHCPDISCOVER packet socketadr=" + sendPacket.getSocketAddress(), 0);
                    
                    datagramSocket.send(sendPacket);
                    logger.log("Sent offer: " + dhcpOffer.getYiaddr() + " to " + dhcpRequestPacket.getChaddrAsHex(),
                            0);

                } else if (dhcpRequestPacket.getDHCPMessageType().byteValue() == DHCPConstants.DHCPREQUEST) {
                    logger.log("Received DHCPREQUEST from " + dhcpRequestPacket.getChaddrAsHex(), 0);

                    // Same option set as the OFFER, except that the message type is ACK.
                    DHCPOption[] options = new DHCPOption[5];
                    options[0] = new DHCPOption(DHCPConstants.DHO_DHCP_MESSAGE_TYPE,
                            DHCPOption.byte2Bytes(DHCPConstants.DHCPACK));
                    options[1] = DHCPOption.newOptionAsInetAddress(DHCPConstants.DHO_SUBNET_MASK,
                            InetAddress.getByName(SUBNET_ADDRESS));
                    options[2] = DHCPOption.newOptionAsInetAddress(DHCPConstants.DHO_ROUTERS,
                            InetAddress.getLocalHost());
                    options[3] = DHCPOption.newOptionAsInt(DHCPConstants.DHO_DHCP_LEASE_TIME, Integer.MAX_VALUE);
                    options[4] = DHCPOption.newOptionAsInetAddress(DHCPConstants.DHO_DHCP_SERVER_IDENTIFIER, dhcpServerIdentifier);

                    DHCPPacket dhcpAck = DHCPResponseFactory.makeDHCPAck(dhcpRequestPacket, sendTo,
                            Integer.MAX_VALUE, InetAddress.getLocalHost(), "Ack", options);
                    byte[] payload = dhcpAck.serialize();
                 
                    DatagramPacket sendPacket = new DatagramPacket(payload, payload.length, dhcpAck.getAddress(), DHCPConstants.BOOTP_REPLY_PORT);
                    datagramSocket.send(sendPacket);

                    // The acknowledged address decides below which of the two address fields is
                    // updated.
                    InetAddress newInetAddress = dhcpAck.getYiaddr();
                    logger.log("Sent ack: " + newInetAddress + " to " + dhcpRequestPacket.getChaddrAsHex(), 0);

                    // Compares the acknowledged address text with the device setting. For example,
                    // with the setting left at its default, a yiaddr equal to it sets
                    // deviceAddress, while any other address becomes localAddress.
                    if (Util.getConfigSetting("ipprovider.deviceAddress", "192.168.8.2").
                    		equals(newInetAddress.getHostAddress())) {
                    	logger.log(newInetAddress + " is a remote address", 0);
                    	deviceAddress = newInetAddress;
                    	// Sends the availability notice only if the local side was acknowledged
                    	// earlier.
                    	checkLocalAndDeviceAddress();

                    } else {
                    	logger.log(newInetAddress + " is a local address.", 0);
                        localAddress = newInetAddress;       
   
                    	// Rebind mode moves the socket from its current binding onto the newly
                    	// acknowledged local address.
                    	boolean rebind = Boolean.valueOf(Util.getConfigSetting("ipprovider.rebindOnConnect", "false"));

                        if (rebind) {
                        	logger.log("Rebind address new="+newInetAddress, 0);
                        	// Closed first because the new socket takes the same port 67.
                        	datagramSocket.close();
                        
                        	boolean addressAssigned = false;
	                        // wait until the new address has been assigned to an interface
	                        do {
	            				try {
	            					Thread.sleep(50);
	            				} catch (InterruptedException e) {
	            					break;
	            				}

				                 // getByInetAddress returns null until the system has put
				                 // newInetAddress on some interface; polling every 50 ms stops
				                 // when it appears, when listening is stopped, or when the thread
				                 // is interrupted.
				                 NetworkInterface ifaceTest = NetworkInterface.getByInetAddress(newInetAddress);
				                 
				                 if (ifaceTest != null) {
				              		addressAssigned = true;
				              }
	                    } while (!addressAssigned && listenForDHCP);

                        	// Taking the lock orders this step with stopIpProvider's
                        	// close-and-null block, so a stop cannot slip between the check and
                        	// the new bind. If the address never appeared or a stop was requested,
                        	// break leaves the outer receive loop and the thread ends.
                        	synchronized (this) {
                        		if (!addressAssigned || !listenForDHCP) {
                        			break;
                        		}
                        	// localAddress equals newInetAddress at this point.
                        	datagramSocket = new DatagramSocket(DHCPConstants.BOOTP_REQUEST_PORT, localAddress);
                        	datagramSocket.setBroadcast(true);
                        	datagramSocket.setReuseAddress(true);	
                        	}
                        	
                            // Both logs still show the old dhcpServerIdentifier, which is updated
                            // only after checkLocalAndDeviceAddress.
                            logger.log("dhcpServerIdentifier updated and socket rebound. old:" + dhcpServerIdentifier +" new="+newInetAddress, 0);    

	    					logger.log("dhcpServerIdentifier updated and socket rebound. old:" + dhcpServerIdentifier
	    							+ " actual new=" + datagramSocket.getLocalSocketAddress(),
	    					0);
    						                        	
                        }
                    	checkLocalAndDeviceAddress();
                    	// Later OFFERs and ACKs name this local address as server identifier.
                    	dhcpServerIdentifier = localAddress;
                    }

                } else {
                    // Any other message type is logged and gets no reply.
                    logger.log("Received (" + dhcpRequestPacket.getDHCPMessageType() + ") from ("
                            + dhcpRequestPacket.getChaddrAsHex() + "). Don't know what to do with it!", 2);
                }
            } catch (Exception e) {
                logger.log("Ipprovider failed! :"+e, 2);
            	
                // A NoRouteToHostException, and any exception that is not an IOException, keeps
                // the loop running. Other IOExceptions lead to stopIpProvider, which does nothing
                // if a stop has already cleared the flag.
                if ((e instanceof IOException) && !(e instanceof NoRouteToHostException)) {
                    try {
                        logger.log("Ipprovider failed! Stopping ipprovider...", 3);
                        stopIpProvider();
                    } catch (Exception e1) {
                    	logger.log("Ipprovider failed! Failed to stop ipprovider. :"+e1, 3);
                    }

                }

            }
        }
    }

    /**
     * Takes the hex form of a hardware address; true when it ends in 00.
     */
    private boolean isLocalInterface(final String mac) {
        return mac.endsWith("00");
    }

    /**
     * True when the hex address ends in 01; wherever both tests are used, this one runs first.
     */
    private boolean isDeviceInterface(final String mac) {
        return mac.endsWith("01");
    }

    /**
     * Resolves the configured local address on every call and returns false only when resolution
     * throws.
     */
    private boolean isLocalAddressConfigured() {
        try {
            return InetAddress.getByName(Util.getConfigSetting("ipprovider.localAddress", "192.168.8.1")) != null;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Does nothing unless running with a bound socket. The flag, interrupt and close happen under
     * the lock shared with run's rebind step; the close makes a blocked receive throw, and the
     * interrupt ends the 50 ms polling sleep. join runs outside the lock so a thread waiting to
     * enter that block can still finish.
     */
    public void stopIpProvider() {
        if (listenForDHCP && datagramSocket.isBound()) {
            logger.log("Stopping IP Provider", 0);
            try {
                synchronized (this) {
                    listenForDHCP = false;
                    serverThread.interrupt();
                    datagramSocket.close();
                    datagramSocket = null;
                }
                serverThread.join();
                serverThread = null;
            } catch (final InterruptedException e) {
                // An interrupted join is rethrown unchecked, leaving serverThread set.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs only when stopped and enabled by ipprovider.enable. The flag is raised before binding
     * and lowered if either step fails, and the failure is rethrown unchecked. A thread left from
     * an earlier run is joined first, so the earlier loop has ended before a new thread runs
     * run().
     */
    public void startIpProvider() {
        if (!listenForDHCP && startIpProviderSetting) {
            logger.log("Starting IP Provider", 0);
            listenForDHCP = true;
            try {
                bindDHCPServerSocket();
            } catch (SocketException e) {
                listenForDHCP = false;
                logger.log("Failed to bind DHCP server socket.", 3);
                throw new RuntimeException(e);
            }
            try {
                if (serverThread != null && serverThread.isAlive()) {
                    serverThread.join();
                    serverThread = null;
                }
            } catch (final InterruptedException e) {
                listenForDHCP = false;
                logger.log("Failed to join server thread.", 3);
                throw new RuntimeException(e);
            }
            serverThread = new Thread(this);
            serverThread.setName("SemcIpProvider Thread");
            serverThread.start();
            logger.log("IP Provider started.\n", 0);
        }
    }

    /**
     * Creates the port-67 socket unless a bound one exists. Plain mode listens on all addresses
     * and names the local host as identifier; rebind mode binds to the first IPv4 address of the
     * last activated interface, with up to 10 attempts. Any SocketException clears listenForDHCP
     * and is rethrown.
     */
    private void bindDHCPServerSocket() throws SocketException {
       
        if (datagramSocket == null || !datagramSocket.isBound()) {
        	try {

        		// ipprovider.rebindOnConnect, default false, picks the mode here and in run,
        		// interfaceActivated and interfaceDeactivated.
        		if (!Boolean.valueOf(Util.getConfigSetting("ipprovider.rebindOnConnect", "false"))) {
                 datagramSocket = new DatagramSocket(DHCPConstants.BOOTP_REQUEST_PORT);
                 datagramSocket.setBroadcast(true);
                 datagramSocket.setReuseAddress(true);
                 try {
                 	// If the local host cannot be resolved, the identifier keeps its previous
                 	// value.
                 	dhcpServerIdentifier = InetAddress.getLocalHost();
                 } catch (UnknownHostException e) {
                     logger.log("Unable to retrieve localhost InetAddress.", 0);
  		  
                 }
        		} else {
        			//2 seconds for networking to initialize.
        			try {
    					Thread.sleep(2000);
    				} catch (InterruptedException e) {
    				}

                 boolean rebind = false;
                 // The name is kept because the interface object is looked up afresh on every
                 // attempt.
                 final String interfaceName = semcNetworkInterface.getName();
                 // i advances only in the finally block, after an attempt that did not bind. Each
                 // failed attempt waits 1 s, or 1.5 s if it threw, so after the initial 2 s, ten
                 // failures take about 12 to 17 s.
                 for (int i = 1; (!rebind) && (i <= 10);) {
                     try {
                         semcNetworkInterface = NetworkInterface.getByName(interfaceName);
                         //check first if the interface available
                         if (semcNetworkInterface != null) {
                             logger.log("Checking SEMC interface for valid IP: "
                                     + semcNetworkInterface.getName(), 0);
                             InetAddress inetAddress = null;
                             // Takes the first IPv4 address listed; if there is none, inetAddress
                             // stays null and the socket binds to the wildcard address.
                             Enumeration<InetAddress> inetAddressEnumeration = semcNetworkInterface.getInetAddresses();
                             Inet4Address inet4Address;
                             List<InetAddress> inetAddressList = Collections.list(inetAddressEnumeration);
                             for (Iterator<InetAddress> inetAddressIterator = inetAddressList.iterator()
                                     ; inetAddressIterator.hasNext();) {
                                 InetAddress inetAddressIndexed = inetAddressIterator
                                         .next();
                                 if (inetAddressIndexed instanceof Inet4Address) {
                                     inet4Address = (Inet4Address) inetAddressIndexed;
                                     inetAddress = inet4Address;
                                     logger.log("Found " + inetAddress + ".", 0);
                                     break; //getting first found and break
                                 }
                             }
                             datagramSocket = new DatagramSocket(DHCPConstants.BOOTP_REQUEST_PORT, inetAddress);
                             datagramSocket.setBroadcast(true);
                             datagramSocket.setReuseAddress(true);
                             // Replies then name the interface address as server identifier.
                             dhcpServerIdentifier = inetAddress;
                             logger.log("Succesfully bound DHCP server socket on port " + DHCPConstants.BOOTP_REQUEST_PORT
                                     + " at attempt:" + i + " dhcpServerIdentifier=" + dhcpServerIdentifier, 0);
                             rebind = true;
                         } else {
                             logger.log("No local SEMC interface available. No. of retries:" + i, 0);
                         }
                     } catch (Exception ex) {
                         // A failed lookup or bind is caught here so the loop can try again.
                         logger.log("Trying to bind DHCP server socket. Waiting on interface: "
                                 + interfaceName + " No.of retries=" + i, 0);
                         try {
                             Thread.sleep(500);
                         } catch (final InterruptedException e) {
                         }
                     } finally {
                         if (!rebind) {
                             //more time for networking
                             i++;
                             try {
                                 Thread.sleep(1000);
                             } catch (InterruptedException e) {
                             }
                         }
                     }
                 } if (datagramSocket == null) {
                	 // A null socket here means no attempt created one; the caller sees this as a
                	 // SocketException.
                	 throw new SocketException("Failed to create DHCP socket!");
                 }
        		}
             } catch (SocketException e) {
                 // In rebind mode the attempts catch their own exceptions, so this path comes from
                 // the plain port-67 bind or from all rebind attempts failing.
                 logger.log("Failed to open UDP port " + DHCPConstants.BOOTP_REQUEST_PORT + ". " +
                         "Is there another DHCP server running? " + e, 3);
                 listenForDHCP = false;
                 throw e;
             }
        }
    }

    /**
     * <p>
     * Return the local IP address.
     * </p>
     *
     * @return the local IP address
     */
    public InetAddress getLocalAddress() {
        // Null until an ACK assigns a non-device address, and null again after deactivation.
        return localAddress;
    }

    /**
     * <p>
     * Return the IP address of the connected device.
     * </p>
     *
     * @return the IP address of the connected device
     */
    public InetAddress getDeviceAddress() {
        // Null until an ACK hands out the configured device address, and null again after
        // deactivation.
        return deviceAddress;
    }

    @Override
    public void interfaceActivated(LocalNetworkInterface iface) {
        // Records the interface for rebind-mode binding and lets run serve packets; in rebind mode
        // it also starts the server, which then binds to that interface.
        logger.log("Interface activated: " + iface.getDisplayName(), 0);
        semcInterfaceAvailable = true;
        semcNetworkInterface = iface.getNetworkInterface();

        if (Boolean.valueOf(Util.getConfigSetting("ipprovider.rebindOnConnect", "false"))) {
            logger.log("Interface activated. Starting IpProvider...", 0);
            startIpProvider();
        }
    }

    @Override
    public void interfaceDeactivated(LocalNetworkInterface iface) {
        logger.log("Interface disconnected: " + iface.getDisplayName(), 0);

        // The disconnect notice depends on deviceAddress, so it is sent before that field is
        // cleared, and only if a device address had been acknowledged.
        localAddress = null;

        if (semcSdkConfigurationService != null && deviceAddress != null) {
        	semcSdkConfigurationService.notifyDiscovery(
            		"Sony Ericsson device disconnected!",
            		"A Sony Ericsson device was disconnected.",
            		NotificationType.deviceUnavailable);
        }

        deviceAddress = null;

        semcInterfaceAvailable = false;
        semcNetworkInterface = null;

        // Only rebind mode stops the server; in plain mode it keeps listening but drops packets
        // while no interface is available.
        if (Boolean.valueOf(Util.getConfigSetting("ipprovider.rebindOnConnect", "false"))) {
            stopIpProvider();
        }
    }

    /**
     * Checks and notifies connected device and local addresses are set.
     */
    private void checkLocalAndDeviceAddress() {
    	// Called after every ACK, so the availability notice is sent again whenever either address
    	// is re-acknowledged while the other is set.
    	if (localAddress != null && deviceAddress != null && semcSdkConfigurationService != null) {
        	semcSdkConfigurationService.notifyDiscovery(
        			"Sony Ericsson device available!",
        			"A Sony Ericsson device has been discovered by the SEMC SDK Service. " +
        			"You should now be able to connect using the Connection Proxy.",
        			NotificationType.deviceAvailable);
    	}
	}	
}
