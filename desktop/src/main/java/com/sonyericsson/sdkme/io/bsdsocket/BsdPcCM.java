/*
 * Runs as a daemon thread that takes one connection on serial control channel 0x10, reads
 * length-prefixed command messages from it and dispatches socket setup, connection and shutdown
 * requests. A setup request creates and starts a BsdServerSocket on a port offset from 9000 and
 * stores it in a synchronized map keyed by an id byte from the message. Connection and shutdown
 * requests look that socket up by id. Replies reuse the request buffer in place, changing bytes 0
 * and 3, and echo it back at its original length. shutdownBSD closes the channel and streams,
 * shuts down every stored socket and stops the thread.
 */
package com.sonyericsson.sdkme.io.bsdsocket;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.io.sstcp.SerialServerSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * BsdPcCM, BSD PC Connection Manager on PC.
 * This class spawns one BsdServerSocket for each socket setup request from the CM.
 *
 */
public class BsdPcCM  extends Thread {

  /**
   * Checked once per loop pass, so a change made by kill() is seen only after the current read
   * returns.
   */
  private boolean keepRunning = true; 
  private SerialSocketController serialSocketController;
  private SerialServerSocket serialServerSocket;
  private SerialSocket serialSocket;
  private InputStream inputStream;
  private OutputStream outputStream;
  private Logger logger; 
  /**
   * Maps an id byte from the CM to its BsdServerSocket; keys come from signed bytes, so an id
   * above 127 is stored as a negative Integer.
   */
  Map<Integer, BsdServerSocket> bsdSockets = Collections.synchronizedMap(new HashMap<Integer, BsdServerSocket>());
  /**
   * One buffer is reused for every message, header included; each message is fully handled and
   * answered before the next read overwrites it.
   */
  private byte[] msgBuf;
  private SerialProxy proxy; 
  
  // Bsd/Port Control Channel:
  private static final int DEFAULT_CONTROL_CHANNEL = 0x10;
  private static final int MAX_CM_COMMAND_BYTES = 0x200;
  private static final int SOCKETSETUP_REQUEST = 0x01;
  private static final int SOCKETSETUP_RESPONSE = 0x0B;
  private static final int SOCKETCONNECTION_REQUEST = 0x02;
  private static final int SOCKETCONNECTION_RESPONSE = 0x0C;
  private static final int SOCKETSHUTDOWN_REQUEST = 0x03;
  private static final int SOCKETSHUTDOWN_RESPONSE = 0x0D;
  /**
   * Setup requests add message byte 4 to this base to get the TCP port.
   */
  private static final int BASS_PORT = 9000;
  
  public BsdPcCM(SerialSocketController ctrl, Logger logger, SerialProxy proxy) {
    setDaemon(true); 
    msgBuf = new byte[MAX_CM_COMMAND_BYTES];
    serialSocketController = ctrl;
    this.logger = logger; 
    this.proxy = proxy; 
    
    // create serial server socket
    try{
      // If this throws, the field stays null and run() returns at once.
      serialServerSocket = new SerialServerSocket(ctrl,  DEFAULT_CONTROL_CHANNEL, 
        1, 0);
      logger.log("BsdPcCM() - created server socket: " + serialServerSocket, 0); 
    } catch (IOException ex){
      logger.log("BsdPcCM() - unhandled exception: " + ex.getMessage(), 3); 
    }
  }
  /**
   * Only clears the flag; it neither closes the streams nor unblocks a pending read.
   */
  public void kill(){
    keepRunning = false; 
  }
  
