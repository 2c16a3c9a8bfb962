/*
 * Bridges one serial-channel connection from the phone to a TCP connection on the PC. The
 * constructor opens a serial server socket. run accepts one serial socket, then polls until
 * createSocket has tried to open the TCP socket named in a request message, and then starts two
 * DataTransferThread copies, one per direction, whose traffic is counted on the proxy. shutdown
 * stops both copy threads, closes all three sockets and finally stops this thread; run also calls
 * it when either socket is missing.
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
import java.net.Socket;

/**
 * BsdServerSocket, server socket on PC. 
 * This class takes the accept request on the serial channel and forwards data between the serial socket 
 * and a TCP socket. 
 *
 */
class BsdServerSocket extends Thread {

  private SerialSocketController serialSocketController; 
  private SerialServerSocket serialServerSocket;
  private SerialProxy proxy; 
  
  /**
   * Filled by the accept in run; it stays null if the server socket could not be created or accept
   * failed.
   */
  private SerialSocket serialSocket = null; 
  /**
   * Set only by createSocket under this object's lock and read by run's wait loop under the same
   * lock; it turns true even when the TCP connect failed.
   */
  private boolean tcpConnection = false; 
  private DataTransferThread dataTransferFromPhone = null; 
  private DataTransferThread dataTransferToPhone = null; 
  private Socket tcpSocket = null; 
  private Logger logger;  
  private long id; 
  private static int nextId = 1;
  private boolean shutDown = false; 
  
  public BsdServerSocket(SerialSocketController ctrl, int portNum, Logger logger, SerialProxy proxy) {
    setDaemon(true); 
    
    // Each instance takes the next id from a counter shared by all instances, starting at 1, and
    // the id labels every log line.
    id = nextId++;
    serialSocketController = ctrl;
    this.logger = logger; 
    this.proxy = proxy; 
    
    // create serial server socket
    try{
      serialServerSocket = new SerialServerSocket(ctrl,  portNum, 
        1, 0);
      logger.log("BSD[" + id + "] - created server socket: " + this, 0); 
    } catch (IOException ex){
      // On failure serialServerSocket stays null, so run skips accept and later shuts down on the
      // null serial socket.
      logger.log("BSD[" + id + "] - BsdServerSocket() - unhandled exception: "
          + ex.getMessage(), 3); 
    }
  }
  
  public long getId() {
    return id; 
  }
  
  public void run (){
    logger.log("BSD[" + id + "] - BsdServerSocket.run() - called " + this, 0);
    try{
      if (serialServerSocket != null) {
        // Blocks until the phone side opens a connection on this port.
        serialSocket = serialServerSocket.accept(); 
      }
    } catch (IOException ex){
      logger.log("BSD[" + id + "] - BsdServerSocket.run() - unhandled exception (accept): "
          + ex.getMessage(), 3); 
    }
    
    // An interrupt ends the wait early and falls through to the null check below.
    try {
      synchronized(this) {
        // wait(50) releases the lock so createSocket can set the flag; the timeout makes the loop
        // recheck and log every 50 ms.
        while(!tcpConnection) {
          this.wait(50);
          logger.log("BSD[" + id + "] - BsdServerSocket.run() - Wait for tcpConnection to be true: ",
              0); 
        }
      }
    } catch (InterruptedException ex) {
    }
    
    // A failed accept or a failed TCP connect both end here, tearing down whatever was created.
    if (serialSocket == null || tcpSocket == null){
      logger.log("BSD[" + id + "] - BsdServerSocket.run() - null sockets ", 3); 
      shutdown(); 
      return; 
    }
    
    try {
      InputStream isFromPhone = serialSocket.getInputStream();
      OutputStream osToPhone = serialSocket.getOutputStream();
      
      InputStream isFromPC = tcpSocket.getInputStream();
      OutputStream osToPC = tcpSocket.getOutputStream();
      
      // Bytes from the phone count as received and bytes to the phone count as sent on the proxy.
      TrafficTracker receivedTracker = new TrafficTracker() {
        @Override
        public void registerTraffic(int bytes) {
          proxy.incrementBytesReceived(bytes);
          proxy.eventReceiving();
        }
      };
      dataTransferFromPhone = new DataTransferThread(isFromPhone, osToPC, logger, "BSD["+id+"]Phone->PC [Write]", this,
          receivedTracker);
      
      TrafficTracker sentTracker = new TrafficTracker() {
        @Override
        public void registerTraffic(int bytes) {
          proxy.incrementBytesSent(bytes);
          proxy.eventSending();
        }
      };
      dataTransferToPhone = new DataTransferThread(isFromPC, osToPhone, logger, "BSD["+id+"]PC->Phone [Read] ", this, sentTracker);
      
      // Each direction copies on its own daemon thread, so run returns here while the copying goes
      // on.
      dataTransferFromPhone.start(); 
      dataTransferToPhone.start(); 
    } catch (IOException ex) {
      logger.log("BSD[" + id + "] - BsdServerSocket.run() - unhandled exception (setup): "
          + ex.getMessage(), 3); 
    }
    logger.log("BSD[" + id + "] - BsdServerSocket.run() - return ", 0);
  }
  
