package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.io.sstcp.SerialServerSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Each SerialToSocketBridgeManager is responsible for creating
 * and closing bridges that bind SSTCP to local host sockets.
 *
 */
public class SerialToSocketBridgeManager implements BridgeManager, Runnable {

  SerialProxy proxy;
  int tcpipPort;
  int sstcpPort;
  String logPrefix;

  /**
   * Maps each open bridge to the serial socket it wraps. A bridge is added only after it is built,
   * and closeBridge closes the socket and removes the entry.
   */
  Map<SerialToSocketBridge, SerialSocket> bridges = null;

  private SerialServerSocket serverSocket;
  private SSTCPConnectionManager conManager;

  volatile boolean listening = false;
  Thread thread;

  /**
   * Buffer size handed to every bridge this manager creates.
   */
  int bufferSize = 1024;

  public SerialToSocketBridgeManager(int sstcpPort, int tcpipPort,
                                     SerialProxy proxy,
                                     SSTCPConnectionManager conManager)
      throws IOException {
    this.proxy = proxy;
    this.conManager = conManager;
    this.tcpipPort = tcpipPort;
    this.sstcpPort = sstcpPort;
    // Example: sstcpPort 5 and tcpipPort 8080 give the prefix "[SSTCP:5->TCP:8080]  ".
    logPrefix = "[SSTCP:" + sstcpPort + "->TCP:" + tcpipPort + "]  ";
    bridges = new HashMap<SerialToSocketBridge, SerialSocket>();
    // The server socket is opened before the listener starts, so run() always has a socket to
    // accept on. If opening fails, the IOException leaves the constructor and no thread is
    // started.
    serverSocket = new SerialServerSocket(getSerialSocketController(), sstcpPort);
    log("serial server socket opened on port " + sstcpPort, 2);
    log("new SSTCP -> TCP bridge manager created from " + sstcpPort + " to "
        + tcpipPort, 2);
    // The constructor starts the listener itself, so conManager and proxy must already be usable
    // when it runs.
    startListening();
  }


