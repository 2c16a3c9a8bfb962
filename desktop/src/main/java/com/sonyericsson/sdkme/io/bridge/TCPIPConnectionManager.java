package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.io.tcpip.LocalInterfaceNotOkLocalLinkException;
import com.sonyericsson.sdkme.io.tcpip.ReferenceSocket;
import com.sonyericsson.sdkme.io.tcpip.RemoteDeviceNotFoundException;
import com.sonyericsson.sdkme.io.tcpip.TCPIPConnectionException;
import com.sonyericsson.sdkme.io.tcpip.TcpipResourceFactory;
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
import java.util.List;

/**
 * 
 * Class responsible for creating TCP connections between a local
 * network interface and the device.
 *
 */
public class TCPIPConnectionManager extends ConnectionManager {
	private ReferenceSocket refSocket = null;
	
	protected TCPIPConnectionManager(SerialProxy theProxy) {
		super(theProxy);
	}

	/**
	 * Connects the device.
	 * @param retryIfFailed
	 * @throws IOException
	 * @throws TCPIPConnectionException
	 * @throws LocalInterfaceNotOkLocalLinkException
	 * @throws RemoteDeviceNotFoundException
	 */
	@Override
	public void connect(boolean retryIfFailed)	throws IOException, TCPIPConnectionException, LocalInterfaceNotOkLocalLinkException, RemoteDeviceNotFoundException {
		String devIpStr = null;
		Socket soc = null;
		InetAddress deviceIPAddress = null;
		InterfaceAddress interfaceAddress = null;
		String interfaceName = "";
		log("Attempting to connect to device socket... ", 0);
		// A reference socket is taken before any address is known. The interface-name path may
		// replace it once a device IP has been found.
		refSocket = TcpipResourceFactory.getReferenceSocket(getProxy());
		if (NetworkInterfaceList.isStaticDeviceIpSet()) {
			// If statically set device ip is used
			try {
				deviceIPAddress = getStaticRemoteIpfromSettings();
				log("Using hard coded remote IP address: " + deviceIPAddress, 0);
				NetworkInterface networkInterface = null;
				if(isStaticLocalIpSet()) {
					networkInterface = findLocalInterfaceFromStaticLocalIP();
				} else {
					networkInterface = findLocalInterfaceFromRemoteIP(deviceIPAddress);
				}
				if(networkInterface == null) {
					if (isStaticLocalIpSet()) {
						log("Could not get local network interface to use from statically set ip's(sdkme.properties->proxy.device.ip & proxy.local.ip).", 3);
						log("...Aborting...", 3);
						throw new RemoteDeviceNotFoundException("Error when attempting to use statically set IP's. Couldn't find local interface.");
					} else {
						log("Could not get local network interface to use from statically set remote ip(sdkme.properties->proxy.device.ip).", 3);
						log("...Maybe a solution is to configure a statically set local ip(sdkme.properties->proxy.local.ip) also.", 3);
						log("...Aborting...", 3);
						throw new RemoteDeviceNotFoundException("Error when attempting to use statically set remote(device) IP. Couldn't find local interface.");
					}
				}
				List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
				if(interfaceAddresses != null) {
					// Takes the first IPv4 address of the interface. A null entry met before any
					// IPv4 address aborts with an exception.
					for(InterfaceAddress interfaceAddressTmp : interfaceAddresses) {
						if(interfaceAddressTmp != null) {
							// This repeats the check on the line above and is always true here.
							if (interfaceAddressTmp != null) {
								if(interfaceAddressTmp.getAddress() instanceof Inet4Address) {
									interfaceAddress = interfaceAddressTmp;
									break;
								}
							}
						} else {
							log("Connecting to TCPIP device. Failed to get interface address(=null) from Local interface: " + networkInterface, 2);
							throw new TCPIPConnectionException("Error when attempting to find interface adress(=null) from local interface: " + networkInterface.getDisplayName());
						}
					}
				} else {
					log("Connecting to TCPIP device. Failed to get interface addresses(=null) from Local interface: " + networkInterface, 2);
					throw new TCPIPConnectionException("Error when attempting to find interface adresses(=null) from local interface: " + networkInterface.getDisplayName());
				}
				interfaceName = networkInterface.getDisplayName();
				log("Local IP address: " + interfaceAddress, 0);
			} catch (Exception e) {
				log("Error when attempting to use static IP defined in sdkme.properties: " + e, 0);
				throw new RemoteDeviceNotFoundException("Error when attempting to use static IP: " + e.getMessage());
			}
		} else {		
			// Uses interface name to get local and remote ip's
			interfaceName = getProxy().getSerialParameters().getInterfaceName();
			interfaceAddress = getLocalInterface(interfaceName);
			
			// For this interface name the local host is used as the device address, and the device
			// IP lookup and retry are skipped.
			if (interfaceName.equals("Moses TCP/IP")) {
				deviceIPAddress = InetAddress.getLocalHost();
			} else {
				// Get the IP address. Retry if needed for 12 seconds
				long baseTime = System.currentTimeMillis();
				long deltaTime = 0;
				long retryTimeMax = 1000 * 12;
				// Polls the device IP without pausing for up to 12000 ms (1000 * 12). The
				// deltaTime >= 0 check stops the loop if the system clock steps backwards.
				while(devIpStr == null && deltaTime < retryTimeMax && deltaTime >= 0) {
					devIpStr = NetworkInterfaceList.getDeviceIp(interfaceName);
					deltaTime = System.currentTimeMillis() - baseTime;
				}

				if (devIpStr == null) {
					log("Warning! No device found for interface=" + interfaceName, 3);
					throw new RemoteDeviceNotFoundException("Failed to establish a connection between Connection Proxy and device through TCP IP." + " Couldn't get deviceAddress for '"
							+ interfaceName + "'.");
				} else {
					log("Found a device (ip=" + devIpStr + "). Verifying it!", 1);
					deviceIPAddress = InetAddress.getByName(devIpStr);
					if (deviceIPAddress != null) {
						getProxy().getSerialParameters().setDeviceAddress(deviceIPAddress.getHostAddress());
						log("Getting a new reference socket. deviceIPAddress=" + deviceIPAddress, 0);
						// The resolved address is stored in the serial parameters first, so the
						// proxy passed to the factory already holds it. This replaces the
						// reference socket taken at the start of connect.
						refSocket = TcpipResourceFactory.getReferenceSocket(getProxy());
						log("refSocket=" + refSocket, 0);
					} else {
						log("Failed to get an device IP address for interface=" + interfaceName, 1);
						throw new TCPIPConnectionException("Failed to establish a connection between Connection Proxy and device through TCP IP." + " Couldn't resolve deviceAddress for '"
								+ interfaceName + "'.");
					}
				}
			}
		}
		
		// With no device address, soc stays null and the failure below is raised.
		if (deviceIPAddress != null) {
			log("Connecting the reference socket(refSocket=" + refSocket + ") to the device server on interface="
					+ interfaceName + " deviceIPAddress=" + deviceIPAddress, 1);
			soc = refSocket.connect(interfaceAddress, deviceIPAddress, true);
		}

		if (soc == null) {
			// The hint about a static local IP is logged only when the device IP is static and the
			// local IP is not.
			if (NetworkInterfaceList.isStaticDeviceIpSet() && !isStaticLocalIpSet()) {
				log("Failed to connect! reference socket=" + refSocket + " deviceIPAddress:" + deviceIPAddress
						+ " interface=" + interfaceName, 3);
				log("... You can try to set the local ip statically(sdkme.properties->proxy.local.ip)", 3);
			} 
			throw new TCPIPConnectionException("Failed to establish a connection between Connection Proxy and device through TCP IP"
					+ " and reference socket '" + refSocket + "' for interface=" + interfaceName);
		} else {
			// The device is marked available only after the reference socket has connected.
			SerialProxy.getInstance().setDeviceAvailable(true);
		}

		// Persist the interface info.
		log("Saving interface info. interfaceName=(" + interfaceName + ") Interface IP adress=(" + interfaceAddress.getAddress().getHostAddress() + ").", 0);
		// The interface and device addresses are saved to the serial parameters and to the
		// settings only after a successful connect. A failed attempt leaves the earlier saved
		// values unchanged.
		getProxy().getSerialParameters().setInterfaceName(interfaceName);
		getProxy().getSerialParameters().setInterfaceAddress(interfaceAddress.getAddress().getHostAddress());
		getProxy().getSerialParameters().setDeviceAddress(deviceIPAddress.getHostAddress());
		
		Util.setSetting("setting.interface.name", interfaceName);
		Util.setSetting("setting.interface.address", interfaceAddress.getAddress().getHostAddress());
		Util.setSetting("setting.device.address", deviceIPAddress.getHostAddress());
		
		log("TCP/IP connection established between connection proxy and device. soc=" + soc, 2);
	}

