/*
 * Connects an accepted tool socket to the device over SSTCP. The constructor, through the
 * superclass, only captures the tool's streams. setupBridge must be called next: it opens a
 * SerialSocket on the manager's destination port, takes its streams and builds two BridgeLanes
 * that copy data each way. cleanUp tears down both sides and may safely be called more than once.
 */
package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.io.sstcp.SerialSocket;

import java.io.IOException;
import java.net.Socket;

/**
 * The SocketToSerialBridge binds a socket to a device by opening a 
 * serial socket connection to the device.
 * 
 * 
 */
public class SocketToSerialBridge extends SocketToPhoneBridge {

  /**
   * Create a SocketToSerialBridge.
   *
   * @param s          accepted socket.
   * @param bufferSize size of IO buffer.
   * @param manager bridge manager.
   * @throws BridgeException
   */
  public SocketToSerialBridge(Socket s, int bufferSize, BridgeManager manager)
      throws BridgeException {
    super(s, bufferSize, manager);
    log("Create SocketToSerialBridge.", 2);
		log("initializing bridge", 0);
		log("bridge succesfully opened", 0);
	}

  /**
   * The steps must run in order: the serial socket has to exist before its streams are read, and
   * the lanes need both stream pairs. Each failure sends status code 7 to the tool, cleans up and
   * throws BridgeException, so the caller closes the accepted socket.
   */
  public void setupBridge() throws BridgeException {
    int ssport = manager.getToPort();
		try {
			log("creating SerialSocket to device on ssport " + ssport, 2);
			phoneSocket = new SerialSocket(manager.getSerialSocketController(), ssport);
		} catch (IOException ioe) {
			log("error opening serial socket to device", 3);
			log(ioe.toString(), 3);
			manager.sendErrorMessage(osToTool, "7", "IOException creating Serial Socket");
			cleanUp();
			throw new BridgeException();
		}

		try {
      log("creating data streams to/from device", 2);
			osToPhone = phoneSocket.getOutputStream();
			isFromPhone = phoneSocket.getInputStream();
		} catch (IOException ioe) {
    	log("couldn't open streams from device SerialSocket", 3);
			log(ioe.toString(), 3);
			manager.sendErrorMessage(osToTool, "7", "IOException opening streams on Serial Socket");
			cleanUp();
			throw new BridgeException();
		}

		log("creating lanes", 0);
		// Traffic from tool to device counts as sent and traffic from device to tool as received;
		// each chunk also fires the matching sending or receiving event.
		LaneTracker sentTracker = new LaneTracker() {
			@Override
			public void registerTraffic(int bytes) {
				SocketToSerialBridge.this.incrementBytesSent(bytes);
				SocketToSerialBridge.this.eventSending();
			}
		};

		LaneTracker receivedTracker = new LaneTracker() {
			@Override
			public void registerTraffic(int bytes) {
				SocketToSerialBridge.this.incrementBytesReceived(bytes);
				SocketToSerialBridge.this.eventReceiving();
			}
		};

    laneFromToolToPhone = new BridgeLane(isFromTool, osToPhone, "tool->device", bufferSize,
                                         sentTracker);
    log("lane from tool done", 0);
    laneFromPhoneToTool = new BridgeLane(isFromPhone, osToTool, "device->tool", bufferSize,
                                         receivedTracker);
    log("lane to tool done", 0);
		log("bridge succesfully opened", 0);
	}

  /* (non-Javadoc)
   * @see com.sonyericsson.sdkme.io.bridge.Bridge#cleanUp()
   */
  @Override
  public void cleanUp() {
		// The cleanedUp flag turns repeated calls into a no-op; it is set only at the end, after
		// super.cleanUp and the serial socket close.
		if(cleanedUp){
			log("already cleaned up", 0);
			return;
		}
		
		log("SocketToSerialBridge closing", 2);
		
		super.cleanUp();
		
		// phoneSocket is null if setupBridge was never called or failed before the SerialSocket
		// was created.
		if (phoneSocket != null) {
			try {
				log("closing device socket", 0);
				phoneSocket.close();
			} catch (IOException e) {
				log("error closing serial socket on device", 3);
				log(e.toString(), 3);
			}
		}
		
		log("Socket to serial bridge closed, sent " + bytesSent + " bytes, received " + bytesReceived
		    + " bytes", 2);

		cleanedUp = true;
	}
}
