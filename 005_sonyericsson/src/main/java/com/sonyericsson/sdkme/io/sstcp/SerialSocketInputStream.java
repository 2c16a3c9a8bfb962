package com.sonyericsson.sdkme.io.sstcp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The SerialSocketInputStream class represents an InputStream
 * that sits on top of a SerialSocket.<br><br>
 * Reads are served from the data received by the SerialSocket.
 * Closing the stream closes the receive side of the SerialSocket.
 */

public final class SerialSocketInputStream extends InputStream {

  SerialSocketInputStream(SerialSocket ps) {
    session = ps;
    closed = false;
  }

  /**
   * Read one byte from the stream, blocking until data arrives.
   *
   * @return the read byte, or -1 at end of stream
   * @exception IOException if the stream is closed
   */
  @Override
  public final int read() throws IOException {
    if (closed) {
      throw new IOException("Can not read from a closed stream!");
    } 
    // End of stream from the socket becomes -1; a closed stream throws instead.
    try {
      return session.readByte();
    } catch (EOFException eof) {
      return -1;
    }
  }

  /**
   * Read bytes from the stream into an external buffer.  This is the same
   * as <code>read(buffer, 0, buffer.length)</code>.
   *
   * @param buffer target buffer
   * @return the number of bytes read, or -1 at end of stream
   * @exception IOException if the stream is closed
   */
  @Override
  public final int read(byte[] buffer) throws IOException {
    // A null buffer throws NullPointerException here.
    return read(buffer, 0, buffer.length);
  }

  /**
  * Read bytes from the stream into an external buffer, at a
  * given offset, and up to a limited length.
  * This method may return fewer bytes than requested.
  *
  * @param buffer target buffer
  * @param offset the offset into the buffer
  * @param requestedLen the length to read
  * @return the number of bytes read, or -1 at end of stream
  * @exception IOException if the stream is closed
  * @exception IndexOutOfBoundsException if<br> 
  * <ul>
  *   <li>offset &lt; 0</li>
  *   <li>len &lt; 0</li>
  *   <li>offset + len &gt; buf.length</li>
  * </ul>
  */
  @Override
  public final int read(byte[] buffer, int offset, int requestedLen) 
    throws IOException { 
    if (closed) {
      throw new IOException("Can not read from a closed stream!");
    }
    if (buffer == null) {
      throw new NullPointerException();
    }

    if (offset < 0 || requestedLen < 0 
      || (offset + requestedLen) > buffer.length) {
      throw new IndexOutOfBoundsException(
      "Offset=" + offset
      +" Length="+requestedLen);
    }
    // May return fewer bytes than requested; it blocks only until the first segment arrives.
    try { 
      return session.readBytes(buffer, offset, requestedLen);
    } catch (EOFException eof) {
      return -1;
    }
  } 


  /**
  * Return the number of bytes that can be read from the segment
  * at the front of the receive queue without blocking, or 0 once
  * the stream is closed.
  *
  * @return the number of available bytes
  */
  @Override
  public final int available() {
    // The closed check comes first because close sets session to null. Only the head segment's
    // unread bytes count.
    return (closed ? 0 : session.available());
  } 


  /**
   * Close the receive side of the socket, and mark this stream closed.
   */
  @Override
  public final void close() {
    if (closed) {
      return;
    }
    // Only the receive side is closed; the transmit side stays open. Later reads throw
    // IOException.
    session.rcvClose();
    session = null;
    closed = true;
  }


/////////////////////////////////////////
//// variable declarations/////////////// 
/////////////////////////////////////////

  private SerialSocket session;

  /**
   * True once the stream is closed.
   */
  private boolean closed;

} // end SerialSocketInputStream