	/**
	 * 
	 * @return the network interface which has an inetaddress matching the
	 * statically set 'local' address, or null if none is found
	 * @throws SocketException 
	 */
	private NetworkInterface findLocalInterfaceFromStaticLocalIP() throws SocketException {
		InetAddress staticLocalIPAddress = getStaticLocalIpfromSettings();
		log("Looking up local IP from static local IP. staticLocalIPAddress: " + staticLocalIPAddress, 0);
		// getNetworkInterfaces() can return null when the host has no network interfaces.
		Enumeration<NetworkInterface> nifsEnum = NetworkInterface.getNetworkInterfaces();
		if(nifsEnum != null) {
			for(NetworkInterface networkInterface : Collections.list(nifsEnum)) {
				// Only interfaces that are up and have an IPv4 address are considered. They are
				// matched on the textual host address.
				if(networkInterface.isUp()) {
					Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
					if(inetAddresses != null) {
						for(InetAddress inetAddress : Collections.list(inetAddresses)) {
							if (inetAddress instanceof Inet4Address) {
								if(inetAddress.getHostAddress().equals(staticLocalIPAddress.getHostAddress())) {
									log("Looking up local IP from static local IP. Returning " + networkInterface.getDisplayName(), 0);
									return networkInterface;
								} 
							}
						}
					} else {
						log("Looking up local IP from static local IP. Networkinterface(" + networkInterface.getDisplayName() + ") has no inetAddresses.", 0);
					}
				}
			}
		} else {
			log("Looking up local IP from static local IP. No local networkinterface found!", 3);
			return null;
		}
		log("Looking up local IP from static local IP. Returning null.", 0);
		return null;
	}


