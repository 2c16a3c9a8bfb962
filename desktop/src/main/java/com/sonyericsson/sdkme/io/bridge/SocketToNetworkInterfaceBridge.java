package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.io.tcpip.LocalBearerSocket;
import com.sonyericsson.sdkme.io.tcpip.NetBIOSService;
import com.sonyericsson.sdkme.io.tcpip.TcpipResourceFactory;
import com.sonyericsson.sdkme.proxy.NetworkInterfaceList;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The SocketToNetworkInterfaceBridge binds a socket to a Device by opening a 
 * socket connection to device.
 * 
 * 
 */
public class SocketToNetworkInterfaceBridge extends SocketToPhoneBridge {

	/**
	 * Null until setupBridge runs. cleanUp disconnects it only when it is set.
	 */
	LocalBearerSocket localBSoc = null;

	/**
	 * socket should be open and connected.
	 * 
	 * @param s
	 * @param bufferSize
	 * @param manager
	 * @throws BridgeException
	 */
	public SocketToNetworkInterfaceBridge(Socket s, int bufferSize, BridgeManager manager)
			throws BridgeException {
		// The superclass opens only the tool-side streams; the device side is connected later by
		// setupBridge.
		super(s, bufferSize, manager);
		log("Create SocketToNetworkInterfaceBridge.", 2);
		log("initializing bridge", 0);
		log("bridge succesfully opened", 0);
	}

	/**
	 * Resolves the device address, opens a socket to it and creates both lanes. If no socket or no
	 * streams can be obtained, it reports error "7", calls cleanUp and throws BridgeException.
	 */
	public void setupBridge() throws BridgeException {

		// Obtained first, so cleanUp can disconnect it whichever later step fails.
		localBSoc = TcpipResourceFactory.getLocalBearerSocket();
		Socket soc = null; // socket to phone

		InterfaceAddress interfaceAddress = null;

		int phonePort = manager.getToPort();
		SerialParameters serPar = manager.getProxy().getSerialParameters();

    String interfaceName = serPar.getInterfaceName();

		InetAddress phoneIPAddress = null;

		// Get InterfaceAddress
    interfaceAddress = NetworkInterfaceList.getInterfaceAddress(interfaceName);

    // A missing interface address is only logged. Setup continues and passes null on to
    // openSocketToPhone.
    if (interfaceAddress == null) {
			log(
			    "Failed to establish a connection between Connection Proxy and "
			        + "device through TCP IP. Couldn't get interface address for "
			        + interfaceName + ".", 3);
		}

		// Get IP Address
		// If the device is connected through moses interface, get device
		// address from it
    if (NetworkInterfaceList.isMosesInterface(interfaceName)) {

			// With a moses interface, the device is listening on a local
			// socket on the designated port, so the local host address
			// is used.
			try {
				phoneIPAddress = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
    		log("Couldn't get localhost for device IP address =" + phoneIPAddress,
			        3);
				log(e.toString(), 3);
			}
		} else { // Not connected with moses interface
			// Address order: an explicit device address first, then the device name through
			// NetBIOS. If neither is set, phoneIPAddress stays null, no socket is opened and the
			// bridge fails below.
			String ipStr = serPar.getDeviceAddress();
      if (ipStr == null) {
        String devName = serPar.getDeviceName();

        if (devName == null) {
          log(
              "Failed to establish a connection between Connection Proxy and device through TCP IP",
              0);
        } else {
          phoneIPAddress = NetBIOSService.getPhoneAdress(devName);
        }
			} else { // Device address was specified, use it.
			  try {
			    // Accepts either a literal IP address or a host name.
			    phoneIPAddress = InetAddress.getByName(ipStr);
			  } catch (UnknownHostException e) {
			    log("Failed to establish a connection between Connection Proxy and device through TCP IP("
			            + ipStr + "). UnknownHostException=" + e, 0);
					e.printStackTrace();
				}
			}
		}

		log("creating Socket to device (ipaddress=" + phoneIPAddress + ") on port "
		    + phonePort, 0);

		// Open connection to the device if an IP address was found.
		if (phoneIPAddress != null) {
      soc = localBSoc.openSocketToPhone(interfaceAddress, phoneIPAddress, phonePort);
		}

		// If opening a socket failed, shut down the bridge
    if (soc == null) {
			// The error goes to the tool before cleanUp runs.
			manager.sendErrorMessage(osToTool, "7", "IOException creating Socket");
      cleanUp();
      log("Failed to create socket, while trying to open socket to device", 2);
      throw new BridgeException();
		}

		try {
      log("creating data streams to/from device", 2);
			osToPhone = soc.getOutputStream();
			isFromPhone = soc.getInputStream();
		} catch (IOException ioe) {
    	log("couldn't open streams from device SerialSocket", 3);
			log(ioe.toString(), 3);
			manager.sendErrorMessage(osToTool, "7", "IOException opening streams on Socket");
			cleanUp();
      log("Failed to get streams to/from device. IOException=" + ioe, 2);
			throw new BridgeException();
		}

    log("creating lanes", 0);
		// Tool->device traffic counts as sent; device->tool traffic counts as received.
		LaneTracker sentTracker = new LaneTracker() {
			@Override
			public void registerTraffic(int bytes) {
				SocketToNetworkInterfaceBridge.this.incrementBytesSent(bytes);
				SocketToNetworkInterfaceBridge.this.eventSending();
			}
		};

		LaneTracker receivedTracker = new LaneTracker() {
			@Override
			public void registerTraffic(int bytes) {
				SocketToNetworkInterfaceBridge.this.incrementBytesReceived(bytes);
				SocketToNetworkInterfaceBridge.this.eventReceiving();
			}
		};

    // The lanes are created only after both device streams exist.
    laneFromToolToPhone = new BridgeLane(isFromTool, osToPhone, "tool->device", bufferSize,
                                         sentTracker);
    log("lane from tool done", 0);
    laneFromPhoneToTool = new BridgeLane(isFromPhone, osToTool, "device->tool", bufferSize,
                                         receivedTracker);
    log("lane to tool done", 0);
		log("bridge succesfully opened", 0);
	}

	@Override
	public void cleanUp() {
		// cleanedUp is set only at the end, so a repeated call returns here without closing
		// anything twice.
		if (cleanedUp) {
			log("already cleaned up", 0);
			return;
		}

		log("SocketToNetworkInterfaceBridge closing", 2);

		// Superclass cleanup runs first, then the device socket is disconnected.
		super.cleanUp();

		if (localBSoc != null) {
			log("closing device socket", 2);
			localBSoc.disconnect();
		}

		log("Socket to network interface bridge closed, sent " + bytesSent + " bytes, received "
		    + bytesReceived + " bytes", 2);

		cleanedUp = true;
	}
}
