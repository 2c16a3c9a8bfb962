package com.sonyericsson.sdkme.proxy;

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
 * Presents a TCP socket as a javax.comm SerialPort. Line settings are fixed, and the CD, CTS, DSR
 * and RTS lines report whether the socket is connected.
 */
class TCPCommPort extends SerialPort {
    /**
     * InputStream buffer.
     */
    private InputStream inputStream = null;

    /**
     * OutputStream buffer.
     */
    private OutputStream outputStream = null;

    /**
     * Socket object.
     */
    private Socket socket = null;

    /**
     * Indicate if socket is connected or not.
     */
    private boolean connected = false;

    /**
     * Port of this CommDevice.
     */
    private int port;

    /**
     * Host of this CommDevice.
     */
    private String host;

    /**
     * Socket timeout in millisecond.
     */
    private int receiveTimeout = 0;

    /**
     * Timeout enabled flag.
     */
    private boolean receiveTimeoutEnabled = false;

    /**
     * Listener for serial event.
     */
    private SerialPortEventListener eventListener = null;

    // Serial event flags etc.
    /**
     * Bitfield containing what serial port event to listen to
     * (1 = carrier detect, 2 = CTS, 4 = DSR).
     */
    private int eventMask = 0;

    /**
     * Class constructor, set the host, port and name for this class
     * and open the socket connection.
     * @param host The host we want the communication end point to be.
     * @param port The port we want the communication end point to be.
     * @throws IOException If the socket cannot be opened.
     */
    protected TCPCommPort(final String host, final int port) throws IOException {
        this.host = host;
        this.port = port;
        // The port name is "host:port"; host "phone" and port 5000 give "phone:5000".
        this.name = host + ":" + port;
        // The socket connects in the constructor, so a failed connect throws IOException and no
        // port object is produced.
        openSocket();
    }

    /**
     * Class toString() method.
     * @return TCPCommPort name.
     */
    public String toString() {
        return "TCPCommPort " + name;
    }

    /**
     * Establish socket connection.
     * @return The socket connection.
     * @throws IOException If the socket cannot be opened.
     */
    private Socket openSocket() throws IOException {
        // A new socket is opened only while disconnected, so both stream getters share one socket.
        // After the input stream reports end of stream or an error, the next call opens a new one.
        if (!connected) {
            inputStream = null;
            outputStream = null;
            socket = new Socket(host, port);
            // setConnected fires the masked line events to any listener before it changes the
            // flag.
            setConnected(true);
        }
        return socket;
    }

    /**
     * Return the Socket connection's InputStream object. Initialize if needed.
     * @return InputStream.
     * @throws IOException If the socket cannot be opened.
     */
    public InputStream getInputStream() throws IOException {
        if (inputStream == null) {
            // The wrapper marks the port disconnected on end of stream or a read error. The
            // wrapped stream is created once and cached until close() or a reconnect.
            inputStream = new TCPInputStream(this,
                    openSocket().getInputStream());
        }
        return inputStream;
    }

    /**
     * Return the Socket connection's OutputStream object. Initialize if needed.
     * @return OutputStream.
     * @throws IOException If the socket cannot be opened.
     */
    public OutputStream getOutputStream() throws IOException {
        if (outputStream == null) {
            // The output stream is returned unwrapped, so write failures never change the
            // connection state.
            outputStream = openSocket().getOutputStream();
        }
        return outputStream;
    }