	/**
	 * Simple heuristics to check if the local IP address and remote IP has the same.
	 * Following the very simple rule that they should share certain parts of the ip 
	 * to be considered compatible.
	 * 
	 * If the local interface has subnet Ip-prefix 16, it's network part length is 16 and host part length 16 (of an ip number with length 32 bits).
	 * Which means that the first two bytes(IPv4) must match (and presumably also bit 17, but not here).
	 * 
	 * @param deviceIPAddress
	 * @return the first network interface whose ip address the heuristics infer to be compatible with deviceIPAddress, or null.
	 * @throws SocketException
	 */
	private  NetworkInterface findLocalInterfaceFromRemoteIP(InetAddress deviceIPAddress) throws SocketException {

		log("Looking up local IP from remote IP " + deviceIPAddress, 0);
		
		Enumeration<NetworkInterface> interfacesEnum = NetworkInterface.getNetworkInterfaces();
		NetworkInterface returnNetworkInterface = null;
		
		if(interfacesEnum == null) {
			log("Looking up local IP from remote IP. No networkinterface found!", 0);
			return null;
		} else {
			// The first up interface in enumeration order with a matching IPv4 address wins, even
			// if a later one matches more bytes.
			for(NetworkInterface networkInterface : Collections.list(interfacesEnum)) {
				if(networkInterface.isUp()) {
					for(InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
						
						short prefixLength = interfaceAddress.getNetworkPrefixLength();
						InetAddress inetAddress = interfaceAddress.getAddress();
						if (inetAddress instanceof Inet4Address) {
							// Only IPv4 addresses are considered.
							if(prefixLength == 16) {
								log("Comparing first two parts(16) of " + inetAddress + " interface:" + networkInterface.getDisplayName(), 0);
								if(comparePartsOfInetAddress(inetAddress, deviceIPAddress, 2)) {
									// 16 bits ip-prefix means we need at least first two bytes to be equal. Works for ipv4.
									returnNetworkInterface = networkInterface;
									log("Found a good interface address: " + interfaceAddress + " interface:" + returnNetworkInterface.getDisplayName(), 0);
									return returnNetworkInterface;
								} 
							} else if(prefixLength == 24) {
								log("Comparing first three parts(24) of " + inetAddress + " interface:" + networkInterface.getDisplayName(), 0);
								if(comparePartsOfInetAddress(inetAddress, deviceIPAddress, 3)) {
									// 24 bits ip-prefix means we need at least first three bytes to be equal. Works for ipv4.
									returnNetworkInterface = networkInterface;
									log("Found a good interface address: " + interfaceAddress + " interface:" + returnNetworkInterface.getDisplayName(), 0);
									return returnNetworkInterface;
								} 
							} else if(prefixLength == 64) {
								log("Comparing first part(64) of " + inetAddress + " interface:" + networkInterface.getDisplayName(), 0);
								if(comparePartsOfInetAddress(inetAddress, deviceIPAddress, 1)) {
									// Only the first byte needs to be equal.
									returnNetworkInterface = networkInterface;
									log("Found a good interface address: " + interfaceAddress + " interface:" + returnNetworkInterface.getDisplayName(), 0);
									return returnNetworkInterface;
								} 
							} else if(prefixLength == 128) {
								if(inetAddress.getHostAddress().startsWith("169.254.")) {
									//	Link local
									log("Comparing first two parts(128'169.254.x.x') of " + inetAddress + " interface:" + networkInterface.getDisplayName(), 0);
									if(comparePartsOfInetAddress(inetAddress, deviceIPAddress, 2)) {
										// The first two bytes need to be equal.
										returnNetworkInterface = networkInterface;
										log("Found a good interface address: " + interfaceAddress + " interface:" + returnNetworkInterface.getDisplayName(), 0);
										return returnNetworkInterface;
									} 
								} else {
									log("Comparing first three parts(128) of " + inetAddress + " interface:" + networkInterface.getDisplayName(), 0);
									if(comparePartsOfInetAddress(inetAddress, deviceIPAddress, 3)) {
										// The first three bytes need to be equal.
										returnNetworkInterface = networkInterface;
										log("Found a good interface address: " + interfaceAddress + " interface:" + returnNetworkInterface.getDisplayName(), 0);
										return returnNetworkInterface;
									} 
								}
							} else {
								log("Failed to compare ip's. Network prefix unexpected:" + prefixLength + " InterfaceAddress:" + interfaceAddress + " interface:" + networkInterface.getDisplayName(), 3);
							}
						} 
					}
				}
			}	
		}
		
		return null;
	}


