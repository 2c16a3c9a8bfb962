package com.sonyericsson.sdkme.io.bridge;

import java.io.IOException;
import java.net.Socket;

/**
 * A generic super class to the SocketToSerialBridge and the 
 * SocketToNetworkInterfaceBridge classes, that sets up the basic parts of a
 * bridge, the streams back to the connectclient are set up here.
 * 
 * 
 */

public class SocketToPhoneBridge extends Bridge {

  /**
   * Create a SocketToPhoneBridge with the given Socket, BufferSize and 
   * BridgeManager.
   * @param s
   * @param bufferSize
   * @param manager
   * @throws BridgeException
   */
    public SocketToPhoneBridge(Socket s, int bufferSize, BridgeManager manager)
      throws BridgeException {
		
		this.manager = manager;
		log("Opening output stream from socket to device...Socket=" + s, 0);

		// A stream that cannot be opened is only logged; the constructor still completes without
		// throwing.
		try {
			isFromTool = s.getInputStream();
		} catch (IOException e) {
    	log("couldn't open stream from tool", 3);
			log(e.toString(), 3);
		}
		log("got input stream", 0);
		try {
			osToTool = s.getOutputStream();
		} catch (IOException e) {
    	log("couldn't open stream to tool", 3);
			log(e.toString(), 3);
		}
		log("got output stream", 0);

		// Stored for the lanes that subclasses create in setupBridge.
		this.bufferSize = bufferSize;
	}
}
