/*
 * Accepts local TCP connections and bridges each one to a device reached over a named network
 * interface. startListening starts a thread that runs run, which accepts sockets and hands each
 * one to openBridge2. That method waits until no other bridge holds the client's port, then builds
 * a SocketToInterfaceBridge and picks the device address. It connects a device socket through a
 * DeviceConnector and starts two BridgeLane threads that copy data each way. A bridge that opens
 * successfully is recorded in the inherited bridges map, and its port is recorded in portLocks.
 */
package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.io.tcpip.AddressResolver;
import com.sonyericsson.sdkme.io.tcpip.DeviceConnector;
import com.sonyericsson.sdkme.proxy.NetworkInterfaceList;
import com.sonyericsson.sdkme.proxy.ProxyException;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Socket to NetworkInterface KV protocol.
 * manages an individual bridge
 *
 */
public final class SocketToInterfaceBridgeManager
extends SocketToSerialBridgeManager {
	
	/**
	 * Constructor.
	 * @param localPort local port to listen on
	 * @param tcpport remote port to map to
	 * @param proxy proxy that created this
	 * @throws IOException if we can't create a serial socket
	 */
	public SocketToInterfaceBridgeManager(final int localPort, final int tcpport, final SerialProxy proxy) 
						throws IOException {
		// This constructor only forwards its arguments; open builds the log prefix and calls
		// startListening.
		super (localPort, tcpport, proxy);
	} 
	
	/**
	 * open a bridge to the device around this socket.
	 * @param socket socket to create a bridge around
	 */
	private void openBridge2(final Socket socket) {
		log("Open bridge...  around " + socket, 2);	    
	    SocketToInterfaceBridge bridge = null;
	    
	    // The key is the remote (client-side) port of the accepted socket, so connections arriving
	    // from the same client port are opened one after another.
	    Integer sock = new Integer(socket.getPort());
		// Everything from here to the end of the method, including the wait below, runs while
		// holding portLocks, so only one bridge is opened at a time.
		synchronized (portLocks) {
		    Object o;
		    if ((o = portLocks.get(sock)) != null) {
		    	// Polls once a second until no lock object is stored for this port; interrupts are
		    	// swallowed, so the loop ends only when the entry is gone.
		    	while (o != null) {
		    		synchronized (o) {
		    			try {
		    				log("Open bridge... locking, port busy " + sock, 3);
				    		o.wait(1000);
		    			} catch (InterruptedException e) {
		    			}
		    		}
		    		o = portLocks.get(sock);
		    	}
		    	log("Open bridge... port is unlocked, grabbing port " + sock, 3);
		    }
			try {
			    log("Open bridge..." + "Opening bridge for socket (" + socket + ").", 2);
		        bridge = new SocketToInterfaceBridge(socket, this.bufferSize, this);
			    log("Open bridge..." + "Setting up bridge for socket (" + socket + ").", 0);

			    // connect the bridge to the device
			    bridge.byteCounter = new DeviceConnector();
			    Socket deviceSocket = null;
			    int devicePort = bridge.host.getRemotePort();
			    SerialParameters params = bridge.host.getProxy().getSerialParameters();
			    String ifaceName = params.getInterfaceName();
			    InetAddress deviceAddress = null;
			    InterfaceAddress ifaceAddress = NetworkInterfaceList.getInterfaceAddress(ifaceName);
			    // A missing interface address is only logged; the connect below still runs and is
			    // passed null for it.
			    if (ifaceAddress == null) {
			        bridge.log("Failed to establish a connection between Connection Proxy and device through TCP IP. Couldn't get interface address for "
			                + ifaceName + ".", 3);
			    }
			    // The device address is localhost for an interface that isMosesInterface accepts;
			    // otherwise it is the configured IP address, otherwise the device id passed to
			    // AddressResolver. Any failure leaves deviceAddress null.
			    if (NetworkInterfaceList.isMosesInterface(ifaceName)) {
			        try {
			            deviceAddress = InetAddress.getLocalHost();
			        } catch (UnknownHostException e) {
			            bridge.log("Couldn't get localhost for device IP address =" + deviceAddress, 3);
			            bridge.log(e.toString(), 3);
			        }
			    } else {
			        String ipAddress = params.getIpAddress();
			        if (ipAddress == null) {
			            String deviceId = params.getDeviceId();
			            if (deviceId == null) {
			                bridge.log("Failed to establish a connection between Connection Proxy and device through TCP IP", 0);
			            } else {
			                deviceAddress = AddressResolver.resolve(deviceId);
			            }
			        } else {
			            try {
			                deviceAddress = InetAddress.getByName(ipAddress);
			            } catch (UnknownHostException e) {
			                bridge.log("Failed to establish a connection between Connection Proxy and device through TCP IP("
			                        + ipAddress + "). UnknownHostException=" + e, 0);
			                e.printStackTrace();
			            }
			        }
			    }
			    bridge.log("creating Socket to device (ipaddress=" + deviceAddress + ") on port " + devicePort, 0);
			    // With no address, no connection is attempted, so deviceSocket stays null and the
			    // failure branch below runs.
			    if (deviceAddress != null) {
			        deviceSocket = bridge.byteCounter.connect(ifaceAddress, deviceAddress, devicePort);
			    }
			    // Error code "7" is written to the tool stream before the streams close; the catch
			    // at the end of this try closes the accepted socket and returns without
			    // registering the bridge or a port lock.
			    if (deviceSocket == null) {
			        bridge.host.sendErrorMessage(bridge.toolOutput, "7", "IOException creating Socket");
			        bridge.closeStreams();
			        bridge.log("Failed to create socket, while trying to open socket to device", 2);
			        throw new BridgeException();
			    }
			    try {
			        bridge.log("creating data streams to/from device", 2);
			        bridge.deviceOutput = deviceSocket.getOutputStream();
			        bridge.deviceInput = deviceSocket.getInputStream();
			    } catch (IOException e) {
			        bridge.log("couldn't open streams from device SerialSocket", 3);
			        bridge.log(e.toString(), 3);
			        bridge.host.sendErrorMessage(bridge.toolOutput, "7", "IOException opening streams on Socket");
			        bridge.closeStreams();
			        bridge.log("Failed to get streams to/from device. IOException=" + e, 2);
			        throw new BridgeException();
			    }
			    bridge.log("creating lanes", 0);
			    // Each BridgeLane starts its own daemon thread in its constructor, so each
			    // direction begins copying as soon as it is built; the counters are given the byte
			    // count of every write.
			    ToolToDeviceCounter sentCounter = new ToolToDeviceCounter(bridge);
			    DeviceToToolCounter receivedCounter = new DeviceToToolCounter(bridge);
			    bridge.toolToDeviceLane = new BridgeLane(bridge, bridge.toolInput, bridge.deviceOutput,
			            "tool->device", bridge.bufferSize, sentCounter);
			    bridge.log("lane from tool done", 0);
			    bridge.deviceToToolLane = new BridgeLane(bridge, bridge.deviceInput, bridge.toolOutput,
			            "device->tool", bridge.bufferSize, receivedCounter);
			    bridge.log("lane to tool done", 0);
			    bridge.log("bridge succesfully opened", 0);
			    log("Open bridge...Bridge (" + bridge + ") created for socket (" + socket + ").", 2);
            } catch (BridgeException e) {
                try {
                    log("Open bridge... Closing socket(" + socket + ").", -1);
                    socket.close();
                } catch (IOException ie) {
                    log("Error closing socket on unconstructed bridge", 1);
                    log(ie.toString(), 1);
                }
                // closing socket
                return;
            }
		    // Reached only on success: the bridge maps to its tool socket, and a new lock object
		    // for the port makes later connections from that port wait in the loop above.
		    bridges.put(bridge, socket);
		    portLocks.put(sock, new Object()); //lock this until the bridge is gone
		}
	}
	
	/**
	 * open, send a listening message.
	 */
	@Override
	public void open() {
		// Built before startListening, which appends it to the listener thread's name.
		logPrefix = "[Local host:" + port + "->TCPIP:" + sstcpPort + "]  ";
		
		log("server socket opened on port " 
				+ getServerSocket().getLocalPort(), 2);
		log("new Local host -> TCPIP bridge manager created from " + port 
					+ " to " + sstcpPort, 2);
		startListening(logPrefix);
	}
	
	
    @Override
    public void run() {
        Socket ns;

        // process connections on this socket
        while (listening) {
            try {
	            // A ProxyException from acceptConnection skips to the next accept without logging.
	            ns = acceptConnection();
				log("new connection to networkinterface accepted on " + ns.toString(), 3);
                openBridge2(ns);
            } catch (ProxyException e) {
                continue;
            } catch (IOException e) {
                // Closing the server socket during shutdown makes the accept fail; once listening
                // is false that ends the loop, while the same error during normal running is only
                // logged and accepting continues.
                if (listening) {
                    log("IOException in SocketToNetworkInterfaceBridgeManager.run()", 3);
                    log(e.toString(), 3);
                } else {
                	log("SocketToNetworkInterfaceBridgeManager socket closed in shutdown, exiting listen loop", 2);
                    break;
                }
            }
        }
    }
	
	/**
	 * start the listening loop on a new thread.
	 * @param prefix suffix for the listener thread name
	 */
	@Override
	public void startListening(final String prefix) {
		log("starting listen loop", 0);
	    // Set before the thread starts so the while (listening) check in run does not exit at
	    // once.
	    listening = true;
	    listenerThread = new Thread(this, "SocketToNetworkInterfaceBridgeManagerListener:" + prefix);
		listenerThread.start();
	}
	
}