    /**
     * Close communication port.
     */
    public void close() {
        // Streams are closed before the socket. Each close failure is ignored so the rest of the
        // teardown always runs.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                // Ignore
            }
            outputStream = null;
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // Ignore
            }
            inputStream = null;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Ignore
            }
            socket = null;
        }

        // This runs while eventListener is still set, so a registered listener gets the disconnect
        // events. Clearing the listener first would suppress them.
        setConnected(false);

        eventListener = null;

        // The base class is closed last, after all socket resources are released.
        super.close();
    }

    /**
     * @param threshold Number of bytes to use as threshold.
     * @throws UnsupportedCommOperationException Not supported by IR driver
     * @see javax.comm.CommPort#enableReceiveThreshold(int)
     */
    public void enableReceiveThreshold(final int threshold)
            throws UnsupportedCommOperationException {
        // Receive thresholds are not supported. The matching getters always report disabled and 0.
        throw new UnsupportedCommOperationException("Not supported by IR driver");
    }

    /**
     * @see javax.comm.CommPort#disableReceiveThreshold()
     */
    public void disableReceiveThreshold() {
    }

    /**
     * @return Boolean indicate if Threshold is enabled
     * @see javax.comm.CommPort#isReceiveThresholdEnabled()
     */
    public boolean isReceiveThresholdEnabled() {
        return false;
    }

    /**
     * @return Current Threshold value.
     * @see javax.comm.CommPort#getReceiveThreshold()
     */
    public int getReceiveThreshold() {
        return 0;
    }

    /**
     * @param timeout milliseconds we want the socket timeout to be.
     * @throws UnsupportedCommOperationException If socket timeout not supported.
     * @see javax.comm.CommPort#enableReceiveTimeout(int)
     */
    public void enableReceiveTimeout(final int timeout)
            throws UnsupportedCommOperationException {
        // The socket timeout is set first. If it fails, the exception propagates and the stored
        // timeout and flag keep their old values.
        setSocketTimeout(timeout);
        receiveTimeout = timeout;
        receiveTimeoutEnabled = true;
    }

    /**
     * @see javax.comm.CommPort#disableReceiveTimeout()
     */
    public void disableReceiveTimeout() {
        // The stored state is cleared even if the socket call fails. A timeout of 0 makes socket
        // reads wait without limit.
        receiveTimeoutEnabled = false;
        receiveTimeout = 0;

        try {
            setSocketTimeout(0);
        } catch (UnsupportedCommOperationException ex) {
            // Ignore
        }
    }

    /**
     * Indicate whether socket timeout is enabled.
     * @return true - if the receive timeout is enabled.
     * @see javax.comm.CommPort#isReceiveTimeoutEnabled()
     */
    public boolean isReceiveTimeoutEnabled() {
        return receiveTimeoutEnabled;
    }

    /**
     * @return Current timeout value getReceiveTimeout().
     * @see javax.comm.CommPort#getReceiveTimeout()
     */
    public int getReceiveTimeout() {
        return receiveTimeout;
    }

    /**
     * @param framing to be enabled.
     * @throws UnsupportedCommOperationException Not supported by IR driver.
     * @see javax.comm.CommPort#enableReceiveFraming(int)
     */
    public void enableReceiveFraming(final int framing)
            throws UnsupportedCommOperationException {
        // Framing is not supported. The matching getters always report disabled and byte 0.
        throw new UnsupportedCommOperationException("Not supported by IR driver");
    }

    /**
     * @see javax.comm.CommPort#disableReceiveFraming()
     */
    public void disableReceiveFraming() {
    }

    /**
     * @return boolean whether framing is enable.
     * @see javax.comm.CommPort#isReceiveFramingEnabled()
     */
    public boolean isReceiveFramingEnabled() {
        return false;
    }

    /**
     * @return int reveive framing byte.
     * @see javax.comm.CommPort#getReceiveFramingByte()
     */
    public int getReceiveFramingByte() {
        return 0;
    }

    /**
     * @param size Input buffer size.
     * @see javax.comm.CommPort#setInputBufferSize(int)
     */
    public void setInputBufferSize(final int size) {
        try {
            // The size only goes to the socket as its receive buffer setting. A SocketException
            // leaves the setting unchanged, with no error reported.
            socket.setReceiveBufferSize(size);
        } catch (SocketException e) {
            // Ignore
        }
    }

    /**
     * @return Input receive buffer size.
     * @see javax.comm.CommPort#getInputBufferSize()
     */
    public int getInputBufferSize() {
        int size = 0;
        try {
            // Returns 0 if the socket cannot report its buffer size.
            size = socket.getReceiveBufferSize();
        } catch (SocketException e) {
            // Ignore
        }
        return size;
    }

    /**
     * @param size Output buffer size.
     * @see javax.comm.CommPort#setOutputBufferSize(int)
     */
    public void setOutputBufferSize(final int size) {
        try {
            socket.setSendBufferSize(size);
        } catch (SocketException e) {
            // Ignore
        }
    }

    /**
     * @return Output buffer size.
     * @see javax.comm.CommPort#getOutputBufferSize()
     */
    public int getOutputBufferSize() {
        int size = 0;
        try {
            // Returns 0 if the socket cannot report its buffer size.
            size = socket.getSendBufferSize();
        } catch (SocketException e) {
            // Ignore
        }
        return size;
    }

    /**
     * Set the socket timeout value.
     * @param timeout value in millisecond.
     * @throws UnsupportedCommOperationException If socket timeout not supported.
     */
    private void setSocketTimeout(final int timeout) throws
            UnsupportedCommOperationException {
        try {
            socket.setSoTimeout(timeout);
        } catch (SocketException e) {
            // A SocketException is turned into the comm exception type that callers of
            // enableReceiveTimeout expect. The original exception is not attached.
            throw new UnsupportedCommOperationException();
        }
    }

    //
    // Methods from "SerialPort"
    //

    /**
     * @return baudrate (NOTE, this method always return 115200)
     * @see javax.comm.SerialPort#getBaudRate()
     */
    public int getBaudRate() {
        // These line settings are constant, because setSerialPortParams and setFlowControlMode
        // ignore their arguments.
        return 115200;
    }

    /**
     * @return Data bits of the port (For this method it always return 8)
     * @see javax.comm.SerialPort#getDataBits()
     */
    public int getDataBits() {
        return SerialPort.DATABITS_8;
    }

    /**
     * @return Stop bit of the port (For this method it always return 1)
     * @see javax.comm.SerialPort#getStopBits()
     */
    public int getStopBits() {
        return SerialPort.STOPBITS_1;
    }

    /**
     * @return Parity bits of the port (For this method it always return "No Parity")
     * @see javax.comm.SerialPort#getParity()
     */
    public int getParity() {
        return SerialPort.PARITY_NONE;
    }

    /**
     * Send a data break.
     * @param duration in millisecond.
     * @see javax.comm.SerialPort#sendBreak(int)
     */
    public void sendBreak(final int duration) {
    }

    /**
     * Set Flow Control Mode (That method does nothing)
     * @param flowcontrol - indicate if the flow control would turn on or off.
     * @see javax.comm.SerialPort#setFlowControlMode(int)
     */
    public void setFlowControlMode(final int flowcontrol) {
    }

    /**
     * @return FlowControl mode getFlowControlMode() (It always return "No Flow Control Mode"
     * @see javax.comm.SerialPort#getFlowControlMode()
     */
    public int getFlowControlMode() {
        return SerialPort.FLOWCONTROL_NONE;
    }

    /**
     * @param baudrate
     * @param dataBits
     * @param stopBits
     * @param parity
     * @see javax.comm.SerialPort#setSerialPortParams(int, int, int, int)
     */
    public void setSerialPortParams(final int baudrate,
            final int dataBits, final int stopBits, final int parity) {
    }

    //
    // Methods from "SerialPort Control Lines"
    // These methods don't do anything for this class.
    //

    /**
     * @param valid
     * @see javax.comm.SerialPort#setDTR(boolean)
     */
    public void setDTR(final boolean valid) {
    }

    /**
     * @return boolean
     * @see javax.comm.SerialPort#isDTR()
     */
    public boolean isDTR() {
        // DTR and RI are always false. The other control lines follow the connected flag.
        return false;
    }

    /**
     * @param valid
     * @see javax.comm.SerialPort#setRTS(boolean)
     */
    public void setRTS(final boolean valid) {
    }

    /**
     * @return boolean if RTS continue transmission request
     * @see javax.comm.SerialPort#isRTS()
     */
    public boolean isRTS() {
        // RTS, CTS, DSR and CD all mirror the socket's connected state.
        return connected;
    }

    /**
     * @return boolean if CTS ready to send or not
     * @see javax.comm.SerialPort#isCTS()
     */
    public boolean isCTS() {
        return connected;
    }

    /**
     * @return boolean if DSR data or terminal set or not.
     * @see javax.comm.SerialPort#isDSR()
     */
    public boolean isDSR() {
        return connected;
    }

    /**
     * @return boolean if RI ringing or not
     * @see javax.comm.SerialPort#isRI()
     */
    public boolean isRI() {
        return false;
    }

    /**
     * @return boolean if CD carrier is established or not
     * @see javax.comm.SerialPort#isCD()
     */
    public boolean isCD() {
        return connected;
    }

    //
    // Methods from "SerialPort Events".
    //

    /**
     * @param listener
     * @throws TooManyListenersException If not supported by the driver.
     * @see javax.comm.SerialPort#addEventListener(javax.comm.SerialPortEventListener)
     */
    public void addEventListener(final SerialPortEventListener listener)
            throws TooManyListenersException {
        // Only one listener is allowed, so adding a second non-null listener throws. Passing null
        // always succeeds and clears the current listener.
        if (listener != null && eventListener != null) {
            throw new TooManyListenersException("Not supported by TCP driver");
        } else {
            eventListener = listener;
        }
    }

    /**
     * @see javax.comm.SerialPort#removeEventListener()
     */
    public void removeEventListener() {
        eventListener = null;
    }

    /**
     * Send notification for data that is ready to receive or not.
     * @param enable - boolean for data true - data ready to receive or false - no data ready.
     * @see javax.comm.SerialPort#notifyOnDataAvailable(boolean)
     */
    public void notifyOnDataAvailable(final boolean enable) {
    }

    /**
     * Notify if the output is empty or not.
     * @param enable - boolean true - it's empty else its not.
     * @see javax.comm.SerialPort#notifyOnOutputEmpty(boolean)
     */
    public void notifyOnOutputEmpty(final boolean enable) {
    }

    /**
     * Notify if the CTS is switched or not.
     * @param enable - boolean if the CTS is switched.
     * @see javax.comm.SerialPort#notifyOnCTS(boolean)
     */
    public void notifyOnCTS(final boolean enable) {
        // Mask bit 2 must match the CTS entry in setConnected's flags table.
        updateEventMask(2, enable);
    }

    /**
     * Notify if the DSR is switched or not.
     * @param enable - boolean if DSR is switched.
     * @see javax.comm.SerialPort#notifyOnDSR(boolean)
     */
    public void notifyOnDSR(final boolean enable) {
        // Mask bit 4 must match the DSR entry in setConnected's flags table.
        updateEventMask(4, enable);
    }

    /**
     * Notify if the RI is switched or not.
     * @param enable - indicate if the RI is switched.
     * @see javax.comm.SerialPort#notifyOnRingIndicator(boolean)
     */
    public void notifyOnRingIndicator(final boolean enable) {
    }

    /**
     * Notify if the CD is successfully established.
     * @param enable - indicate whether or not it's established.
     * @see javax.comm.SerialPort#notifyOnCarrierDetect(boolean)
     */
    public void notifyOnCarrierDetect(final boolean enable) {
        // Mask bit 1 must match the CD entry in setConnected's flags table.
        updateEventMask(1, enable);
    }

    /**
     * @param enable
     * @see javax.comm.SerialPort#notifyOnOverrunError(boolean)
     */
    public void notifyOnOverrunError(final boolean enable) {
    }

    /**
     * @param enable
     * @see javax.comm.SerialPort#notifyOnParityError(boolean)
     */
    public void notifyOnParityError(final boolean enable) {
    }

    /**
     * @param enable
     * @see javax.comm.SerialPort#notifyOnFramingError(boolean)
     */
    public void notifyOnFramingError(final boolean enable) {
    }

    /**
     * @param enable
     * @see javax.comm.SerialPort#notifyOnBreakInterrupt(boolean)
     */
    public void notifyOnBreakInterrupt(final boolean enable) {
    }

    /**
     * Update the serial port event mask.
     * @param flag that indicates what serial port event we are concerned with.
     * @param enable True if the port should be notified, otherwise false.
     */
    private void updateEventMask(final int flag,
            final boolean enable) {
        if (enable) {
            // Example: from mask 0, enabling CTS (2) and then DSR (4) gives 6. Disabling CTS
            // afterwards leaves 4.
            eventMask |= flag;
        } else {
            eventMask &= ~flag;
        }
    }

    /**
     * Set the connection state.
     * @param newState True if connection should be enabled, otherwise False.
     */
    final void setConnected(final boolean newState) {
        // Events fire only on a real change, so repeating the current state sends nothing.
        if (connected != newState) {
            if (eventListener != null) {
                // Mask bits and the event types they report.
                int[] flags = {1, 2, 4};
                int[] evtId = {SerialPortEvent.CD, SerialPortEvent.CTS, SerialPortEvent.DSR};
                // Events go out in CD, CTS, DSR order, and only for bits set in eventMask.
                for (int i = 0; i < flags.length; i++) {
                    int flag = flags[i];
                    if ((eventMask & flag) != 0) {
                        // The old value is !newState and the new value is newState. The event
                        // fires before connected is updated, so a listener calling isCD() still
                        // sees the previous state.
                        eventListener.serialEvent(new SerialPortEvent(this, evtId[i], !newState, newState));
                    }
                }
            }

            connected = newState;
        }
    }
}