  public void run () {
    logger.log("BsdPcCM().run - called " + this, 0);
    if (serialServerSocket == null) {
      return;
    }
    try{
      // Blocks until the CM connects; only this one connection is ever accepted.
      serialSocket = serialServerSocket.accept(); 
    } catch (IOException ex){
      logger.log("BsdPcCM.run(), serialServerSocket.accept() - unhandled exception: " + ex.getMessage(), 3); 
      return;
    }
    
    while (keepRunning){
      try{ 
        inputStream = serialSocket.getInputStream();   
        outputStream = serialSocket.getOutputStream(); 
        int readBytes = 0;
        
        // Read the command itself
        int commandSize = inputStream.read(); 
        int payloadSize = inputStream.read(); 
        if (commandSize == -1 || payloadSize == -1) {
          logger.log("BsdPcCM.run(), read msg - end of stream", 3);
          break;
        }
        // A length below 2 cannot cover the header; the message is skipped and the next two bytes
        // are read as a new header.
        if (payloadSize < 2 || payloadSize > msgBuf.length) {
          logger.log("BsdPcCM.run(), read msg - invalid payload size: " + payloadSize, 3);
          continue;
        }
        msgBuf[0] = (byte)commandSize;
        msgBuf[1] = (byte)payloadSize; 
        
        // read may return fewer bytes than asked, so this loops until all payloadSize - 2 bytes
        // are in; end of stream partway through ends the thread via the catch.
        while (readBytes < payloadSize - 2) {
          int n = inputStream.read(msgBuf, 2 + readBytes, payloadSize - 2 - readBytes);
          if (n == -1) {
            throw new IOException("end of stream");
          }
          readBytes += n;
        }
        
        processMsg(this.msgBuf);
        
        TrafficTracker receivedTracker = new TrafficTracker() {
          @Override
          public void registerTraffic(int bytes) {
            proxy.incrementBytesReceived(bytes);
            proxy.eventReceiving();
          }
        };
        // readBytes + 2 equals payloadSize, the full message length; the same count is recorded as
        // sent because replies are written at that length.
        receivedTracker.registerTraffic(readBytes  +  2);
        
        TrafficTracker sentTracker = new TrafficTracker() {
          @Override
          public void registerTraffic(int bytes) {
            proxy.incrementBytesSent(bytes);
            proxy.eventSending();
          }
        };
        sentTracker.registerTraffic(readBytes  +  2);
      } catch (IOException ex){
        logger.log("BsdPcCM.run(), read msg - unhandled exception: " + ex.getMessage(), 3);
        break; 
      }
    }  
    logger.log("BsdPcCM.run() - TERMINATED! " + this, 0);
  }

  private void processMsg (byte[] msgBuf){
    // Codes other than 1, 2 and 3 are only logged and get no reply.
    switch (msgBuf[0]) {
      case SOCKETSETUP_REQUEST:
        setupSocket(msgBuf);           
        break;
  
      case SOCKETCONNECTION_REQUEST:
        connectSocket(msgBuf);           
        break;
  
      case SOCKETSHUTDOWN_REQUEST:
        shutdownSocket(msgBuf);
        break;
  
      default:
        logger.log("BsdPcCM.processMsg() - Unrecognized Request: " + msgBuf[0], 3); 
    }
  }

  private void setupSocket(byte[] msgBuf){
    logger.log("BsdPcCM.setupSocket() called. " + this, 0); 
    // Byte 4 is signed, so 0x01 gives port 9001 but values above 127 give ports below 9000; byte 5
    // becomes the id that connection requests send in byte 6 and shutdown requests in byte 4.
    BsdServerSocket bsdSocket = new BsdServerSocket(serialSocketController, BASS_PORT + msgBuf[4], logger, proxy); 
    bsdSockets.put(new Integer(msgBuf[5]), bsdSocket); 
    bsdSocket.start(); 
    
    try{ Thread.sleep(0); 
    } catch (InterruptedException ex){
      logger.log("BsdPcCM().setupSocket() - unhandled exception: " + ex.getMessage(), 3); 
    }
    
    //Send a response
    msgBuf[0] = (byte)SOCKETSETUP_RESPONSE;
    // All bytes but 0 and 3 echo the request unchanged.
    msgBuf[3] = (byte)0x64;
    
    try{ 
      // Masking byte 1 gives 0 to 255, so the reply is exactly as long as the request.
      outputStream.write(msgBuf, 0, msgBuf[1] & 0xff);  
      outputStream.flush(); 
    } catch (IOException ex){
      logger.log("BsdPcCM().setupSocket() - unhandled exception: " + ex.getMessage(), 3); 
    }
    logger.log("BsdPcCM.setupSocket() return. " + this, 0); 
  }
    