  /**
   * start listening loop that listens for incoming connections.
   */
  public void startListening() {
    log("starting listen loop", 0);
    listening = true;
    thread = new Thread(this, "SerialToSocketBridgeManager Listener");
    // Daemon thread, so a listener blocked in accept() does not keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * stop listening loop that listens for incoming connections.
   * after execution of this method, this bridge manager is dead and
   * must be removed. Use closeAllBridges first to kill all
   * open conversations; this method only stops the listening loop.
   */
  @Override
  public void stopListening() {
    log("stopping listen loop", 0);
    // The flag is cleared before the interrupt, so an exception raised during shutdown is logged
    // as a normal exit rather than an error.
    listening = false;
    thread.interrupt();
  }

  @Override
  public void notifyDisconnected() {
    log("ODCLBM: notifyDisconnected", 3);
  }


  /**
   * close all active bridges.
   */
  @Override
  public synchronized void closeAllBridges() {
    log("ODCLBM: closing all bridges", 2);
    // iterate over a copy, closeBridge removes entries from the map
    for (SerialToSocketBridge bridge : new ArrayList<SerialToSocketBridge>(bridges.keySet())) {
      closeBridge(bridge);
    }
    log("ODCLBM: all bridges closed", 0);
  }
  
  @Override
  public void closeServerSocket() {
    try {
      if(serverSocket!=null){
    	serverSocket.close();
      }
    } catch (IOException ioe) {
      log("error closing SSTCP server socket on port " + sstcpPort, 3);
      log(ioe.toString(), 3);
    }
  }

  @Override
  public void run() {
    // Runs until stopListening clears the flag. Each accepted connection becomes one bridge.
    while (listening) {
      SerialSocket serverSocketConnection = null;
      try {
        // accept() blocks
        serverSocketConnection = serverSocket.accept();
        log("SerialToSocketBridgeManager connection received from KVM." + sstcpPort, 3);

        openBridge(serverSocketConnection);

      } catch (IOException ioe) {
        // close the connection if it was established
        if (serverSocketConnection != null) {
          try {
            // A failed close is ignored; the connection is dropped either way.
            serverSocketConnection.close();
          } catch (IOException ex) {
          }
        }

        if (listening) {
          // we didn't shut down the socket, so there was a real error
          log("IOException in SerialToSocketBridgeManager.run()", 3);
          log(ioe.toString(), 3);
        } else {
          // we shut down the ssocket in shutdown, so
          // a caught IOE for a closed socket is OK
          log("socket closed in shutdown, exiting listen loop", 0);
        }

      }

    }
    // Reached only after the loop ends. A failure to close here is ignored.
    if (serverSocket != null) {
      try {
        serverSocket.close();
      } catch (IOException ioe) {
      }
    }
    log("SerialToSocketBridgeManager run() done!", 0);
  }

  @Override
  public void log(String msg, int priority) {
    proxy.log(logPrefix + msg, priority);
  }

  @Override
  public boolean acceptsLog(int priority){
    return proxy.acceptsLog(priority);
  }

  /**
   * create a new SerialToSocketBridge and add it to
   * bridges map.
   */
  private void openBridge(SerialSocket s) {

    log("SerialToSocketBridgeManager openBridge() around " + s.toString(), 2);
    try {
      // If construction throws, the socket is closed and nothing is added to the map.
      SerialToSocketBridge bridge = new SerialToSocketBridge(s, bufferSize, this);
      log("SerialToSocketBridgeManager bridge created", 0);
      synchronized (this) {
        bridges.put(bridge, s);
      }
    } catch (BridgeException e) {
      try {
        s.close();
      } catch (IOException ex) {
        log("error closing socket on unconstructed bridge", 3);
        log(ex.toString(), 3);
      }
    }
  }

  /**
   * close a bridge and its socket.
   */
  @Override
  public synchronized void closeBridge(Bridge bridge) {
    log("SerialToSocketBridgeManager closing bridge: " + bridge.hashCode(), 2);
    // cleanUp runs even for a bridge not in the map. The socket is closed and the entry removed
    // only when the map still holds it, so a second call closes nothing.
    bridge.cleanUp();
    SerialSocket s = bridges.get(bridge);
    if (s != null) {
      try {
        s.close();
      } catch (IOException e) {
        log("SerialToSocketBridgeManager error closing socket on bridge " + bridge.hashCode(), 3);
        log(e.toString(), 3);
      }
      // The entry is removed even if closing the socket failed.
      bridges.remove(bridge);
    }
  }


  /**
   * send an error message.
   * NOT USED in this bridge manager, the message is only logged.
   */
  @Override
  public void sendErrorMessage(OutputStream os, String code, String info) {
    // The status node is built only for the log message; nothing is written to os.
    SimpleNode response = new SimpleNode("status");
    response.addAttribute("code", code);
    if (info != null) {
      response.addAttribute("info", info);
    }
    log("SerialToSocketBridgeManager ignoring request to send error message: " + response, 3);

  }

  @Override
  public synchronized void incrementBytesSent(int bytes) {
    // Synchronized so that counts from both lanes of all bridges are applied one at a time.
    proxy.incrementBytesSent(bytes);
  }

  @Override
  public synchronized void incrementBytesReceived(int bytes) {
    proxy.incrementBytesReceived(bytes);
  }

  @Override
  public void eventSending() {
    proxy.eventSending();
  }

  @Override
  public void eventReceiving() {
    proxy.eventReceiving();
  }

  @Override
  public int getFromPort() {
    return sstcpPort;
  }

  @Override
  public int getToPort() {
    return tcpipPort;
  }

  @Override
  public SerialProxy getProxy() {
    return proxy;
  }

  @Override
  public SerialSocketController getSerialSocketController() {
    // Read through conManager on every call, including from the constructor.
    return conManager.getSerialSocketController();
  }


}
