package com.sonyericsson.sdkme.io.eslip;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.io.sstcp.DataSegment;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController2;
import com.sonyericsson.sdkme.proxy.SerialPortDetector;
import com.sonyericsson.sdkme.proxy.SignalState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * Sends and receives SLIP-framed segments over a javax.comm serial port, and switches the handset
 * into SSTCP mode with an AT command. Open, close, start and stop are synchronized with each
 * other.
 */
public class EslipConnection implements SerialPortEventListener {
    private SerialParameters params;
    private CommPortIdentifier portIdentifier;
    private OutputStream outputStream;
    private InputStream inputStream;

    private SerialPort serialPort;

    private boolean sstcpMode = false;
    private boolean portOpen = false;
    int maximumSegment;
    private static final byte HDLC_SYNCH_BYTE = (byte) 0xC0;
    private static final byte HDLC_ESCAPE_BYTE = (byte) 0xDB;
    private byte[] escapeBuffer;
    byte[] readBuffer; // currently used read buffer
    byte[][] readBuffers; // read buffer queue

    /**
     * One length per slot in readBuffers. rbqNextIn and rbqNextOut index into both.
     */
    int[] readBufferLengths = new int[10];
    int rbqNextIn = 0; // points to next buffer to use
    int rbqNextOut = 0; // points to next buffer to read.
    final Object lock = new Object();
    int readPtr = 0;
    boolean readFoundStartCode = false;
    private PipedOutputStream pipedOutput = null;
    public PrintStream debugStream = null;
    private SlipReader reader = null;
    private SerialSocketController2 sstcpListener = null;
    private String logPrefix;
    Logger logger;
    long numDroppedSegments = 0;
    // 3: state not yet known, it is read from the port; 2: disconnected
    private int connectionState = 3;

    public EslipConnection(SerialParameters params) {
        this(params, null);
    }

    public EslipConnection(SerialParameters params, Logger logger) {
        this.logger = logger;
        // The parameters are cloned, so the restore in setConnectionParameters changes this
        // instance's object, not the caller's.
        this.params = (SerialParameters) params.clone();
        this.maximumSegment = SerialParameters.maxSegSizeToInt(params.getMaximumSegmentSize());
        // Room for a fully escaped frame: every payload byte may become two bytes, plus a sync
        // byte at each end. With maximumSegment 100 this is 202 bytes. issueATCommand also builds
        // the AT command here, so a command may be at most length minus 2 characters long, leaving
        // room for CR LF.
        this.readBuffer = new byte[(maximumSegment << 1) + 2];
        // Same worst-case size as readBuffer, so sendSegment never overruns it for any length it
        // accepts (up to maximumSegment).
        this.escapeBuffer = new byte[(maximumSegment << 1) + 2];
        // Ten queue slots, matching the ten entries of readBufferLengths.
        this.readBuffers = new byte[10][maximumSegment + 1];
        this.logPrefix = "ESLIPConnection(" + params.getInterfaceName() + "): ";
    }

    @Override
    public String toString() {
        return logPrefix;
    }

    public final String getPortName() {
        return params.getInterfaceName();
    }

    public final SerialParameters getParams() {
        return params;
    }

    // ***********************************************************************
    // PUBLIC METHODS
    // ***********************************************************************

