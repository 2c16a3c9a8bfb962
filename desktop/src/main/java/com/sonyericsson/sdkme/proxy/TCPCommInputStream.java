package com.sonyericsson.sdkme.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * TCPCommInputStream makes it possible to detect EOF as well as IO error in a
 * CommPort.
 */
class TCPCommInputStream extends InputStream {

    /** Original stream that this stream is based on. */
    private InputStream is = null;

    /** The port that created this stream. */
    private TCPCommPort port = null;

    /**
     * Constructor.
     * @param port the port that created this stream
     * @param is the stream that this stream is based on
     */
    TCPCommInputStream(final TCPCommPort port, final InputStream is) {
        // The port is kept so that end of stream or a read error can mark it invalid and fire its
        // CD, CTS and DSR events.
        this.port = port;
        this.is = is;
    }

    /**
     * {@inheritDoc}
     */
    public int read() throws IOException {
        int value = 0;
        try {
            // A SocketTimeoutException only occurs when the port has a receive timeout set. The
            // call then returns -1 instead of throwing, as a 0 would read as a data byte, and the
            // port stays valid.
            value = is.read();
        } catch (SocketTimeoutException e) {
            return -1;
        } catch (IOException e) {
            detectedPortException(e);

            // The port is disabled before rethrowing, so listeners get their events before the
            // caller sees the error.
            throw e;
        }

        // A result of -1 means the remote end closed the stream, so the port is marked invalid.
        if (value == -1) {
            detectedPortEOF();
        }

        return value;
    }

    /**
     * {@inheritDoc}
     */
    public int read(byte[] b) throws IOException {
        int value = 0;
        try {
            value = is.read(b);
        } catch (SocketTimeoutException e) {
            // If timeout is set the method should return 0.
        } catch (IOException e) {
            detectedPortException(e);

            throw e;
        }

        if (value == -1) {
            detectedPortEOF();
        }

        return value;
    }

    /**
     * {@inheritDoc}
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int value = 0;
        try {
            value = is.read(b, off, len);
        } catch (SocketTimeoutException e) {
            // If timeout is set the method should return 0.
        } catch (IOException e) {

            detectedPortException(e);

            throw e;
        }

        if (value == -1) {
            detectedPortEOF();
        }

        return value;
    }

    /**
     * {@inheritDoc}
     */
    public long skip(long n) throws IOException {
        long result = 0;
        try {
            // There is no timeout branch here: a SocketTimeoutException is an IOException, so a
            // timed-out skip also disables the port.
            result = is.skip(n);
        } catch (IOException e) {
            detectedPortException(e);

            throw e;
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public int available() throws IOException {
        int result = 0;
        try {
            result = is.available();
        } catch (IOException e) {
            detectedPortException(e);

            throw e;
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws IOException {
        try {
            is.close();
        } catch (IOException e) {
            detectedPortException(e);

            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void mark(int readlimit) {
        // mark cannot throw, so it never changes the port state.
        is.mark(readlimit);
    }

    /**
     * {@inheritDoc}
     */
    public void reset() throws IOException {
        try {
            is.reset();
        } catch (IOException e) {
            detectedPortException(e);

            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean markSupported() {
        return is.markSupported();
    }

    // ////////////////////////////////////////////////////////////

    /**
     * Disables the socket if an exception occurs. Indicates that something is
     * wrong, probably an EOF.
     * @param e the exception
     */
    private void detectedPortException(final IOException e) {
        // The exception itself is not inspected; any I/O failure marks the port invalid.
        port.enableSocket(false);
    }

    /**
     * Disables the socket if an EOF occurs. Indicates that something is wrong,
     * probably an error occurred.
     */
    private void detectedPortEOF() {
        port.enableSocket(false);
    }
}
