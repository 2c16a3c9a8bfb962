/*
 * Accepts local TCP connections on a listener thread and, for each one, builds a
 * SocketToNetworkInterfaceBridge that reaches the device through a network interface. The run loop
 * passes each accepted socket to openBridge. openBridge serializes setup on the shared portLocks
 * map, records the new bridge in bridges and marks its port busy. init must run first to set the
 * log prefix and start the listener.
 */
package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.proxy.SerialProxy;
import com.sonyericsson.sdkme.proxy.SerialProxyException;

import java.io.IOException;
import java.net.Socket;

/**
 * The SocketToNetworkInterfaceBridgeManager manages bridges that bind a Socket
 * to a device reached through a network interface.
 *
 *
 */
public class SocketToNetworkInterfaceBridgeManager extends SocketToSerialBridgeManager {

  public SocketToNetworkInterfaceBridgeManager(int toolPort,
                                               int phonePort,
                                               SerialProxy proxy)
      throws IOException {
		super(toolPort, phonePort, proxy);
	}

  private void openBridge(Socket socket) {
    log("Open bridge...  around " + socket, 2);
    // Synchronize against the specific Port
    Integer portInt = new Integer(socket.getPort());
    synchronized (portLocks) {
      Object lock = portLocks.get(portInt);
      if (lock != null) {
        // wait(1000) releases the portLocks monitor so other threads can remove the entry, and the
        // timeout re-checks the map even without a notify; an interrupt is ignored and the loop
        // just checks again.
        while (lock != null) {
          synchronized (portLocks) {
            try {
              log("Open bridge... locking, port busy " + portInt, 3);
              portLocks.wait(1000);
            } catch (InterruptedException ie) {
            }
          }
          lock = portLocks.get(portInt);
        }
        log("Open bridge... port is unlocked, grabbing port " + portInt, 3);
      }

      // Bridge setup runs while holding portLocks, so only one bridge opens at a time across all
      // ports.
      try {
        log("Open bridge...Opening bridge for socket (" + socket + ").", 2);
        SocketToNetworkInterfaceBridge bridge = new SocketToNetworkInterfaceBridge(socket,
                                                                                   bufferSize, this);
        log("Open bridge...Setting up bridge for socket (" + socket + ").", 0);
        bridge.setupBridge();
        log("Open bridge...Bridge (" + bridge + ") created for socket (" + socket + ").",
            2);
        // The port is marked busy only after setupBridge succeeds; on BridgeException no entry is
        // added and the accepted socket is closed.
        bridges.put(bridge, socket);
        portLocks.put(portInt, new Object());
      } catch (BridgeException e) {
        try {
          log("Open bridge... Closing socket(" + socket + ").", -1);
          socket.close();
        } catch (IOException ex) {
          log("Error closing socket on unconstructed bridge", 1);
          log(ex.toString(), 1);
        }
      }
    }
  }

  @Override
  public void init() {
		logPrefix = "[Local host:" + localPort + "->TCPIP:" + remotePort + "]  ";
		
		log("server socket opened on port " + getServerSocket().getLocalPort(), 2);
		log("new Local host -> TCPIP bridge manager created from " + localPort + " to "
		    + remotePort, 2);
		
		startListening(logPrefix);
		
	}

	@Override
	public void run() {
		while (listening) {
			Socket serverSocketConnection = null;
			try {
				// accept() blocks
        serverSocketConnection = serverSocketAccept();
        log("new connection to networkinterface accepted on " + serverSocketConnection.toString(), 3);

        openBridge(serverSocketConnection);
      } catch (SerialProxyException ex) {
			} catch (IOException ioe) {
				// listening is false only after shutdown, so an IOException then is the expected
				// result of closing the server socket.
				if (listening) {
					log("IOException in SocketToNetworkInterfaceBridgeManager.run()", 3);
					log(ioe.toString(), 3);
				} else {

					log("SocketToNetworkInterfaceBridgeManager socket closed in shutdown, exiting listen loop",
					    2);
				}
			}
		}
	}

	@Override
	public void startListening(String prefix) {
		log("starting listen loop", 0);
		listening = true;
		thread = new Thread(this, "SocketToNetworkInterfaceBridgeManagerListener:" + prefix);
		thread.start();
	}

}
