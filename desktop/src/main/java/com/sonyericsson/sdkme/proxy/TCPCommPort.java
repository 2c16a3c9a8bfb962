package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * TCPCommPort implements javax.comm.SerialPort with a socket (TCP/IP) instead
 * of a serial port.
 */
class TCPCommPort extends SerialPort {

    /** The input stream. */
    private InputStream is = null;

    /** The output stream. */
    private OutputStream os = null;

    /** The socket that a fulfills serial connection. */
    private Socket socket = null;

    /** Shows the status of the socket. */
    private boolean isSocketValid = false;

    /** The port on which the socket should be created. */
    private int port;

    /** The hostname for the socket to connect to. */
    private String hostname;

    /** The timeout for the receiver. */
    private int receiveTimeout = 0;

    /** Shows if the receiver timeout is enabled or not. */
    private boolean receiveTimeoutEnabled = false;

    /**
     * Constructor. The constructor which tries to create a socket.
     * @param hostname the hostname
     * @param port the port
     * @throws IOException if error occurs during socket creation
     */
    protected TCPCommPort(final String hostname, final int port) throws IOException {
        this.hostname = hostname;
        this.port = port;

        // name is the CommPort field, set to "host:port", for example "localhost:1234", and shown
        // by toString.
        name = hostname + ":" + port;

        // The connection is made at once. A failed connect propagates, so no port object exists
        // without a connected socket.
        getOpenSocket();
    }

    /**
     * Returns this object converted to a string.
     * @return the hostname and port
     */
    public String toString() {
        return "TCPCommPort " + name;
    }

    /**
     * Returns an open socket if possible.
     * @return a socket
     * @throws IOException I/O error
     */
    private Socket getOpenSocket() throws IOException {
        // A new socket is opened only while the port is marked invalid, for example after the
        // input stream reported EOF or an error.
        if (!isSocketValid) {
            Util.closeQuietly(socket);
            is = null;
            os = null;
            socket = new Socket(hostname, port);

            /*
             * There's no event saying that a socket is opened but a valid
             * remote host should be at the other end if the socket is valid so
             * enable the socket.
             */
            enableSocket(true);
        }

        return socket;
    }

    /**
     * {@inheritDoc}
     */
    public InputStream getInputStream() throws IOException {
        // Only the input side is wrapped. EOF and read errors change the port state, but write
        // errors on the output stream do not.
        if (is == null) {
            is = new TCPCommInputStream(this, getOpenSocket().getInputStream());
        }
        return is;
    }

    /**
     * {@inheritDoc}
     */
    public OutputStream getOutputStream() throws IOException {
        if (os == null) {
            os = getOpenSocket().getOutputStream();
        }
        return os;
    }