  public void createSocket(byte[] msgBuf) {
    logger.log("BSD[" + id + "] - BsdServerSocket.createSocket() - called ", 3); 
   
    if (shutDown) {
      logger.log("BSD[" + id + "] - BsdServerSocket.createSocket() - return (shutdown) ", 0);       
      return; 
    }
    
    // The port is little endian in bytes 4 and 5: byte 4 = 0x50 and byte 5 = 0x1F give 0x1F50 =
    // 8016.
    int portNum = ((msgBuf[5] & 0xff) << 8) | (msgBuf[4] & 0xff);
    // Byte 1 is the message length, capped at the buffer length, and the host name fills bytes 7
    // onward. A length of 16 in a 20-byte buffer gives 9 address bytes, 7 to 15; a length below 7
    // gives none.
    int addrLength = Math.max(0, Math.min((msgBuf[1] & 0xff), msgBuf.length) - 7);
    byte[] addrBytes = new byte[addrLength];
    
    for (int i = 0; i < addrLength; i++){
      addrBytes[i] = msgBuf[i+7]; 
    }
   
    try {
      // Decoded with the platform default charset.
      String host = new String(addrBytes); 
      logger.log("Bsd Server Socket, tcp/ip host=" + host + " port=" + portNum, 2); 
      tcpSocket = new Socket(host, portNum); 
    } catch (IOException ex){
      logger.log("BSD[" + id + "] - BsdServerSocket.createSocket() - unhandled exception: "
          + ex.getMessage(), 3); 
    }

    // Set even after a failed connect, so run stops waiting and its null check shuts down.
    synchronized(this) {
      tcpConnection = true; 
    }
    
    logger.log("BSD[" + id + "] - BsdServerSocket.createSocket() - return ", 0);
  }
  
  public Socket getSocket() {
    return tcpSocket; 
  }
  
  public void notifyDataXferDone(DataTransferThread dataXfer) {
    logger.log("BSD[" + id + "] - BsdServerSocket.notifyDataXferDone() shutting down ...", 0);
    
    shutdown(); 
  }
  
  public void shutdown() {
    logger.log("BSD[" + id + "] - BsdServerSocket.shutdown() - called ", 2); 
    shutDown = true;
    
    // Each copy thread is stopped and dropped before the sockets are closed, and the 200 ms sleep
    // gives them time to end.
    if (dataTransferToPhone != null){
      logger.log("BSD[" + id + "] - dataTransferToPhone Stop() - called ", 0); 
      dataTransferToPhone.printCount(); 
      dataTransferToPhone.stop(); 
      dataTransferToPhone = null;
    }
    
    if (dataTransferFromPhone != null){
      logger.log("BSD[" + id + "] - dataTransferFromPhone Stop() - called ", 0); 
      dataTransferFromPhone.printCount(); 
      dataTransferFromPhone.stop(); 
      dataTransferFromPhone = null; 
    }
    
    try { sleep(200);
    } catch (Exception ex) {}

    // Close errors are ignored, and each field is nulled so a second shutdown skips it.
    if (tcpSocket  !=  null){
      try {  
        logger.log("BSD[" + id + "] - tcp.shutdown() - called ", 3); 
        tcpSocket.close(); 
      } catch (IOException ex){}
      tcpSocket = null; 
    }
    
    if (serialSocket != null){
      try {  
        serialSocket.close(); 
      } catch (IOException ex){}
      serialSocket = null; 
    }
    
    if (serialServerSocket != null){
      try {  
        serialServerSocket.close(); 
      } catch (IOException ex){}
      serialServerSocket = null; 
    }
    logger.log("BSD[" + id + "] - BsdServerSocket.shutdown() - return ", 0);
    // Ends this BsdServerSocket thread, whichever thread called shutdown; when called from run, it
    // stops run itself.
    stop(); 
  }
}
