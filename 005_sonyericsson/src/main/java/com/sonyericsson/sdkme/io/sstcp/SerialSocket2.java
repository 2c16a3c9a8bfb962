package com.sonyericsson.sdkme.io.sstcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Client socket over the serial link. It wraps a SerialSocket and lazily creates at most one input
 * stream and one output stream, both only after the connection has opened.
 */
public final class SerialSocket2 {

    private boolean connected;

    private boolean closed;

    private String description;

    private SerialSocketInputStream inputStream = null;
    private SocketOutputStream outputStream = null;

    private SerialSocket connection;

    // -------------------------------------------------------------------------
    /**
     * Create a socket on a newly allocated ephemeral local port.
     * 
     * @param controller The controller of the serial link.
     * @param remotePort The remote port to connect to.
     * @throws IOException If no local port is available.
     */
    public SerialSocket2(
            final SerialSocketController2 controller,
            final int remotePort)
            throws IOException {
        // The local port comes from the controller's ephemeral pool of 1024 to 2047. Allocation
        // throws when all ports are in use.
        this(controller, remotePort, controller.allocatePort());
    }

    // -------------------------------------------------------------------------
    /**
     * Create a socket on the given local port.
     * 
     * @param controller The controller of the serial link.
     * @param remotePort The remote port to connect to.
     * @param localPort The local port to use.
     * @throws IOException If the connection can not be created.
     */
    public SerialSocket2(
            final SerialSocketController2 controller,
            final int remotePort,
            final int localPort)
            throws IOException {
        this.connected = false;
        this.closed = false;
        connection = new SerialSocket(this, controller, remotePort, localPort);
        description = "SerialSocket(" + controller.getEslipLink().getPortName() + "," + localPort + "," + remotePort + ")";
    }

    // -------------------------------------------------------------------------
    /**
     * @return The underlying connection.
     */
    final SerialSocket getConnection() {
        return connection;
    }

    // -------------------------------------------------------------------------
    /**
     * @return A description of the socket with port name and ports.
     */
    public final String toString() {
        return description;
    }

    // -------------------------------------------------------------------------
    /**
     * Get the input stream, connecting first if needed.
     * 
     * @return The input stream of the socket.
     * @throws IOException If the socket is closed or can not connect.
     */
    public final synchronized InputStream getInputStream() throws IOException {
        if (closed) {
            throw new IOException("Can not get input stream of a closed socket!");
        }
        connect();

        // Every call returns the same stream object until close.
        if (inputStream == null) {
            inputStream = new SerialSocketInputStream(connection);
        }

        return inputStream;
    }

    // -------------------------------------------------------------------------
    /**
     * Get the output stream, connecting first if needed.
     * 
     * @return The output stream of the socket.
     * @throws IOException If the socket is closed or can not connect.
     */
    public final synchronized OutputStream getOutputStream() throws IOException {
        if (closed) {
            throw new IOException("Can not get output stream of a closed socket!");
        }
        connect();

        if (outputStream == null) {
            outputStream = new SocketOutputStream(connection);
        }

        return outputStream;
    }

    // -------------------------------------------------------------------------
    /*
     * Wait for the connection to open; marks the socket closed on failure.
     * 
     * @throws IOException
     */
    private void connect() throws IOException {
        // A failed open marks the socket closed, so later stream requests fail at once without
        // waiting again.
        if (connected) {
            return;
        }
        try {
            connection.awaitOpen();
            connected = true;
        } catch (IOException ioe) {
            closed = true;
            throw ioe;
        }
    }

    // -------------------------------------------------------------------------
    /**
     * Close both directions of the socket.
     * 
     * @throws IOException
     */
    public final synchronized void close() throws IOException {
        // connect runs before the closed test, so closing a socket that has not yet connected
        // first waits for it to open.
        connect();
        if (closed) {
            return;
        }
        closed = true;

        try {
            // Closing the output stream flushes it and closes the transmit side. Without a stream,
            // the transmit side is closed directly. Errors are ignored so the receive side is
            // still closed.
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            } else {
                connection.xmtClose();
            }
        } catch (IOException e) {
        }

        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            } else {
                connection.rcvClose();
            }
        } catch (IOException e) {
        }

        // After this the object holds no connection. A repeated close returns early because closed
        // is set.
        connection = null;
        closed = true;
    }
}
