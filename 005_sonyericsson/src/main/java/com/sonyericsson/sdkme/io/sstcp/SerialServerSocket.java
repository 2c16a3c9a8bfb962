package com.sonyericsson.sdkme.io.sstcp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * API to listen for and accept virtual connections over the serial cable link.
 *
 * <p>Server sockets are created with a local port, and then listen with
 * the <code>accept2</code> method. When a connection is received, a
 * SerialSocket2 is built from it and returned.
 */
public final class SerialServerSocket extends SegmentHandler {

  public SerialServerSocket(SerialSocketController2 controller, 
    int localPort) throws IOException {
    // The default backlog is 8.
    this(controller, localPort, 8, 0);
  }

  /**
  * Construct a ServerSocket with a specified backlog and timeout.
  * Note: timeout parameter is ignored.
  *
  * <p>If the backlog has been reached, incoming connections are
  * rejected.
  *
  * @param localPort the port to use locally
  * @param backlog the requested backlog
  * @param timeout the timeout
  * @exception IOException if construction fails, i.e. port taken
  */

  public 
    SerialServerSocket(
      SerialSocketController2 controller, 
      int localPort,
      int backlog,
      int timeout) 
      throws IOException {
    portManager = controller;
    this.localPort = localPort;
    this.backlog = backlog;
    // The timeout argument is ignored. A value of 0 makes each wait in accept2 unbounded.
    this.acceptTimeout = 0;

    // The port is checked before registering, so a second server on the same port fails.
    if (controller.hasListener(this.localPort)) {
      throw new IOException(
        "Port already in use."
        + " local port =" + this.localPort);
    }
    controller.addListener(this, this.localPort);
  }
    
  /**
   * Get the next connection, blocking until one is received.
   *
   * @return the next connection
   * @exception InterruptedIOException if interrupted while waiting
   */
  public final SerialSocket2 accept2() 
      throws InterruptedIOException {
    // Connections are returned in arrival order. An interrupt throws InterruptedIOException.
    synchronized (pendingConnections) {
      while (pendingConnections.isEmpty()) {
        try {
          pendingConnections.wait(acceptTimeout);
        } catch (InterruptedException ix) {
          throw new InterruptedIOException(
            "accept() timed out waiting for a connection."
          );
        }
      }
      return (SerialSocket2) pendingConnections.remove(0);
    }
  }

  /**
   * Stop listening on this server socket.
   */
  public final void close() {
    // Only unregisters the port; connections already queued remain available to accept2.
    portManager.removeListener(localPort);
  }


  /**
   * Accepts only a SYN while fewer than backlog connections are queued. Otherwise the segment is
   * counted as rejected and returned unchanged. The lock is held while the socket is created.
   */
  @Override
  final DataSegment handleSegment(DataSegment segment) {
    synchronized (pendingConnections) {
      if (pendingConnections.size() >= backlog) {
        rejectedCount++;
        return segment;
      } 
      if (!segment.isSyn()) {
        rejectedCount++;
        return segment;
      } 
      remotePort = segment.getSrcPort();
      try {
          // Creation fails when the port pair is already in use, and the SYN is then rejected.
          connection=new SerialSocket2(portManager,remotePort,localPort);
      } catch (IOException io) {
        rejectedCount++;
        return segment;
      }
      // The connection is queued before the SYN is passed to its socket. The segment that socket
      // returns goes back to the caller.
      pendingConnections.add(connection);
      lastSegment = connection.getConnection().handleSegment(segment);
      pendingConnections.notify();
      return lastSegment;

    }
  } 


  private SerialSocketController2 portManager;

  /**
  * Local port number to bound.
  */
  private int localPort;
  /**
  * Maximum number of connections to queue before
  * rejecting additional offers.
  */
  private int backlog;
  /**
  * Milliseconds to wait in each wait for a connection (0 waits without limit).
  */
  private int acceptTimeout;

  /** Total number of connections received and rejected */
  private long rejectedCount = 0;
  /**
  * Connected sockets ready to accept().
  */
  private List pendingConnections = new ArrayList();
  /** Remote port source of last connection signal */
  private int remotePort;
  private SerialSocket2 connection;
  private DataSegment lastSegment;
}