    /**
     * {@inheritDoc}
     */
    public void close() {
        // Close errors are ignored so that every step of the teardown always runs.
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
            }
            os = null;
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
            is = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
        }

        // This runs while the listener is still registered, so it receives the final CD, CTS and
        // DSR events before being dropped.
        enableSocket(false);
        this.listener = null;
        super.close();
    }

    // /////////////////////////////////////////////////////////////////////////
    // ////// All the functions below need to be fulfilled somehow /////////////
    // /////////////////////////////////////////////////////////////////////////
    // TODO If possible: fulfill these methods somehow

    /**
     * {@inheritDoc}
     */
    public void enableReceiveThreshold(int arg0) throws UnsupportedCommOperationException {
        throw new UnsupportedCommOperationException("Not supported by IR driver");
    }

    /**
     * {@inheritDoc}
     */
    public void disableReceiveThreshold() {
    }

    /**
     * {@inheritDoc}
     */
    public boolean isReceiveThresholdEnabled() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public int getReceiveThreshold() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException {
        // The socket timeout is applied first. If the socket rejects it, the stored timeout and
        // the enabled flag stay unchanged.
        setReceiveTimeoutImpl(ms);
        receiveTimeout = ms;
        receiveTimeoutEnabled = true;
    }

    /**
     * {@inheritDoc}
     */
    public void disableReceiveTimeout() {
        receiveTimeoutEnabled = false;
        receiveTimeout = 0;
        try {
            // For Socket.setSoTimeout a value of 0 means reads block with no limit. A failure is
            // ignored because the flags are already cleared.
            setReceiveTimeoutImpl(0);
        } catch (UnsupportedCommOperationException e) {
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isReceiveTimeoutEnabled() {
        return receiveTimeoutEnabled;
    }

    /**
     * {@inheritDoc}
     */
    public int getReceiveTimeout() {
        return receiveTimeout;
    }

    /**
     * {@inheritDoc}
     */
    public void enableReceiveFraming(int arg0) throws UnsupportedCommOperationException {
        throw new UnsupportedCommOperationException("Not supported by IR driver");
    }

    /**
     * {@inheritDoc}
     */
    public void disableReceiveFraming() {
    }

    /**
     * {@inheritDoc}
     */
    public boolean isReceiveFramingEnabled() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public int getReceiveFramingByte() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void setInputBufferSize(int size) {
        try {
            // The buffer size is a hint to the socket. Failures are ignored, and the getters then
            // return 0.
            socket.setReceiveBufferSize(size);
        } catch (SocketException e) {

        }
    }

    /**
     * {@inheritDoc}
     */
    public int getInputBufferSize() {
        int value = 0;
        try {
            value = socket.getReceiveBufferSize();
        } catch (SocketException e) {

        }

        return value;
    }

    /**
     * {@inheritDoc}
     */
    public void setOutputBufferSize(int size) {
        try {
            socket.setSendBufferSize(size);
        } catch (SocketException e) {

        }
    }

    /**
     * {@inheritDoc}
     */
    public int getOutputBufferSize() {
        int value = 0;
        try {
            value = socket.getSendBufferSize();
        } catch (SocketException e) {

        }
        return value;
    }

    // /////////////////////////////////////////////////////////////////////////
    // ////// Helpful methods /////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Tries to set the timeout on the socket.
     * @param timeout the timeout
     * @throws UnsupportedCommOperationException if not supported
     */
    private void setReceiveTimeoutImpl(final int timeout) throws UnsupportedCommOperationException {
        try {
            socket.setSoTimeout(timeout);
        } catch (SocketException e) {
            // The SocketException is not kept as the cause.
            throw new UnsupportedCommOperationException();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // ////// Methods which could be implemented but never will /////////////////
    // /////////////////////////////////////////////////////////////////////////

    /**
     * @return the constant baud rate
     */
    public int getBaudRate() {
        // These fixed values are reported, but setSerialPortParams ignores its arguments.
        return 115200;
    }

    /**
     * @return the constant amount of data bits
     */
    public int getDataBits() {
        return DATABITS_8;
    }

    /**
     * @return the constant amount of stop bits
     */
    public int getStopBits() {
        return STOPBITS_1;
    }

    /**
     * @return the constant parity
     */
    public int getParity() {
        return PARITY_NONE;
    }

    /**
     * {@inheritDoc}
     */
    public void sendBreak(int arg0) {
    }

    /**
     * {@inheritDoc}
     */
    public void setFlowControlMode(int arg0) throws UnsupportedCommOperationException {
    }

    /**
     * {@inheritDoc}
     */
    public int getFlowControlMode() {
        return FLOWCONTROL_NONE;
    }

    /**
     * {@inheritDoc}
     */
    public void setSerialPortParams(int arg0, int arg1, int arg2, int arg3)
            throws UnsupportedCommOperationException {

    }

    /**
     * {@inheritDoc}
     */
    public void setDTR(boolean arg0) {
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDTR() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setRTS(boolean arg0) {
    }

    /**
     * {@inheritDoc}
     */
    public boolean isRTS() {
        // RTS, CTS, DSR and CD all mirror whether the socket is currently valid.
        return isSocketValid;
    }

    /**
     * @return the status of the socket
     */
    public boolean isCTS() {
        return isSocketValid;
    }

    /**
     * @return the status of the socket
     */
    public boolean isDSR() {
        return isSocketValid;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isRI() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCD() {
        return isSocketValid;
    }

    // /////////////////////////////////////////////////////////////////////////
    // ////// Event stuff - implemented (at least partly) ///////////////////
    // /////////////////////////////////////////////////////////////////////////

    /** The event listener. */
    private SerialPortEventListener listener = null;

    /** This event mask indicates if a socket is valid or not. */
    private static final int MASK_CD = 1;

    /** Needed since this event is thrown as no valid socket is connected. */
    private static final int MASK_CTS = 2;

    /** Needed since this event is thrown as no valid socket is connected. */
    private static final int MASK_DSR = 4;

    /**
     * {@inheritDoc}
     */
    public void addEventListener(final SerialPortEventListener listener) throws TooManyListenersException {
        // Only one listener is allowed. Passing null while one is registered replaces it with null
        // instead of throwing.
        if (listener != null && this.listener != null) {
            throw new TooManyListenersException("Not supported by TCP driver");
        }
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    public void removeEventListener() {
        this.listener = null;
    }

    /**
     * {@inheritDoc}
     */
    public void notifyOnDataAvailable(boolean arg0) {
    }

    /**
     * {@inheritDoc}
     */
    public void notifyOnOutputEmpty(boolean arg0) {
    }

    /**
     * {@inheritDoc}
     */
    public void notifyOnCTS(final boolean notify) {
        notifyOnEvent(MASK_CTS, notify);
    }

    /**
     * {@inheritDoc}
     */
    public void notifyOnDSR(final boolean notify) {
        notifyOnEvent(MASK_DSR, notify);
    }

    /**
     * {@inheritDoc}
     */
    public void notifyOnRingIndicator(boolean arg0) {
    }

    /**
     * {@inheritDoc}
     */
    public void notifyOnCarrierDetect(final boolean notify) {
        notifyOnEvent(MASK_CD, notify);
    }

    /**
     * {@inheritDoc}
     */
    public void notifyOnOverrunError(boolean arg0) {
    }

    /**
     * {@inheritDoc}
     */
    public void notifyOnParityError(boolean arg0) {
    }

    /**
     * {@inheritDoc}
     */
    public void notifyOnFramingError(boolean arg0) {
    }

    /**
     * {@inheritDoc}
     */
    public void notifyOnBreakInterrupt(boolean arg0) {
    }

    /** Indicates which event to look for. */
    private int notifyMask = 0;

    /**
     * Sets the notify for an event.
     * @param mask what event to set notify on
     * @param notify what value to set notify to
     */
    private void notifyOnEvent(final int mask, final boolean notify) {
        // Sets or clears bits. For example, CD then DSR on gives 1 | 4 = 5, and CD off then gives
        // 5 & ~1 = 4.
        notifyMask = notify ? (notifyMask | mask) : (notifyMask & ~mask);
    }

    /**
     * Changes the status of the socket. If the status changes and an event
     * listener exists, a CD, CTS and DSR event is sent for each of these
     * events that notification has been enabled for.
     * @param enable true if a valid socket is wanted, false if an invalid socket
     *            is wanted.
     */
    void enableSocket(final boolean enable) {
        // Events are sent only on a real change, so an EOF followed by close() produces one set of
        // events.
        if (isSocketValid != enable) {
            if (listener != null) {
                // The two arrays are parallel: mask i enables event type i.
                int[] eventMasks = {MASK_CD,
                        MASK_CTS,
                        MASK_DSR};

                int[] events = {SerialPortEvent.CD,
                        SerialPortEvent.CTS,
                        SerialPortEvent.DSR};

                for (int i = 0; i < eventMasks.length; i++) {
                    if ((notifyMask & eventMasks[i]) != 0) {
                        // Listeners are called synchronously on the caller's thread before
                        // isSocketValid is updated, so isCD() inside a listener still returns the
                        // old state.
                        listener.serialEvent(new SerialPortEvent(this, events[i], !enable, enable));
                    }
                }
            }
            isSocketValid = enable;
        }
    }
}
