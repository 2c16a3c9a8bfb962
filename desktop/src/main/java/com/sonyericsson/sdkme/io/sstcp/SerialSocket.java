package com.sonyericsson.sdkme.io.sstcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SerialSocket class is a duplex byte stream between the client and server,
 * which is similar to the java.net.Socket class.
 */
public class SerialSocket {

  private SerialSocketImpl impl;

  private SerialSocketInputStream myInputStream = null;

  private SerialSocketOutputStream myOutputStream = null;

  // Port numbers are kept here so they stay available after close
  private int localPort;

  private int remotePort;

  /*
   * Cache a printable toString value to normalize the toString function after
   * the socket is closed
   */
  private String debugString;

  /** If false, activeOpen has not been called yet */
  private boolean activeOpen = false;

  private boolean closed = false;

  // //////////////////////////////////////////////////////////////////////
  // public methods which mimic TCP Socket

  public SerialSocket(SerialSocketController ctrl, int remotePort) throws IOException {
    // The local port is an ephemeral port taken from the controller.
    this(ctrl, remotePort, ctrl.getEphemeralPort());
  }

  public SerialSocket(SerialSocketController ctrl, int remotePort, int localPort) throws IOException {
    this.impl = new SerialSocketImpl(this, ctrl, remotePort, localPort);

    this.localPort = localPort;
    this.remotePort = remotePort;
    // Built once here, so toString still works after close sets impl to null.
    this.debugString = "SerialSocket(" + ctrl.getESLIPConnection().getPortName() + "," + localPort + "," + remotePort + ")";
  }

  // //////////////////////////////////////////////////////////////////////
  // Package methods - for server socket
  SerialSocketImpl getImpl() {
    return this.impl;
  }

  // //////////////////////////////////////////////////////////////////////
  // Public methods - for debug

  /**
   * Returns a description String that contains the COM port and port number
   * values. No guarantee is made that this string will not change in the future.
   */
  @Override
  public String toString() {
    return this.debugString;
  }

  /**
   * Returns a String that describes the current TCP State.
   */
  public String getState() {
    return this.impl.getState();
  }

  /**
   * Returns the local port being used for this connection. This is similar to
   * TCPSocket.getLocalPort but it never returns '0' even after the socket has
   * been closed.
   */
  public int getLocalPort() {
    return this.localPort;
  }

  /**
   * Returns the remote port being used for this connection. This is similar to
   * TCPSocket.getPort.
   */
  public int getPort() {
    return this.remotePort;
  }

  /**
   * Synchronized, so concurrent callers get the same single stream instance.
   */
  public synchronized InputStream getInputStream() throws IOException {
    if (this.closed) {
      throw new IOException("Can not get input stream of a closed socket!");
    }
    // The first request for a stream performs the active open.
    insureActiveOpen();
    if (this.myInputStream == null) {
      this.myInputStream = new SerialSocketInputStream(this.impl);
    }
    return this.myInputStream;
  }

  public synchronized OutputStream getOutputStream() throws IOException {
    if (this.closed) {
      throw new IOException("Can not get output stream of a closed socket!");
    }
    insureActiveOpen();
    if (this.myOutputStream == null) {
      this.myOutputStream = new SerialSocketOutputStream(this.impl);
    }
    return this.myOutputStream;
  }

  private void insureActiveOpen() throws IOException {
    if (this.activeOpen) {
      return;
    }

    try {
      this.impl.activeOpen();
      this.activeOpen = true;
    } catch (IOException e) {
      // A failed open marks the socket closed, so later stream requests throw.
      this.closed = true;
      throw e;
    }
  }

  public synchronized void close() throws IOException {
    // Runs before the closed check, so closing a socket whose open never succeeded tries the open
    // again.
    insureActiveOpen();
    if (this.closed) {
      return;
    }
    this.closed = true;

    try {
      // Exactly one of the stream close and impl.xmtClose is called, depending on whether a stream
      // was handed out.
      if (this.myOutputStream != null) {
        this.myOutputStream.close();
        this.myOutputStream = null;
      } else {
        this.impl.xmtClose();
      }
    } catch (IOException ex) {
      // Ignore write close exceptions
    }
    try {
      if (this.myInputStream != null) {
        this.myInputStream.close();
        this.myInputStream = null;
      } else {
        this.impl.rcvClose();
      }
    } catch (IOException ex) {
    }
    // After this, toString and the port getters still work from cached fields.
    this.impl = null;
    this.closed = true;
  }

}