	/**
	 * Compares the inetAddress with deviceIPAddress.
	 * only parts number of of bytes are compared.
	 * @param inetAddress
	 * @param deviceIPAddress
	 * @param parts
	 * @return true if the compared bytes are equal
	 */
	private boolean comparePartsOfInetAddress(InetAddress inetAddress, InetAddress deviceIPAddress, int parts) {
		boolean returnVal = true;
		byte[] localAddrParts = inetAddress.getAddress();
		byte[] deviceAddrParts = deviceIPAddress.getAddress();
		for(int i = 0; i < parts; i++) {
			returnVal &= localAddrParts[i] == deviceAddrParts[i];
		}
		return returnVal;
	}

	/**
	 * @return The IP address of the remote device as defined in sdkme.properties
	 */
	private InetAddress getStaticRemoteIpfromSettings() {
		String ip = Util.getConfigSetting("proxy.device.ip");
		try {
			// A name that cannot be resolved is logged and gives null, not an exception.
			return InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			log("Could not look up static IP: " + ip + ", " + e, 3);
		}
		return null;
	}
	
	/**
	 * @return The IP address of the local device as defined in sdkme.properties
	 */
	private InetAddress getStaticLocalIpfromSettings() {
		String ip = Util.getConfigSetting("proxy.local.ip");
		try {
			// A name that cannot be resolved is logged and gives null, not an exception.
			return InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			log("Could not look up static IP: " + ip + ", " + e, 3);
		}
		return null;
	}
	
	/**
	 * 
	 * @return true if a fixed local ip is set in the configuration file
	 */
	private boolean isStaticLocalIpSet() {
		// Any non-null value counts as set, even one that later fails to resolve.
		String ip = Util.getConfigSetting("proxy.local.ip");
		if(ip == null)
			return false;
		else {
			log("Static local IP enabled in configuration file.", 0);
			return true;
		}
	}

	private InterfaceAddress getLocalInterface(String interfaceName) throws TCPIPConnectionException, LocalInterfaceNotOkLocalLinkException {
		log("Getting local interface(for tcp connection) interfaceName: " + interfaceName, 1);
		InterfaceAddress interfaceAddress = NetworkInterfaceList.getInterfaceAddress(interfaceName);
		// Throws instead of returning when the interface address is missing or rejected as
		// link-local.
		checkLocalInterfaceOk(interfaceName, interfaceAddress, getProxy().isIpProviderRunning());	
		return interfaceAddress;
	}

