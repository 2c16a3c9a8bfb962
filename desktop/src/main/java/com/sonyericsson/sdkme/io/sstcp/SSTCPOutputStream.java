package com.sonyericsson.sdkme.io.sstcp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A class for handling the SSTCP output. It writes through the send side of a {@link SerialSocketImpl}.
 * 
 */
public final class SSTCPOutputStream extends OutputStream {

  private SerialSocketImpl connection = null;
  /**
   * Once true it stays true, and the stream cannot be reopened.
   */
  private boolean closed = false;

  // /////////////////////////////////////////////////////////////////////////
  // Constructors
  // /////////////////////////////////////////////////////////////////////////
  /**
   * Construct an SSTCPOutputStream for the session in parameter.
   * 
   * @param conn connection to establish a stream.
   */
  SSTCPOutputStream(final SerialSocketImpl conn) {
    this.connection = conn;
    this.closed = false;
  }

  // /////////////////////////////////////////////////////////////////////////
  // Methods
  // /////////////////////////////////////////////////////////////////////////

  /**
   * Writes the specified byte to this output stream. The general contract for <code>write</code> is that one byte is
   * written to the output stream. The byte to be written is the eight low-order bits of the argument <code>b</code>. The
   * 24 high-order bits of <code>b</code> are ignored.
   * 
   * @param b the <code>byte</code>.
   * @exception IOException if an I/O error occurs. In particular, an <code>IOException</code> may be thrown if the output
   *              stream has been closed.
   */
  public void write(final int b) throws IOException {
    // The closed check runs before any call on the session, whose reference is null after close().
    if (closed) {
      throw new IOException("Can not write to a closed stream!");
    }
    connection.xmtWrite(b);
  }

  /**
   * Writes <code>b.length</code> bytes from the specified byte array to this output stream. The general contract for
   * <code>write(b)</code> is that it should have exactly the same effect as the call <code>write(b, 0, b.length)</code>
   * .
   * 
   * @param b the data.
   * @exception IOException if an I/O error occurs.
   * @see java.io.OutputStream#write(byte[], int, int)
   */
  public void write(final byte[] b) throws IOException {
    // A null array fails here with a NullPointerException from b.length, before the closed check
    // is reached.
    write(b, 0, b.length);
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array starting at offset <code>off</code> to this output
   * stream. The general contract for <code>write(b, off, len)</code> is that some of the bytes in the array <code>b</code>
   * are written to the output stream in order; element <code>b[off]</code> is the first byte written and
   * <code>b[off+len-1]</code> is the last byte written by this operation.
   * <p>
   * If an I/0 error occurs there are no guarantees as to how much, if any, of the data may, have been written.
   * 
   * @param b the data.
   * @param off the start offset in the data.
   * @param len the number of bytes to write.
   * @throws IOException if an I/O error occurs. In particular, an <code>IOException</code> is thrown if the output stream
   *           is closed.
   */
  public void write(final byte[] b, final int off, final int len) throws IOException {
    // Checked before the arguments, so a closed stream reports an IOException even for a bad
    // range.
    if (closed) {
      throw new IOException("Can not write to a closed stream!");
    }
    if (b == null) {
      throw new NullPointerException();
    } else if ((off < 0) || (len < 0) || ((off + len) > b.length)) {
      throw new IndexOutOfBoundsException();
    }

    // The whole range is handed to the session in one call, with no count of bytes written.
    connection.xmtWrite(b, off, len);
  }

  /**
   * Flush connections output stream.
   * 
   * @throws IOException If problem to flush stream.
   */
  public void flush() throws IOException {
    if (closed) {
      throw new IOException("Can not flsuh a closed stream!");
    }
    connection.xmtFlush();
  }

  /**
   * Closes this output stream and releases any system resources associated with this stream. The general contract of
   * <code>close</code> is that it closes the output stream. A closed stream cannot perform output operations and cannot
   * be reopened.
   * 
   * @exception IOException if an I/O error occurs.
   */
  public void close() throws IOException {
    // A repeated close() does nothing.
    if (closed) {
      return;
    }
    // Flushing first sends buffered data before the output side is closed. If flush or xmtClose
    // throws, closed stays false and the session reference is kept.
    this.flush();
    connection.xmtClose();
    connection = null;
    closed = true;
  }
}
