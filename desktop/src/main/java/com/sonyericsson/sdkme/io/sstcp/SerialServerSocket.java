/*
 * Listening endpoint that the controller calls for segments addressed to a registered local port
 * without a connection. The constructor registers the listener. receiveDataSegment turns an
 * incoming SYN into a queued SerialSocket and hands the segment to that socket so its reply goes
 * back. accept waits for and removes queued sockets. newSockets is shared between the two sides
 * and guarded by its own monitor, which is also used for wait and notify.
 */
package com.sonyericsson.sdkme.io.sstcp;

import com.sonyericsson.sdkme.common.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

public class SerialServerSocket extends RcvSegmentListener {

  private static final int DEFAULT_BACKLOG = 8;

  SerialSocketController ctrl;

  private int localPort;

  private int timeout;

  private int maximumBacklog;

  private long numDroppedConnections = 0;

  List<SerialSocket> newSockets = new ArrayList<SerialSocket>();

  // ////////////////////////////////////////////////////////////////////////////
  // Temps during receiveDataSegment()
  private int tmpRemotePort;
  /**
   * These temporaries are fields, written only while the newSockets lock is held.
   */
  private SerialSocket tmpSS;
  private SSTCPDataSegment tmpReplace;

  // ////////////////////////////////////////////////////////////////////////////
  // Public methods

  public SerialServerSocket(SerialSocketController ctrl, int port) throws IOException {
    this(ctrl, port, DEFAULT_BACKLOG, 0);
  }

  public SerialServerSocket(SerialSocketController ctrl, int port, int backlog, int timeout) throws IOException {
    this.ctrl = ctrl;
    this.localPort = port;
    this.maximumBacklog = backlog;
    this.timeout = timeout;

    // A second listener on the same port is rejected; this check and the registration below are
    // separate controller calls.
    if (ctrl.isPortListener(this.localPort)) {
      throw new IOException("Port already in use. local port =" + this.localPort);
    }
    ctrl.addPortListener(this, this.localPort);
  }

  public void setSoTimeout(int timeout) {
    this.timeout = timeout;
  }

  public int getSoTimeout() {
    return this.timeout;
  }

  public SerialSocket accept() throws IOException {
    SerialSocket socket;
    synchronized (this.newSockets) {
      // A timeout of 0 leaves remaining at 0, and wait(0) waits until notified with no deadline;
      // with 500, the call throws once 500 ms have passed with the queue still empty.
      long deadline = System.currentTimeMillis() + this.timeout;
      // The loop rechecks the queue after each wake-up, so a notify that finds another caller
      // already took the socket just waits again.
      while (this.newSockets.isEmpty()) {
        long remaining = 0;
        if (this.timeout > 0) {
          remaining = deadline - System.currentTimeMillis();
          if (remaining <= 0) {
            throw new InterruptedIOException("accept() timed out waiting for a " + "connection.");
          }
        }
        try {
          // When a nonzero timeout expires, accept leaves without a socket; an interrupt does
          // the same.
          this.newSockets.wait(remaining);
        } catch (InterruptedException e) {
          throw new InterruptedIOException("accept() timed out waiting for a " + "connection.");
        }
      }
      // Sockets are handed out oldest first.
      socket = this.newSockets.remove(0);
    }

    return socket;
  }

  /**
   * Queued sockets that accept has not yet returned stay in newSockets.
   */
  public void close() throws IOException {
    // Unhook this listener's implementation from the SerialSocketController
    this.ctrl.removePortListener(this.localPort);
  }

  public int getLocalPort() {
    return this.localPort;
  }

  // /////////////////////////////////////////////////////////////////////////////
  // Package methods

  @Override
  SSTCPDataSegment receiveDataSegment(SSTCPDataSegment rcvSeg) {

    // Construct a new SerialSocket and add it to the waiting list
    synchronized (this.newSockets) {
      // With the backlog full, the segment is dropped, counted, and returned unchanged as the
      // response.
      if (this.newSockets.size() >= this.maximumBacklog) {
        this.numDroppedConnections++;
        return rcvSeg;
      }

      // Only a segment with the SYN flag opens a new connection
      if (!rcvSeg.isSYN()) {
        this.numDroppedConnections++;
        return rcvSeg;
      }
      // The sender's source port becomes the new socket's remote port, and the listening port
      // becomes its local port.
      this.tmpRemotePort = rcvSeg.getSourcePort();
      try {
        this.tmpSS = new SerialSocket(this.ctrl, this.tmpRemotePort, this.localPort);
      } catch (IOException e) {
        this.numDroppedConnections++;
        return rcvSeg;
      }
      this.newSockets.add(this.tmpSS);

      // The new socket's impl processes the SYN itself, and the segment it returns is given back
      // to the controller as the reply.
      this.tmpReplace = this.tmpSS.getImpl().receiveDataSegment(rcvSeg);
      // One notify per queued socket wakes at most one waiting accept.
      this.newSockets.notify();
      return this.tmpReplace;
    }
  }

  public void dumpDebugInfo(Logger logger) {
    logger.log("Server localPort=" + this.localPort + " timeout=" + this.timeout + " maximumBacklog=" + this.maximumBacklog, 0);
    logger.log("  numDroppedConnections=" + this.numDroppedConnections + " newSockets.size=" + this.newSockets.size(), 0);
  }
}
