/*
 * Wraps a socket input stream and forwards each call to it, so the owning port learns of a lost
 * connection during ordinary stream use. Read, skip, available, close and reset share one pattern:
 * an IOException calls onStreamError, which passes false to the port's enableSocket, and is then
 * rethrown. The three read methods also call onEndOfStream when the wrapped stream returns -1.
 */
package com.sonyericsson.sdkme.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * Wraps the socket input stream. End of stream or an IOException marks the owning port
 * disconnected.
 */
final class TCPInputStream extends InputStream {
    private InputStream inputStream = null;
    private TCPCommPort port = null;

    TCPInputStream(TCPCommPort port, InputStream inputStream) {
        this.port = port;
        this.inputStream = inputStream;
    }

    public final int read() throws IOException {
        // c starts at 0, so a SocketTimeoutException, caught and dropped below, makes read()
        // return 0 rather than -1 and leaves the port enabled.
        int c = 0;

        try {
            c = this.inputStream.read();
        } catch (SocketTimeoutException ex) {
        } catch (IOException ex) {
            // The port is marked disconnected before the exception is rethrown, so callers
            // catching it already see isCD() false.
            this.onStreamError();
            throw ex;
        }

        // -1 means the peer closed the connection, and it is still returned to the caller.
        if (c == -1) {
            this.onEndOfStream();
        }
        return c;
    }

    public final int read(byte[] buffer) throws IOException {
        // As in read(), a timeout leaves n at 0, so the caller sees zero bytes read and the port
        // stays enabled; only -1 or another IOException disables it.
        int n = 0;

        try {
            n = this.inputStream.read(buffer);
        } catch (SocketTimeoutException ex) {
        } catch (IOException ex) {
            this.onStreamError();
            throw ex;
        }

        if (n == -1) {
            this.onEndOfStream();
        }
        return n;
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int n = 0;

        try {
            n = this.inputStream.read(buffer, offset, length);
        } catch (SocketTimeoutException ex) {
        } catch (IOException ex) {
            this.onStreamError();
            throw ex;
        }

        if (n == -1) {
            this.onEndOfStream();
        }

        return n;
    }

    public final long skip(long skip) throws IOException {
        long skipped = 0L;

        try {
            // skip has no separate timeout catch, and SocketTimeoutException is an IOException, so
            // a timeout here does disable the port.
            skipped = this.inputStream.skip(skip);
        } catch (IOException ex) {
            this.onStreamError();
            throw ex;
        }

        return skipped;
    }

    public final int available() throws IOException {
        int count = 0;

        try {
            count = this.inputStream.available();
        } catch (IOException ex) {
            this.onStreamError();
            throw ex;
        }

        return count;
    }

    public final void close() throws IOException {
        try {
            // A failing close disables the port before rethrowing; a close that succeeds leaves
            // the port's state unchanged.
            this.inputStream.close();
        } catch (IOException ex) {
            this.onStreamError();
            throw ex;
        }
    }

    /**
     * mark has no error path, so it never changes the connection state.
     */
    public final void mark(int readLimit) {
        this.inputStream.mark(readLimit);
    }

    public final void reset() throws IOException {
        try {
            this.inputStream.reset();
        } catch (IOException ex) {
            this.onStreamError();
            throw ex;
        }
    }

    public final boolean markSupported() {
        return this.inputStream.markSupported();
    }

    /**
     * Both helpers make the same call; they differ only in which condition reached them.
     */
    private void onStreamError() {
        this.port.enableSocket(false);
    }

    private void onEndOfStream() {
        this.port.enableSocket(false);
    }
}
