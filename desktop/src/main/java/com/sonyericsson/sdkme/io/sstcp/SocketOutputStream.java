package com.sonyericsson.sdkme.io.sstcp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is the OutputStream for a socket connection.
 * 
 */
public final class SocketOutputStream extends OutputStream {

    /**
     * Set only by close; once true, every write and flush throws IOException. A second close
     * returns at once.
     */
    private boolean closed;

    private SerialSocketImpl connection;

    /**
     * Create the stream.
     * 
     * @param connection The SSTCP socket that owns the stream.
     */
    SocketOutputStream(
            final SerialSocketImpl connection) {
        this.connection = connection;
        closed = false;
    }

    /**
     * Write a single byte of data to the stream.
     * 
     * @param b The data to write.
     * @throws IOException If the stream is closed or the write operation fails.
     */
    public void write(
            final int b) throws IOException {
        if (closed) {
            throw new IOException("Can not write to a closed stream!");
        }
        connection.xmtWrite(b);
    }

    /**
     * Write an array of data to the stream.
     * 
     * @param buffer The data to write.
     * @throws IOException If the stream is closed or the write operation
     *             fails.
     */
    public void write(
            final byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    /**
     * Write data from a specified section of an array of data to the stream.
     * 
     * @param buffer The data to write.
     * @param offset The offset within <code>buffer</code> of the first data byte
     *            to write.
     * @param length The maximum number of data bytes to write.
     * @throws IOException If the stream is closed or the write operation
     *             fails.
     */
    public void write(
            final byte[] buffer,
            final int offset,
            final int length) throws IOException {

        if (closed) {
            throw new IOException("Can not write to a closed stream!");
        }

        // Same exceptions as OutputStream.write. They are checked after the closed test, so a
        // closed stream reports IOException even for bad arguments.
        if (buffer == null) {
            throw new NullPointerException();
        } else if ((offset < 0) || (length < 0) || (offset + length > buffer.length)) {
            throw new IndexOutOfBoundsException();
        }

        // Checking first means an out-of-range request fails before any byte reaches the
        // connection.
        connection.xmtWrite(buffer, offset, length);

    }

    /**
     * Flush any buffered data to the underlying socket.
     * 
     * @throws IOException If the stream is closed or the flush operation
     *             fails.
     */
    public void flush() throws IOException {
        if (closed) {
            throw new IOException("Can not flsuh a closed stream!");
        }
        connection.xmtFlush();
    }

    /**
     * Close the stream.
     * 
     * @throws IOException If the close operation fails.
     */
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Flush must run while closed is still false, or it would throw. Pending data is pushed
        // out before the transmit side is closed.
        try {
            flush();
        } finally {
            connection.xmtClose();
            // The stream drops its connection reference and is unusable from here on.
            connection = null;
            closed = true;
        }
    }
}