  private void connectSocket(byte[] msgBuf){
    logger.log("BsdPcCM().connectSocket() called. This creates TCP Socket " + this, 2); 
    // An unknown id returns without sending any reply.
    BsdServerSocket bsdSocket = bsdSockets.get(new Integer(msgBuf[6])); 
    if (bsdSocket == null) {
      logger.log("BsdPcCM.connectSocket() - Socket is null " + this, 3);
      return; 
    }
    // createSocket receives the buffer before bytes 0 and 3 are overwritten for the reply.
    bsdSocket.createSocket(msgBuf); 
    msgBuf[0] = SOCKETCONNECTION_RESPONSE;
    msgBuf[3] = (byte)0x0A;
    
    try{         
      outputStream.write(msgBuf, 0, msgBuf[1] & 0xff);  
      outputStream.flush(); 
    } catch (IOException ex){
      logger.log("BsdPcCM.connectSocket() - unhandled exception: " + ex.getMessage(), 3); 
    }
    logger.log("BsdPcCM().connectSocket() return. " + this, 0); 
  }
  
  private void shutdownSocket(byte[] msgBuf) {
    logger.log("BsdPcCM().shutdownSocket() called. " + this, 2);
    logger.log("shutdown message " + msgBuf[0] + " [1] " + msgBuf[1] + " [2] " + msgBuf[2] + " [3] " + msgBuf[3] 
        + " [4] " + msgBuf[4] + " [5] " + msgBuf[5] + " [6] " + this, 2);
    BsdServerSocket bsdSocket = bsdSockets.get(new Integer(msgBuf[4]));
    
    if (bsdSocket == null) {
      logger.log("BsdPcCM.shutdownSocket() - Socket is null " + this, 3);
      return; 
    }
    
    // The reply is sent before the socket is shut down and removed from the map.
    msgBuf[0] = SOCKETSHUTDOWN_RESPONSE;
    msgBuf[3] = (byte)0x0A;
    
    try { 
      outputStream.write(msgBuf, 0, msgBuf[1] & 0xff);  
      outputStream.flush(); 
    } catch (IOException ex) {
      logger.log("BsdPcCM.shutdownSocket() - unhandled exception: " + ex.getMessage(), 3);
    }
    
    bsdSocket.shutdown(); 
    // Writing the reply left byte 4 unchanged, so the key removed is the one looked up.
    bsdSockets.remove(new Integer(msgBuf[4])); 
    logger.log("BsdPcCM().shutdownSocket() return. " + this, 0);
  }
    
    public void shutdownBSD() {
      logger.log("BsdPcCM().shutdownBSD() called. " + this, 0); 
     if (serialServerSocket != null) {
       try { 
         serialServerSocket.close(); 
       } catch (IOException ex){
         //Dont care anymore 
       }
    }
    
    if (serialSocket != null) {
      try { 
        serialSocket.close(); 
      } catch (IOException ex) {
        //Dont care anymore 
      }
   }
   
    if (inputStream != null) {
      try { 
        inputStream.close(); 
      } catch (IOException ex) {
        //Dont care anymore 
      }
   }
    
    if (outputStream != null) {
      try { 
        outputStream.close(); 
      } catch (IOException ex) {
        //Dont care anymore 
      }
   }

    // Holding the map's lock keeps run() from adding or removing entries while the values view is
    // iterated.
    synchronized (bsdSockets) {
      if (!bsdSockets.isEmpty()) {
        Collection<BsdServerSocket> sockets = bsdSockets.values();
        for (BsdServerSocket bsdServerSocket : sockets) {
          bsdServerSocket.shutdown(); 
        }
      }
    }
    
    // Stops this thread even if run() is blocked in a read.
    stop(); 
    logger.log("BsdPcCM().shutdownBSD() return. " + this, 0);
  }  
}