    /**
     * Open the comm port, apply the connection parameters and get the input
     * and output streams associated with the port.
     * 
     * @throws ESLIPException
     *             Unable to open or configure the comm port
     * @throws PortInUseException2
     *             Comm Port is in use
     */
    public final synchronized void openCommPort(){
        try {
            if (this.logger != null) {
                this.logger.log("SLIP.openCommPort() called. Port=" + this.params.getInterfaceName(), 2);
            }

            // It is possible this would get called when the port is already opened.
            // If that is the case, there is no need to try to open it again.
            if (this.portOpen) {
                if (this.logger != null) {
                    this.logger.log("SLIP.openCommPort() return (already open)", 2);
                }
                return;
            }

            try {
                this.portIdentifier = CommPortIdentifier.getPortIdentifier(this.params.getInterfaceName());
            } catch (NoSuchPortException e) {
                if (this.logger != null) {
                    this.logger.log("SLIP.openCommPort() NoSuchPortException", 3);
                }
                throw new ESLIPException("Open Failed. No Such Port Name: " + this.params.getInterfaceName());
            }

            try {
                // Waits up to 400 ms for the current owner to release the port before
                // PortInUseException.
                this.serialPort = (SerialPort) this.portIdentifier.open("ESLIP Connection", 400);
            } catch (PortInUseException e) {
                if (this.logger != null) {
                    this.logger.log("SLIP.openCommPort() PortInUseException", 3);
                }
                throw new PortInUseException2(this.params.getInterfaceName(), e.currentOwner);
            }

            // we must ascertain whether the cable is plugged - see serialEvent() below
            this.connectionState = 3;

            // Before we go any further, lets make notification of all serial port events that we know about
            try {
                // The listener is registered before the streams and the reader exist. If this
                // registration fails, the failure is only logged and opening continues.
                this.serialPort.addEventListener(this);
                this.serialPort.notifyOnCTS(true);
                this.serialPort.notifyOnDSR(true);
                this.serialPort.notifyOnRingIndicator(true);
                this.serialPort.notifyOnCarrierDetect(true); // same as DCD
            } catch (TooManyListenersException e) {
                this.logger.log("ESLIPConnection: notifyOnDeath java.util.TooManyListenersException", 3);
            }

            // set up the communications parameters before we open up the outside
            // world.
            try {
                setConnectionParameters();
            } catch (ESLIPException e) {
                if (this.logger != null) {
                    this.logger.log("SLIP.openCommPort() ESLIPConnectionException Message=" + e.getMessage() + " Closing port...", 3);
                }
                // The port is released again so that portOpen stays false and a later call can
                // retry the open.
                this.serialPort.close();
                throw e;
            }

            try {
                this.outputStream = this.serialPort.getOutputStream();
                this.inputStream = this.serialPort.getInputStream();
            } catch (IOException e) {
                if (this.logger != null) {
                    this.logger.log("SLIP.openCommPort() IOException. Unable to open input and output streams. Message=" + e.getMessage(), 3);
                }
                this.serialPort.close();
                throw new ESLIPException("Unable to open input and output streams.");
            }

            this.reader = new SlipReader(this);
            this.reader.start();

            // Set only after the reader has started. Any earlier exception leaves the port marked
            // closed.
            this.portOpen = true;

            if (this.logger != null) {
                this.logger.log("SLIP.openCommPort() return", 0);
            }
        } catch (Throwable thrown) {
            // Rethrows whatever was raised, including ESLIPException and PortInUseException2, as
            // the original object and without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Closeup the Comm Port. This will stop the Comm Port Thread if it is still
     * running, close the Output Stream and Input Stream, and close the Comm
     * Port
     */
    public final synchronized void closeCommPort() {
        if (this.logger != null) {
            this.logger.log("eslip.closeCommPort start", 3);
        }
        if (!this.portOpen) {
            if (this.logger != null) {
                this.logger.log("eslip.closeCommPort return - not open!", 0);
            }
            return; // already closed
        }

        // remove the event listener
        this.sstcpListener = null;

        if (this.logger != null) {
            this.logger.log("eslip.closeCommPort calling stopSstcpMode()", 3);
        }
        // The listener is cleared first so that events raised during shutdown do not call
        // onCablePulled. The terminate segment must go out while the output stream is still open.
        stopSstcpMode();

        if (this.logger != null) {
            this.logger.log("eslip.closeCommPort returned from stopSstcpMode()", 0);
        }

        if (this.logger != null) {
            this.logger.log("eslip.closeCommPort killing inputStreamReader()", 0);
        }
        // The reader is stopped before the streams are closed, so it is not left reading from a
        // closed stream.
        this.reader.kill();

        if (this.logger != null) {
            this.logger.log("eslip.closeCommPort inputStreamReader is dead!", 0);
        }
        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        } catch (IOException e) {
            if (this.logger != null) {
                this.logger.log("eslip.closeCommPort IOException while closing input- and output-stream. Message=" + e.getMessage(),
                                -1);
            }
        }

        if (this.logger != null) {
            this.logger.log("eslip.closeCommPort closing Serial Port ...", 2);
        }
        if (this.serialPort != null) {
            // DTR and RTS are dropped and a 100 ms break is sent before the port is released.
            this.serialPort.setDTR(false);
            this.serialPort.setRTS(false);
            this.serialPort.sendBreak(100);
            this.serialPort.close();
            // With the port null, isStateExpected returns false for every state.
            this.serialPort = null;
        }
        if (this.logger != null) {
            this.logger.log("eslip.closeCommPort Serial Port closed", 0);
        }

        // Cleared last. Any earlier return leaves the flag as it was.
        this.portOpen = false;
    }

    /**
     * Start simulating the serial socket.
     * <p>
     * Will issue the AT command and send the handset over to SSTCP mode.
     * 
     * @param atCommand
     *            AT Command sent to the handset to switch to SerialSocket
     *            protocol
     * @throws ESLIPException
     *             Unable to communicate with the handset
     */
    public final synchronized void startSstcpMode(String atCommand) {
        try {
            if (this.logger != null) {
                this.logger.log("SLIP.startSstcpMode() called. atCommand=" + atCommand, 2);
            }
            // It is possible this would get called when we are already in SSTCP
            // Mode ("SerialSocket Mode"). If that is the case, there is no need to
            // do all of the following as we are already in SSTCP mode.
            if (this.sstcpMode) {
                if (this.logger != null) {
                    this.logger.log("SLIP.startSstcpMode() return (already started)", 2);
                }
                return;
            }
            // If the Comm Port is not open, then lets open it.
            boolean openedHere = false;
            if (!(this.portOpen)) {
                openedHere = true;
                openCommPort();
            }

            try {
                if (this.logger != null) {
                    this.logger.log("SLIP.startSstcpMode() Read AT CMD timeout = " + this.params.getReadAtCmdTimeout(), 0);
                }

                // stop the input stream thread and handle reading from it here
                if (this.logger != null) {
                    this.logger.log("SLIP.startSstcpMode() Pausing input stream reader...", 0);
                }
                // The reader must stay paused while issueATCommand reads into readBuffer directly.
                // Every exit path below resumes it or closes the port.
                this.reader.pause();

                // Before doing io with the phone, must check if the comm port is
                // connected to the phone
                final String os = System.getProperty("os.name");
                // The cable check is done only on Windows. Elsewhere the AT command is sent
                // without it.
                if (os != null && os.startsWith("Windows")) {
                    // 2: disconnected
                    if (isStateExpected(2)) {
                        if (this.logger != null) {
                            this.logger.log("SLIP.startSstcpMode() No connection to phone via " + this.params.getInterfaceName(), 1);
                        }
                        throw new ESLIPException("No connection to phone via " + this.params.getInterfaceName());
                    }
                }

                // next we issue the AT command that will switch the phone over to
                // emulated serial socket mode
                if (atCommand != null && atCommand.length() > 0) {
                    // A null or empty command skips the handshake entirely. The connection then
                    // enters SSTCP mode with only the timeout reset.
                    try {
                        if (this.logger != null) {
                            this.logger.log("SLIP.startSstcpMode() Issuing AT command...", 0);
                        }
                        issueATCommand(atCommand);
                    } catch (ESLIPException e) {

                        // perform a sstcp hard terminate, sleep and then reissue at
                        // at command
                        issueSstcpHardTerminate();
                        try {
                            Thread.sleep(this.params.getReadAtCmdTimeout());
                        } catch (InterruptedException io) {
                            // do nothing
                        }

                        // now try to reissue the AT command
                        if (this.logger != null) {
                            this.logger.log("SLIP.startSstcpMode() Sending AT Command again...", 1);
                        }
                        // This is the single retry. If it fails, the exception is handled by the
                        // outer catch clauses below, like a first failure.
                        issueATCommand(atCommand);
                    }
                }
            } catch (IOException e) {
                if (this.logger != null) {
                    this.logger.log("SLIP.startSstcpMode() IOException. Message=" + e.getMessage(), 3);
                }
                // The port is closed only if this call opened it, so the port is left in the state
                // the caller had.
                if (openedHere) {
                    if (this.logger != null) {
                        this.logger.log("SLIP.startSstcpMode() IOException. Closing com port", 0);
                    }
                    closeCommPort();
                } else {
                    // Resume the event handling so it doesn't get wedged!
                    setReceiveTimeout(); // sets enable or disable!
                    // setReceiveTimeout, called just above, undoes the read AT timeout that
                    // issueATCommand left on the port.
                    if (this.logger != null) {
                        this.logger.log("SLIP.startSstcpMode() IOException. Resuming reader", 0);
                    }
                    this.reader.resumeReader();
                }
                throw new ESLIPException("Unable to handshake with handset: " + e.getMessage());
            } catch (ESLIPException e) {
                if (this.logger != null) {
                    this.logger.log("SLIP.startSstcpMode() ESLIPConnectionException Message=" + e.getMessage(), 3);
                }
                if (openedHere) {
                    if (this.logger != null) {
                        this.logger.log("SLIP.startSstcpMode() ESLIPConnectionException. Closing com port", 0);
                    }
                    closeCommPort();
                } else {
                    // Resume the event handler so it doesn't get wedged!
                    setReceiveTimeout(); // sets enable or disable!
                    if (this.logger != null) {
                        this.logger.log("SLIP.startSstcpMode() ESLIPConnectionException. Resuming reader", 0);
                    }
                    this.reader.resumeReader();
                }
                throw e;
            }
            // set the timeout for the port...
            setReceiveTimeout();
            if (this.logger != null) {
                this.logger.log("SLIP.startSstcpMode() Resuming input stream reader...", 0);
            }
            // issueATCommand replaced the receive timeout with the read AT timeout. The configured
            // receive timeout, restored just above, must be in place before the reader resumes.
            this.reader.resumeReader();

            // Set only after a successful handshake, so a failed attempt leaves the flag false and
            // a later call performs the whole sequence again.
            this.sstcpMode = true;
            if (this.logger != null) {
                this.logger.log("SLIP.startSstcpMode() return", 0);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Stop Emulated Serial Socket mode.
     */
    public final synchronized void stopSstcpMode() {
        if (this.logger != null) {
            this.logger.log("SLIP.stopSstcpMode() called", 2);
        }
        if (!this.sstcpMode) {
            if (this.logger != null) {
                this.logger.log("SLIP.stopSstcpMode() return (already stopped)", 2);
            }
            return;
        }
        // Issue a Hard SSTCP Terminate in any case.
        try {
            issueSstcpHardTerminate();
        } catch (IOException e) {
            if (this.logger != null) {
                this.logger.log("SLIP.stopSstcpMode() IOException while issuing a hard SSTCP terminate. Message=" + e.getMessage(), 3);
            }
        }
        // The mode is cleared even when the terminate segment could not be written.
        this.sstcpMode = false;
        if (this.logger != null) {
            this.logger.log("SLIP.stopSstcpMode() return", 0);
        }
    }

    /**
     * Not synchronized. closeCommPort clears this again.
     */
    public final void setSstcpListener(SerialSocketController2 sstcpListener) {
        this.sstcpListener = sstcpListener;
    }

    // ***********************************************************************
    // PUBLIC SerialPortEventListener METHODS
    // ***********************************************************************
    /**
     * This method is called by the event notification thread when a
     * serialEvent occurs. The intent here is to determine when the comm port
     * disconnects from the phone.
     */
    @Override
    public void serialEvent(SerialPortEvent ev) {
        // 2: disconnected
        SerialSocketController2 listener = this.sstcpListener;
        if (listener != null && isStateExpected(2)) {
            // The event type is ignored, and ev may be null when called from handleIoError. The
            // listener is notified only when one is set and the state reads as disconnected.
            if (this.logger != null) {
                this.logger.log("SLIP.serialEvent() Detected connection went down on " + this.params.getInterfaceName(), 3);
            }
            listener.onCablePulled();
        }
    }

    /**
     * Flush the comm port input stream by performing a read. Use the readBuffer
     * that is this class's internal read buffer.
     */
    private void flushInput() {
        // Just perform a read, although nothing is being done with the data.
        // This effectively just flushes the input buffer. Do this all again
        // if the buffer was full ...
        int numCharsRead = this.readBuffer.length;
        // numCharsRead starts at the buffer length to force the first read. The loop keeps reading
        // while a read fills the whole buffer and stops on a short read, 0 or -1. It relies on a
        // receive timeout being enabled so that reads return.
        while (true) {
            if (numCharsRead != this.readBuffer.length)
                break;
            numCharsRead = readFromPort(this.readBuffer, 0, this.readBuffer.length);
            if (numCharsRead > 0) {
                // Do nothing.
            }
        }
    }

    /**
     * Set the Timeout value in the Serial Comm Port.
     */
    private void setReceiveTimeout() {
        try {
            int timeout = this.params.getReceiveTimeout();
            // Zero or a negative value disables the timeout, and port reads then block until data
            // arrives.
            if (timeout > 0) {
                this.serialPort.enableReceiveTimeout(timeout);
            } else {
                this.serialPort.disableReceiveTimeout();
            }
        } catch (javax.comm.UnsupportedCommOperationException e) {
            if (this.logger != null) {
                this.logger.log("SLIP.setTimeoutParameter() UnsupportedCommOperationException. Message=" + e.getMessage(), 3);
            }
        }
    }

    private void setConnectionParameters() throws ESLIPException {
        if (this.logger != null) {
            this.logger.log("SLIP.setConnectionParameters() called", 0);
        }
        // save a copy of the current configuration
        // in case the Serial Port does not support our params
        int oldBaudRate = this.serialPort.getBaudRate();
        int oldDataBits = this.serialPort.getDataBits();
        int oldStopBits = this.serialPort.getStopBits();
        int oldParity = this.serialPort.getParity();
        int oldFlowControl = this.serialPort.getFlowControlMode();

        try {
            this.serialPort.setSerialPortParams(this.params.getBaudRate(), this.params.getDatabits(), this.params.getStopbits(), this.params.getParity());
        } catch (javax.comm.UnsupportedCommOperationException e) {
            if (this.logger != null) {
                this.logger.log("SLIP.setConnectionParameters() UnsupportedCommOperationException. message=" + e.getMessage(), 1);
            }

            // Restore the old parameters
            if (this.logger != null) {
                this.logger.log("SLIP.setConnectionParameters() UnsupportedCommOperationException. Setting old parameters.", 1);
            }
            // The port's previous settings are copied into this instance's parameters, so the
            // parameters report what the port is actually using.
            this.params.setBaudRate(oldBaudRate);
            this.params.setDatabits(oldDataBits);
            this.params.setStopbits(oldStopBits);
            this.params.setParity(oldParity);
            throw new ESLIPException("Unsupported parameter");
        }

        try {
            // javax.comm flow-control constants are bit flags, so the input and output modes are
            // combined with OR.
            this.serialPort.setFlowControlMode(this.params.getFlowControlIn() | this.params.getFlowControlOut());
        } catch (javax.comm.UnsupportedCommOperationException e) {
            if (this.logger != null) {
                this.logger.log("SLIP.setConnectionParameters() UnsupportedCommOperationException message=" + e.getMessage(), 3);
            }
            throw new ESLIPException("Unsupported flow control");
        }
        if (this.logger != null) {
            this.logger.log("SLIP.setConnectionParameters() return", 0);
        }
    }

    /**
     * Issue an AT Command to the serial port.
     * 
     * @param atCommand
     *            - AT Command to send to the Comm Port
     * @throws ESLIPException
     *             Comm Port Exception in issuing an AT Command
     */
    private void issueATCommand(String atCommand) throws IOException, ESLIPException {
        final String CONNECT_RESPONSE = "CONNECT";
        if (this.logger != null) {
            this.logger.log("SLIP.issueATCommand() called. atCommand=" + atCommand, 2);
        }

        try {
            // Without this timeout the reads in flushInput and in the response loop below may
            // block.
            this.serialPort.enableReceiveTimeout(this.params.getReadAtCmdTimeout());
        } catch (javax.comm.UnsupportedCommOperationException e) {
            // Not much we can do but log the condition ... but if the timeout
            // was not set,
            // bad things are gonna happen below
            if (this.logger != null) {
                this.logger.log("SLIP.issueATCommand() exception setting Timeout: " + e, 3);
            }
        }

        // Flush the read buffer before sending the AT command to the phone.
        // it is important to do this before the AT command so that we don't
        // accidentally mix data together that we don't want to.
        if (this.logger != null) {
            this.logger.log("SLIP.issueATCommand() flushing input stream ...", 0);
        }
        flushInput();
        if (this.logger != null) {
            this.logger.log("SLIP.issueATCommand() input stream flushed.", 0);
        }

        // turn echo off for this port connection
        final byte[] echoOffCmd = { 'A', 'T', 'E', '0', '\r', '\n' };
        if (this.logger != null) {
            this.logger.log("SLIP.issueATCommand() Write outputstream. (ATE0)", -1);
        }
        // Echo is turned off first so that the response is not preceded by the command itself. The
        // 300 ms pause gives the handset time to apply it.
        osWrite(echoOffCmd, 0, echoOffCmd.length);
        if (this.logger != null) {
            this.logger.log("SLIP.issueATCommand() Flush outputstream. (ATE0)", -1);
        }
        osFlush();

        // sleep to allow echo off to process...
        try {
            Thread.sleep(300L);
        } catch (InterruptedException iex) {
            // do nothing...
        }

        // Send the AT Command (CR LF is the termination for AT Commands)
        int i = 0;
        // copy user passed AT command
        for (i = 0; i < atCommand.length(); i++) {
            // Each char is truncated to its low 8 bits.
            this.readBuffer[i] = ((byte) atCommand.charAt(i));
        }
        // terminate the AT command identifier with a CR LF
        this.readBuffer[i++] = 13;
        this.readBuffer[i++] = 10;
        if (this.logger != null) {
            this.logger.log("SLIP.issueATCommand() Write outputstream. atCommand=" + atCommand, -1);
        }
        osWrite(this.readBuffer, 0, i);
        if (this.logger != null) {
            this.logger.log("SLIP.issueATCommand() Flush outputstream. atCommand=" + atCommand, -1);
        }
        osFlush();

        // sleep to allow AT Command to process...
        try {
            Thread.sleep(300L);
        } catch (InterruptedException iex) {
            // do nothing...
        }

        // Read the AT command response; if we time out before the bytes
        // get there, an exception is thrown.
        int index = 0;
        int byteCount;
        String responseStr = "";
        long end_time = System.currentTimeMillis() + this.params.getReadAtCmdTimeout();

        if (this.logger != null) {
            this.logger.log("SLIP.issueATCommand() checking AT response", 2);
        }

        int numBytes = 0;

        // Read at least the first 11 bytes, the CONNECT response and a line
        // break (the read timeout must be set for this to return).
        int minNumBytesRead = 11 + CONNECT_RESPONSE.length() + 2;
        // The minimum is 11 + 7 + 2 = 20 bytes: "CONNECT" is 7 characters and a line break is 2.
        while (numBytes < minNumBytesRead) {

            byteCount = readFromPort(this.readBuffer, numBytes, this.readBuffer.length - numBytes);
            // byteCount returns -1 if EOF is reached
            if (byteCount < 0) {
                throw new IOException("End of stream reading response to AT Command!");
            }
            numBytes += byteCount;

            // timeout check
            if (byteCount == 0 && numBytes < minNumBytesRead) {
                // The deadline is checked only when a read returns nothing. As long as bytes keep
                // arriving, the loop continues past the read AT timeout.
                if (System.currentTimeMillis() > end_time) {
                    if (this.logger != null) {
                        this.logger.log("SLIP.issueATCommand() Timed out reading response to AT Command! " + "num=" + numBytes, 3);
                        if (numBytes > 0) {
                            this.logger.log("data = " + new String(this.readBuffer, 0, numBytes), 3);
                        }
                    }
                    throw new ESLIPException("Timed out reading response to AT Command!");
                }
            }
        }
        // log what we read
        if (this.logger != null) {
            this.logger.log("SLIP.issueATCommand() read: " + new String(this.readBuffer, 0, numBytes), 1);
        }
        responseStr = new String(this.readBuffer, 0, atCommand.length(), "US-ASCII");
        if (this.logger != null) {
            this.logger.log("SLIP.issueATCommand() response = " + responseStr, 1);
        }
        // skip the line breaks that come before the CONNECT response
        for (index = 11; this.readBuffer[index] == '\r' || this.readBuffer[index] == '\n'; index++) {
        }
        if (this.logger != null) {
            this.logger.log("SLIP.issueATCommand() looking for " + CONNECT_RESPONSE, 1);
        }
        // The 7 bytes after the skipped line breaks must read CONNECT, compared ignoring case.
        responseStr = new String(this.readBuffer, index, CONNECT_RESPONSE.length(), "US-ASCII");
        if (this.logger != null) {
            this.logger.log("SLIP.issueATCommand() response = " + responseStr, 1);
        }

        // Any deviations from the assumed format are taken as a bad indication

        if (!responseStr.equalsIgnoreCase(CONNECT_RESPONSE)) {
            // Any other text, such as an error reply, is treated as the device rejecting the
            // command.
            throw new ESLIPException("AT Command: " + atCommand + " not supported by the device!");
        }

        // If we get here, then the AT Command must have been accepted.
        if (this.logger != null) {
            this.logger.log("SLIP.issueATCommand() return", 0);
        }
    }

    /**
     * Issue SSTCP Hard Terminate. This sends a segment with the ACK, FIN and
     * RST flags set.
     * 
     * @throws IOException
     *             Problem issuing a SSTCP Terminate to the comm port.
     */
    private void issueSstcpHardTerminate() throws IOException {
        if (this.logger != null)
            this.logger.log("SLIP.issueSSTCPHardTerminate() called", 0);
        // 1: connected
        if (isStateExpected(1)) {

            // Sent only when the port signals report connected. In state 2 nothing is sent.
            DataSegment sstcpTermSeg = new DataSegment(16, 1);

            sstcpTermSeg.reset();

            sstcpTermSeg.setAck(true);
            sstcpTermSeg.setFin(true);
            sstcpTermSeg.setRst(true);

            sstcpTermSeg.setSrcPort(5);
            sstcpTermSeg.setDstPort(5);
            sstcpTermSeg.setSeqNumber(0);
            sstcpTermSeg.setAckNumber(0);
            sstcpTermSeg.updateLength();

            sstcpTermSeg.setWindow(0);

            // The checksum field is cleared before the checksum is computed, so the stored value
            // does not include a stale one. updateLength runs earlier so that the length is
            // covered.
            sstcpTermSeg.setChecksum(0);

            int chksum = sstcpTermSeg.computeChecksum();

            sstcpTermSeg.setChecksum(chksum);
            sendSegment(sstcpTermSeg.getBuffer(), sstcpTermSeg.getTotalLength());
        } else {
            if (this.logger != null) {
                this.logger.log("SLIP.issueSSTCPHardTerminate() no connection", 0);
            }
        }
        if (this.logger != null) {
            this.logger.log("SLIP.issueSSTCPHardTerminate() return", 0);
        }
    }

    /**
     * Indicate whether or not we are in SSTCP Mode.
     * 
     * @return boolean indicating if we are in SSTCP Mode or NOT
     */
    public final boolean isSstcpMode() {
        return (this.sstcpMode);
    }

    /**
     * Inject data into the output stream, but no byte stuffing will be done. Be
     * aware that if you use this method, the data passed in will completely
     * bypass any stuffing that may be required by the eslip layer.
     * 
     * @param data
     *            byte array of data to be sent without any additional stuffing
     * @throws IOException
     *             Problem with the Comm Port
     */
    public final void injectData(byte[] data) {
        try {
            if (!this.portOpen) {
                throw new IOException("COMM Port is closed.");
            }
            // The closed-port check comes first. After it, null or empty data is a no-op, and the
            // data is written without framing or escaping.
            if (data == null || data.length == 0) {
                return;
            }
            if (this.logger != null) {
                this.logger.log("SLIP.injectData() Write outputstream. buf=" + data, -1);
            }
            // write the data out all at once
            osWrite(data, 0, data.length);
            // flush it
            if (this.logger != null) {
                this.logger.log("SLIP.injectData() Flush outputstream. buf=" + data, -1);
            }
            osFlush();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Send the segment specified in buf. Will send the number of bytes
     * specified by length.
     * 
     * @param buf
     *            Segment buffer
     * @param length
     *            Number of bytes to write out
     * @throws IOException
     *             Problem with the Output Stream
     */
    public void sendSegment(byte[] buf, int length) {
        try {
            int i = 0;
            if (!this.portOpen) {
                throw new IOException("COMM Port is closed.");
            }
            // The length is checked before buf. A null or empty buf then returns silently, and a
            // length of 0 with a non-empty buf sends just two sync bytes.
            if (length > this.maximumSegment) {
                throw new IOException("Buffer length=" + length + " exceeds maximum length of " + this.maximumSegment);
            }
            if (buf == null || buf.length == 0) {
                return;
            }

            // send the HDLC frame start
            this.escapeBuffer[i++] = HDLC_SYNCH_BYTE;
            // Framing: a sync byte, the escaped payload, then a sync byte. 0xC0 becomes DB DC and
            // 0xDB becomes DB DD. For example, payload 01 C0 02 is sent as C0 01 DB DC 02 C0.
            for (int j = 0; j < length; j++) {
                // escape the synch and escape bytes in the payload
                switch (buf[j]) {
                case HDLC_SYNCH_BYTE:
                    this.escapeBuffer[i++] = HDLC_ESCAPE_BYTE;
                    this.escapeBuffer[i++] = (byte) 0xDC;
                    break;
                case HDLC_ESCAPE_BYTE:
                    this.escapeBuffer[i++] = HDLC_ESCAPE_BYTE;
                    this.escapeBuffer[i++] = (byte) 0xDD;
                    break;
                default:
                    this.escapeBuffer[i++] = buf[j];
                }
            }

            // send the HDLC frame end
            this.escapeBuffer[i++] = HDLC_SYNCH_BYTE;
            if (this.logger != null) {
                this.logger.log("SLIP.sendSegment() Write outputstream.", -1);
            }
            osWrite(this.escapeBuffer, 0, i);
            if (this.logger != null) {
                this.logger.log("SLIP.sendSegment() Flush outputstream.", -1);
            }
            osFlush();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Receive a segment from the HDLC input buffer. The buffer being passed in
     * must be at least the maximum segment size.
     * 
     * @param buf
     *            - Buffer to read the HDLC segment into
     * @return returns number of bytes in the segment read
     * @throws IOException
     *             the port is closed or the buffer is too small
     */
    public final int receiveSegment(byte[] buf) {
        try {
            if (!this.portOpen) {
                throw new IOException("COMM Port is closed.");
            }
            if (buf == null) {
                throw new NullPointerException("Null Pointer for receive buffer!");
            }
            // Order of checks: a closed port, then null, then an empty buffer (returns 0), then a
            // buffer shorter than maximumSegment.
            if (buf.length <= 0) {
                if (this.logger != null) {
                    this.logger.log("SLIP.receiveSegment() return 0", 1);
                }
                return 0;
            }
            if (buf.length < this.maximumSegment) {
                throw new IOException("Buffer size less than Max Seg Size of " + this.maximumSegment);
            }
            // Waits for a queued segment up to the configured receive timeout.
            int count = this.reader.dequeue(buf, this.params.getReceiveTimeout());
            return count;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // ***********************************************************************
    // PRIVATE HELPER METHODS
    // ***********************************************************************

    private boolean isStateExpected(int expected) {
        // The result is false when there is no port, when the state is unknown and autodetection
        // is off, or when the signals are ambiguous. So checking for 1 and checking for 2 can both
        // return false.
        boolean expectedState = false;
        if (this.serialPort != null) {
            // The configuration key defaults to true when it is not set.
            boolean detectDisconnections = Util.getBooleanConfigSetting("autodetect.disconnections", true);
            // The state is 3 after every openCommPort, and only handleIoError sets it to 2. Once
            // it is 2, every check answers from the stored value, not from the port signals, until
            // the port is opened again.
            if (this.connectionState != 3) {
                expectedState = (this.connectionState == expected);
            } else {
                if (detectDisconnections) {
                    SignalState signalState = SerialPortDetector.identify(this.serialPort);
                    // An ambiguous reading is only logged and counts as not matching the expected
                    // state.
                    if (signalState.isAmbiguous()) {
                        if (this.logger != null) {
                            this.logger.log("SLIP.isStateExpected() " + signalState, 3);
                        }
                    } else {
                        expectedState = (signalState.state == expected);
                    }
                } else {
                    expectedState = false;
                }
            }
        }
        return expectedState;
    }

    /**
     * Called after a failed write, flush or read, just before the exception is rethrown.
     */
    private void handleIoError() {
        // serialEvent() ignored IO error, so we take a shortcut
        // and simulate the event directly.
        if (this.logger != null) {
            this.logger.log("ESLIPConnection: IO error - enforce DISCONNECTED", -1);
        }
        // Forces the disconnected state so that later checks do not query the port signals.
        // serialEvent(null) then notifies the SSTCP listener as if the cable had been pulled.
        this.connectionState = 2;
        if (this.logger != null) {
            this.logger.log("ESLIPConnection: IO error - simulate event on a cable", -1);
        }
        serialEvent(null);
    }

    // ***********************************************************************
    // SERIAL PORT I/O HELPERS
    // ***********************************************************************

    private void osWrite(byte buf[], int offset, int length) throws IOException {
        try {
            this.outputStream.write(buf, 0, length);
        } catch (IOException e) {
            if (this.logger != null) {
                this.logger.log("ESLIPConnection.os_write() called. IOException Message=" + e.getMessage(), 3);
            }
            if (this.logger != null) {
                this.logger.log(this.logPrefix + " " + this.portIdentifier + " " + this.serialPort, 0);
                this.logger.log("  parms=" + this.params, 0);
                this.logger.log("  sstcpMode=" + this.sstcpMode + " commPortOpen=" + this.portOpen + " maximumSegment=" + this.maximumSegment + " numDroppedSegments=" +
                                        this.numDroppedSegments, 0);
                this.logger.log("  readBuffer.length=" + this.readBuffer.length + " NUM_READ_BUFS=" + 10 + " rbqNextIn=" + this.rbqNextIn + " rbqNextOut=" +
                                        this.rbqNextOut + " readPtr=" + this.readPtr + " readFoundStartCode=" + this.readFoundStartCode, 0);
            }
            handleIoError();
            throw e;
        }
    }

    private void osFlush() throws IOException {
        try {
            this.outputStream.flush();
        } catch (IOException e) {
            if (this.logger != null) {
                this.logger.log("ESLIPConnection.os_flush() called. IOException Message=" + e.getMessage(), 3);
            }
            handleIoError();
            throw e;
        }
    }

    final int readFromPort(byte buf[], int i, int j) {
        try {
            try {
                // Returns -1 at end of stream. The callers here treat 0 as nothing having arrived
                // before the receive timeout.
                return this.inputStream.read(buf, i, j);
            } catch (IOException e) {
                if (this.logger != null) {
                    this.logger.log("ESLIPConnection.is_read()3 called. IOException Message=" + e.getMessage(), 3);
                }
                handleIoError();
                throw e;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so this rethrows the original exception object
        // unchanged, checked or not. The return type lets callers write "throw sneakyThrow(...)"
        // so the compiler sees that the path ends there.
        throw (T) thrown;
    }

}
