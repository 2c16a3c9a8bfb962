/*
 * Runs a minimal DHCP server on UDP port 67 that hands fixed addresses to the host-side and
 * device-side interfaces of a SEMC link. Interface events arrive through interfaceActivated and
 * interfaceDeactivated; they set or clear the found-interface flag and, when
 * ipprovider.rebindOnConnect is true, start or stop the provider. startIpProvider binds the
 * socket, either to all addresses or to the interface's first IPv4 address, and then starts a
 * worker thread that runs run(). run answers DISCOVER with an offer and REQUEST with an ack,
 * picking the address from the hardware address suffix. Each ack records the local or device
 * address, and the config service is notified once both are known. The volatile running flag and
 * the socket are shared between the worker thread and callers of the start and stop methods.
 */
package com.sonyericsson.sdk.dhcp;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPOption;
import org.dhcp4java.DHCPPacket;
import org.dhcp4java.DHCPResponseFactory;

public class SimpleDhcpServer implements
		NetworkInterfaceMonitorListener, Runnable {

	/**
	 * Written by the start and stop methods from other threads and read by the receive loop in
	 * run; the loop ends once this is false.
	 */
	private volatile boolean running;

	/**
	 * Worker thread executing run; it is joined when stopping and before a new one is started.
	 */
	private Thread thread;

	/**
	 * Address acked to the interface whose hardware address ends in "00"; it is also the bind
	 * address when the socket is rebound, and it is cleared on deactivation.
	 */
	private InetAddress localAddress;

	/**
	 * Address acked to the interface whose assigned address equals ipprovider.deviceAddress.
	 */
	private InetAddress deviceAddress;

	/**
	 * Bound to port 67. It is replaced during a rebind, and closing it from stopIpProvider is what
	 * unblocks the pending receive in run.
	 */
	private DatagramSocket socket;

	private Logger logger;

	/**
	 * Set by interfaceActivated and cleared by interfaceDeactivated; while false, run drops every
	 * packet.
	 */
	private boolean semcInterfaceFound;

	/**
	 * Read once at construction; when false, startIpProvider returns without binding anything.
	 */
	private boolean enabled;

	private NetworkInterface networkInterface;

	/**
	 * Sent as the server identifier option in offers and acks; set at start to the local host or
	 * the interface address, and to localAddress after the local interface is acked.
	 */
	private InetAddress dhcpServerIdentifier;

	/**
	 * Left null when the constructor receives null; every notification path checks it first.
	 */
	private SemcSdkConfigurationService configService;

	public static void main(String[] args) {
		SimpleDhcpServer serv = new SimpleDhcpServer(null);
	}

	/**
	 * Only reads configuration; nothing is bound or started until startIpProvider is called.
	 */
	SimpleDhcpServer(SemcSdkConfigurationService configService) {
		if (configService != null) {
			this.configService = configService;
		}
		String osString = System.getProperty("os.name", "Windows XP")
				.toLowerCase();
		boolean windows = osString.contains("vista");

		// Boolean.valueOf yields true only for "true" in any letter case, so any other configured
		// value disables the provider.
		enabled = Boolean.valueOf(Util.getConfigValue("ipprovider.enable",
				"true"));
		logger = Logger.getLogger();
		running = false;

	}

	private InetAddress resolveAddressForMac(String mac) {
		try {
			if (mac.endsWith("01")) {
				return InetAddress.getByName(Util.getConfigValue(
						"ipprovider.deviceAddress", "192.168.8.2"));
			} else if (mac.endsWith("00")) {
				return InetAddress.getByName(Util.getConfigValue(
						"ipprovider.localAddress", "192.168.8.1"));
			} else {
				throw new RuntimeException(
						"Unknown MAC address for SEMC interface: " + mac);
			}
		} catch (UnknownHostException ex) {
			throw new RuntimeException(
					"Invalid IP address configured for local or device interface.",
					ex);
		}
	}

	@Override
	public void run() {

		logger.log("Starting IP Provider Thread for SEMC Devices.", 0);

		byte[] buffer = new byte[1500];
		DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);

		while (running) {
			try {
				// Blocks until a packet arrives; a socket closed by stopIpProvider makes this
				// throw, and the catch below handles it.
				socket.receive(datagram);

				DHCPPacket request = DHCPPacket.getPacket(datagram);
				if (!(request.getAddress() instanceof Inet4Address)) {
					logger.log("Ignoring IPv6 DHCP packet (not supported): "
							+ request.getAddress(), 2);
					continue;
				}

				logger.log(
						"Received( on:" + socket.getLocalAddress()
								+ ") an IPv4 DHCP packet from "
								+ request.getChaddrAsHex() + " : "
								+ request.getAddress(), 0);

				// ignores packets until a SEMC interface has been found
				if (!semcInterfaceFound) {
					logger.log(
							"Ignoring received packet("
									+ request.getChaddrAsHex()
									+ "), as no SEMC interfaces has been found.",
							2);
					continue;
				}

				// checks for SEMC interface and logs it
				if (!NetworkInterfaceMonitor.isSemcInterface(request.getChaddr())) {
					logger.log("Ignoring received packet("
							+ request.getChaddrAsHex()
							+ "), as it's not SEMC interface.", 2);
					continue;
				}

				// handles discovery when the device interface hasn't yet been
				// configured.
				String chaddrAsHex = "";
				// Device-side requests (suffix "01") are dropped while isLocalAddressConfigured
				// returns false; because of short-circuiting, chaddrAsHex is only assigned when
				// that check returns false.
				if (!SimpleDhcpServer
						.isLocalAddressConfigured()
						&& (chaddrAsHex = request.getChaddrAsHex())
								.endsWith("01")) {
					logger.log("Ignoring received packet("
							+ request.getChaddrAsHex()
							+ "), as it's a device interface"
							+ " and local interface hasn't been configured yet.",
							2);
					continue;
				}
				// Resolved once before the switch, so an offer and the later ack for the same
				// client carry the same fixed address.
				InetAddress ipAddress = resolveAddressForMac(request
						.getChaddrAsHex());
				switch (request.getDHCPMessageType()) {
				case DHCPConstants.DHCPDISCOVER:
					logger.log(
							"Received DHCPDISCOVER from "
									+ request.getChaddrAsHex(), 0);
					// The options are message type, a /24 mask, the local host as router, a lease
					// of Integer.MAX_VALUE (2147483647) seconds and the current server identifier.
					DHCPOption[] options = new DHCPOption[5];
					options[0] = new DHCPOption(DHCPConstants.DHO_DHCP_MESSAGE_TYPE,
							DHCPOption.byte2Bytes(DHCPConstants.DHCPOFFER));
					options[1] = DHCPOption
							.newOptionAsInetAddress(
									DHCPConstants.DHO_SUBNET_MASK, InetAddress
											.getByName("255.255.255.0"));
					options[2] = DHCPOption.newOptionAsInetAddress(
							DHCPConstants.DHO_ROUTERS, InetAddress
									.getLocalHost());
					options[3] = DHCPOption.newOptionAsInt(
							DHCPConstants.DHO_DHCP_LEASE_TIME,
							Integer.MAX_VALUE);
					options[4] = DHCPOption.newOptionAsInetAddress(
							DHCPConstants.DHO_DHCP_SERVER_IDENTIFIER,
							dhcpServerIdentifier);

					DHCPPacket offer = DHCPResponseFactory.makeDHCPOffer(
							request, ipAddress, Integer.MAX_VALUE,
							dhcpServerIdentifier, "Offered IP", options);
					logger.log("Constructed a DHCP response for "
							+ request.getChaddrAsHex() + " sent to "
							+ offer.getAddress(), 0);

					byte[] offerBytes = offer.serialize();
					// Sent to whatever address makeDHCPOffer placed in the offer, on the DHCP
					// client port 68.
					DatagramPacket reply = new DatagramPacket(offerBytes,
							offerBytes.length, offer.getAddress(), 68);
					logger.log("Received DHCPDISCOVER datagramSocket port="
							+ socket.getPort() + " lport="
							+ socket.getLocalPort() + " broadcast="
							+ socket.getBroadcast() + " isBound="
							+ socket.isBound(), 0);
					logger.log("Received DHCPDISCOVER packet socketadr="
							+ reply.getSocketAddress(), 0);
					socket.send(reply);
					logger.log(
							"Sent offer: " + offer.getYiaddr() + " to "
									+ request.getChaddrAsHex(), 0);
					break;

				case DHCPConstants.DHCPREQUEST:
					logger.log(
							"Received DHCPREQUEST from "
									+ request.getChaddrAsHex(), 0);
					DHCPOption[] options2 = new DHCPOption[5];
					options2[0] = new DHCPOption(
							DHCPConstants.DHO_DHCP_MESSAGE_TYPE,
							DHCPOption.byte2Bytes(DHCPConstants.DHCPACK));
					options2[1] = DHCPOption
							.newOptionAsInetAddress(
									DHCPConstants.DHO_SUBNET_MASK, InetAddress
											.getByName("255.255.255.0"));
					options2[2] = DHCPOption.newOptionAsInetAddress(
							DHCPConstants.DHO_ROUTERS, InetAddress
									.getLocalHost());
					options2[3] = DHCPOption.newOptionAsInt(
							DHCPConstants.DHO_DHCP_LEASE_TIME, Integer.MAX_VALUE);
					options2[4] = DHCPOption.newOptionAsInetAddress(
							DHCPConstants.DHO_DHCP_SERVER_IDENTIFIER,
							dhcpServerIdentifier);

					// The server identifier argument here is InetAddress.getLocalHost(), while the
					// option list carries dhcpServerIdentifier.
					DHCPPacket ack = DHCPResponseFactory.makeDHCPAck(request,
							ipAddress, Integer.MAX_VALUE, InetAddress
									.getLocalHost(), "Ack", options2);
					byte[] ackBytes = ack.serialize();

					DatagramPacket ackPacket = new DatagramPacket(ackBytes,
							ackBytes.length, ack.getAddress(), 68);
					socket.send(ackPacket);

					InetAddress assignedAddress = ack.getYiaddr();
					logger.log(
							"Sent ack: " + assignedAddress + " to "
									+ request.getChaddrAsHex(), 0);
					String deviceAddr = Util.getConfigValue(
							"ipprovider.deviceAddress", "192.168.8.2");
					if (deviceAddr.equals(assignedAddress.getHostAddress())) {
						logger.log(assignedAddress + " is a remote address",
								0);
						deviceAddress = assignedAddress;
						// Fires only when both addresses are known, so whichever of the two acks
						// comes second triggers the notification.
						notifyDeviceAvailable();
					} else {
						logger.log(assignedAddress + " is a local address.",
								0);
						localAddress = assignedAddress;

						boolean ALT = Boolean.valueOf(Util.getConfigValue(
								"ipprovider.rebindOnConnect", "false"));
						if (ALT) {
							logger.log("Rebind address new=" + assignedAddress,
									0);
							// The socket is reopened on the newly assigned address, which cannot
							// be bound until the OS shows it on an interface, so this polls every
							// 50 ms until getByInetAddress finds it or the server is stopped.
							socket.close();

							// waits until the assigned address is present on an interface
							boolean avail = false;
							do {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
								}
								avail = (NetworkInterface
										.getByInetAddress(assignedAddress) != null);
							} while (!avail && running);
							// This break leaves the switch; because running is false, the while
							// loop then ends.
							if (!running) {
								break;
							}
							socket = new DatagramSocket(67, this.localAddress);
							socket.setBroadcast(true);
							socket.setReuseAddress(true);

							logger.log(
									"dhcpServerIdentifier updated and socket rebound. old:"
											+ dhcpServerIdentifier + " new="
											+ assignedAddress, 0);
							logger
									.log(
											"dhcpServerIdentifier updated and socket rebound. old:"
													+ dhcpServerIdentifier
													+ " actual new="
													+ socket
															.getLocalSocketAddress(),
											0);

						}
						// The identifier is updated after notifying, so the replies that follow
						// name localAddress as the server.
						notifyDeviceAvailable();
						dhcpServerIdentifier = this.localAddress;
					}

					break;

				default:
					logger.log("Received ("
							+ request.getDHCPMessageType() + ") from ("
							+ request.getChaddrAsHex()
							+ "). Don't know what to do with it!",
							2);
					break;
				}
			} catch (Exception e) {
				logger.log("Ipprovider failed! :" + e, 2);
				if (e instanceof IOException) {
					if (!(e instanceof NoRouteToHostException)) {
						try {
							logger.log("Ipprovider failed! Stopping ipprovider...", 3);
							stopIpProvider();
						} catch (Exception ex) {
							logger.log("Ipprovider failed! Failed to stop ipprovider. :" + ex, 3);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true when the configured local address string resolves and false on
	 * UnknownHostException.
	 */
	private static boolean isLocalAddressConfigured() {
		try {
			InetAddress byName = InetAddress.getByName(Util.getConfigValue(
					"ipprovider.localAddress", "192.168.8.1"));
			if (byName != null) {
				return true;
			} else {
				return false;
			}
		} catch (UnknownHostException e) {
			return false;

		}
	}

	/**
	 * Does nothing unless the provider is running and the socket is bound.
	 */
	public void stopIpProvider() {

		if (!running || !socket.isBound()) {
			return;
		}
		logger.log("Stopping IP Provider", 0);

		// The order matters. Clearing running keeps the loop from repeating, closing the socket
		// unblocks receive, and join waits for run to return before the thread reference is
		// dropped.
		try {
			this.running = false;
			thread.interrupt();
			socket.close();
			this.socket = null;
			thread.join();
			this.thread = null;
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Does nothing if already running or disabled. running is set before binding so a concurrent
	 * call returns early, and every failure path below resets it.
	 */
	public void startIpProvider() {
		if (running || !enabled) {
			return;
		}

		logger.log("Starting IP Provider", 0);

		this.running = true;

		try {
			SimpleDhcpServer serv = this;
			// An existing bound socket is reused as is.
			if (serv.socket == null || !serv.socket.isBound()) {
				try {
					boolean useSemcAddr = Boolean.valueOf(Util.getConfigValue(
							"ipprovider.rebindOnConnect", "false"));
					int timeouts = 10;
					int i = 0;
					boolean isOk = false;

					// binds to all addresses and uses localhost as server identifier
					if (!useSemcAddr) {
						// Binds port 67 on all local addresses.
						serv.socket = new DatagramSocket(67);
						serv.socket.setBroadcast(true);
						serv.socket.setReuseAddress(true);
						try {
							serv.dhcpServerIdentifier = InetAddress
									.getLocalHost();
						} catch (UnknownHostException e) {
							logger
									.log(
											"Unable to retrieve localhost InetAddress.",
											0);
						}
					} else { // interface for dhcp available we need to try to
						// bind the socket.

						// waits for the interface to come up
						try {
							// Gives the interface 2000 ms to come up before the first bind
							// attempt.
							Thread.sleep(2000);
						} catch (InterruptedException e) {
						}

						// attempt to bind socket by iterating available ipV4
						// addresses in NetworkInterface
						while (!isOk && ++i <= timeouts) {
							try {

								// refreshes the NetworkInterface to get its
								// current addresses
								NetworkInterface refreshed = java.net.NetworkInterface
										.getByName(serv.networkInterface
												.getName());
								if (refreshed == null) {
									logger
											.log(
													"No local SEMC interface available. No. of retries:"
															+ i, 0);
									continue;
								}
								serv.networkInterface = refreshed;

								logger
										.log(
												"Checking SEMC interface for valid IP: "
														+ serv.networkInterface
																.getName(),
												0);

								Enumeration<InetAddress> inetAddresses = serv.networkInterface
										.getInetAddresses();

								ArrayList<InetAddress> arrayList = Collections
										.list(inetAddresses);

								InetAddress srv = null;
								// Takes the first IPv4 address; if there is none, srv stays null
								// and the DatagramSocket constructor binds the wildcard address.
								for (InetAddress inetAddress : arrayList) {

									if (inetAddress instanceof Inet4Address) {

										srv = inetAddress;
										logger.log("Found " + srv
												+ ".", 0);

										break;

									}
								}

								serv.socket = new DatagramSocket(67, srv);
								serv.socket.setBroadcast(true);
								serv.socket.setReuseAddress(true);
								serv.dhcpServerIdentifier = srv;
								logger
										.log(
												"Succesfully bound DHCP server socket on port 67 at attempt:"
														+ i
														+ " dhcpServerIdentifier="
														+ serv.dhcpServerIdentifier,
												0);
								isOk = true;

							} catch (Exception e) {
								isOk = false;

								logger
										.log(
												"Trying to bind DHCP server socket. Waiting on interface: "
														+ serv.networkInterface
																.getName()
														+ " No.of retries="
														+ i, 0);
								try {
									Thread.sleep(500);
								} catch (InterruptedException exception) {
								}

							} finally {

								if (!isOk) {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException exception) {
									}
								}
							}
						}
						// A null socket here means no attempt bound successfully.
						if (serv.socket == null) {
							this.running = false;
							throw new RuntimeException(
									"Failed to create DHCP socket!");
						}
					}

				} catch (SocketException e) {
					this.running = false;
					logger
							.log(
									"Failed to open UDP port 67. Is there another DHCP server running? "
											+ e, 3);
					// Rethrown to the outer catch, which wraps it in a RuntimeException.
					throw e;
				}
			}

		} catch (SocketException e) {
			this.running = false;
			logger.log("Failed to bind DHCP server socket.", 3);
			throw new RuntimeException(e);
		}

		try {
			// Waits for a previous worker still finishing its loop, so two threads never read the
			// same socket.
			if (thread != null) {
				if (thread.isAlive()) {
					thread.join();
					thread = null;
				}
			}
		} catch (InterruptedException e) {
			this.running = false;
			logger.log("Failed to join server thread.", 3);
			throw new RuntimeException(e);
		}

		// The new thread executes run(), which reads the socket and running state prepared above.
		thread = new Thread(this);
		thread.setName("SemcIpProvider Thread");
		thread.start();
		logger.log("IP Provider started.\n", 0);
	}

	/**
	 * @return the localAddress
	 */
	public InetAddress getLocalAddress() {
		return localAddress;
	}

	/**
	 * @return the deviceAddress
	 */
	public InetAddress getDeviceAddress() {
		return deviceAddress;
	}

	@Override
	public void interfaceActivated(LocalNetworkInterface iface) {
		logger.log("Interface activated: " + iface.getDisplayName(),
				0);
		// Marks the link present and stores its interface; startIpProvider uses the stored
		// interface to find the bind address.
		semcInterfaceFound = true;
		this.networkInterface = iface.getNetworkInterface();

		boolean ALT = Boolean.valueOf(Util.getConfigValue(
				"ipprovider.rebindOnConnect", "false"));
		if (ALT) {
			logger.log("Interface activated. Starting IpProvider...",
					0);
			this.startIpProvider();
		}
	}

	@Override
	public void interfaceDeactivated(LocalNetworkInterface iface) {
		logger.log("Interface disconnected: " + iface.getDisplayName(),
				0);
		// Clears both addresses; the disconnect notice is sent only if the device had been acked.
		localAddress = null;
		if (configService != null && deviceAddress != null) {
			configService.notifyDiscovery(
					"Sony Ericsson device disconnected!",
					"A Sony Ericsson device was disconnected.",
					NotificationType.deviceUnavailable);
		}
		deviceAddress = null;
		semcInterfaceFound = false;
		this.networkInterface = null;

		boolean ALT = Boolean.valueOf(Util.getConfigValue(
				"ipprovider.rebindOnConnect", "false"));
		// With rebind enabled, the provider stops on disconnect and restarts on the next
		// activation.
		if (ALT) {

			stopIpProvider();

		}
	}

	private void notifyDeviceAvailable() {
		// Requires both acked addresses and a config service; otherwise it does nothing.
		if (localAddress != null && deviceAddress != null && configService != null) {
			configService
					.notifyDiscovery(
							"Sony Ericsson device available!",
							"A Sony Ericsson device has been discovered by the SEMC SDK Service. You should now be able to connect using the Connection Proxy.",
							NotificationType.deviceAvailable);
		}
	}

}