	/**
	 * Returns true if everything seems ok.
	 * @param interfaceName
	 * @param interfaceAddress
	 * @param ipProviderRunning
	 * @return true if the interface is verified ok
	 * @throws TCPIPConnectionException
	 * @throws LocalInterfaceNotOkLocalLinkException
	 */
	private boolean checkLocalInterfaceOk(String interfaceName, InterfaceAddress interfaceAddress, boolean ipProviderRunning) throws TCPIPConnectionException, LocalInterfaceNotOkLocalLinkException {
		if (interfaceAddress == null) {
			log("Connecting through TCPIP...Failed to get an interface address for interface:" + interfaceName, 0);
			throw new TCPIPConnectionException("Failed to establish a connection between Connection Proxy and device through TCP IP." + " Couldn't get interface address for "
					+ interfaceName + ".");
		} else if (ipProviderRunning && NetworkInterfaceList.isUSBInterfaceTCPIPCompatible(interfaceName)) {
			String ip = interfaceAddress.getAddress().getHostAddress();
			if (ip.startsWith("169.254.")) {
				log("checkLocalInterfaceOk: The interfaces ip("+ ip + ") is local link! " + " interface=" + interfaceAddress, 3);
				throw new LocalInterfaceNotOkLocalLinkException(interfaceName, interfaceAddress,
					"Failed to establish a connection between Connection Proxy and device through TCP IP." + " Verification failed for local address '"
							+ interfaceName + "'.");
			}
		}
		// The method either returns true or throws.
		return true;
	}
	
	
	@Override
	public void disconnect() {
		log("TCPIPConnectionManager disconnecting...Closing all bridges ...", 0);
		// The bridges are closed before the reference socket. The socket field is then cleared so
		// a second disconnect skips it.
		super.disconnect();
		if(refSocket != null) {
			log("TCPIPConnectionManager disconnecting...Close reference socket ...", 0);
			refSocket.disconnect();
			refSocket = null;
		}
	}
	
	/**
	 * @return singleton instance of TCPIPConnectionManager
	 */
	public static ConnectionManager getInstance(SerialProxy theProxy) {
		// Once conMan is set, it is returned unchanged and theProxy is ignored.
		if(conMan == null) {
			// The constructor registers the instance in conMan
			new TCPIPConnectionManager(theProxy);
		}
		return conMan;
	}

	@Override
	public int setupPortMapping() throws IOException {
		log("Connection Proxy: Enumerating Config Properties", 0);
		Enumeration<?> en = getConfigProperties().propertyNames();
		int managersBefore = getBridgeManagers().size();
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
			log("checking prop: " + name, 2);

			// Only properties starting with port.tcpipmap.tcpip. or port.tcpipmap.kdwp. open a
			// mapping.
			if (name.startsWith("port.tcpipmap.tcpip.") || name.startsWith("port.tcpipmap.kdwp.")) {
				openTcpipPortMapping(name);
			}
		}
		// Each mapping whose ports parse registers one bridge manager.
		return getBridgeManagers().size() - managersBefore;
	}
	
	/**
	 * Opens the mapping, according to common naming conventions
	 * @param name
	 * @throws IOException
	 */
	private void openTcpipPortMapping(String name) throws IOException {
		log("Open socket for incoming property. port map match: " + name, 1);

		int fromPort = DeviceCommUtils.parseFromPort(name);
		int toPort = DeviceCommUtils.parseToPort(name);

		// A -1 for either port skips this mapping without raising an error.
		if (fromPort != -1 && toPort != -1) {
			log("Connection Proxy: Creating TCP/IP Bridge from = " + fromPort + " to = " + toPort, 3);
			SocketToNetworkInterfaceBridgeManager localToNetBM = new SocketToNetworkInterfaceBridgeManager(fromPort, toPort, getProxy());
			localToNetBM.init();
			// The bridge manager is registered only after init() returns, so a failing init leaves
			// nothing registered.
			getBridgeManagers().add(localToNetBM);
		}
	}

	/**
	 * Priorities from 0 to 3 are used in this class, with 3 for warnings and aborts.
	 */
	private void log(final String message, final int priority) {
		getProxy().log(message, priority);
	}
}
