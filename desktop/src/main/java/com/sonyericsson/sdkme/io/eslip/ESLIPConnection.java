/*
 * Runs a serial-port link to a handset that carries SSTCP segments in SLIP-style byte-stuffed
 * frames and lets raw AT traffic pass alongside. openCommPort opens and configures the port and
 * starts the InputStreamReader thread; startSstcpMode pauses that thread, runs an AT handshake
 * directly on the port, then resumes it. sendSegment escapes and writes outgoing segments, while
 * the reader thread decodes incoming frames into a ring of buffers that receiveSegment drains, and
 * bytes outside frames go to an optional piped non-SLIP stream. Line-state events and I/O failures
 * feed isStateExpected, which drives the cable-pull callback and decides whether a closing
 * RST+FIN+ACK segment is sent.
 */
package com.sonyericsson.sdkme.io.eslip;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.io.sstcp.SSTCPDataSegment;
import com.sonyericsson.sdkme.proxy.CommBehaviourManager;
import com.sonyericsson.sdkme.proxy.CommBehaviourResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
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
 * This class implements the serial port handling for Common Java SDK. 
 * 
 */
public class ESLIPConnection
      implements SerialPortEventListener {
   
   // ESLIP Start/End Codes.
   private static final int ESLIP_END = 0xC0;
   /**
    * ESC opens a two-byte escape inside a frame; END, above, opens and closes each frame.
    */
   private static final int ESLIP_ESC = 0xDB;
   private static final int ESLIP_DISC = 0x21;
   /**
    * Second byte after ESC: ESC_END stands for a literal END byte and ESC_ESC for a literal ESC
    * byte; the reader copies any other second byte unchanged.
    */
   private static final int ESLIP_ESC_END = 0xDC;
   private static final int ESLIP_ESC_ESC = 0xDD;
   private static final int ESLIP_ESC_DISC = 0xDE;

   private static final boolean INJECT_ERRORS_FOR_DEBUG = false;
   // Cutoff ratio for dropping transmitted packets, i.e. 5 means 1/5 of the packets.
   private boolean xmtDropSegments = false;
   private int xmtCount = 0;
   private int xmtDropCount = 0;
   private int xmtDropRatio = 5;
   // Cutoff ratio for dropping received packets, i.e. 5 means 1/5 of the packets.
   private boolean rcvDropSegments = true;
   private int rcvCount = 0;
   private int rcvDropCount = 0;
   private int rcvDropRatio = 5;
   
   /**
    * Milliseconds issueATCommand sleeps after flushing each command, before it reads the reply.
    */
   private static final int FLUSH_COM_PORT_TIME_OUT = 300;

   // Connection parameters
   private SerialParameters parameters;

    /**
     * Port streams, set by openCommPort and closed by closeCommPort; all port traffic goes through
     * os_write, os_flush and is_read, so an I/O failure also forces the disconnected state.
     */
    private OutputStream os;
    private InputStream is;
    /**
     * Set by openCommPort and cleared to null by closeCommPort; isStateExpected answers false
     * while it is null.
     */
    private CommPortIdentifier portId;
    private SerialPort sPort;
    
    // Connection flags
    private boolean sstcpMode = false;
    /**
     * commPortOpen is set only after the reader thread starts, and sendSegment, receiveSegment and
     * injectData refuse to run without it. sstcpMode marks a completed handshake and decides
     * whether stopSstcpMode sends a terminate segment.
     */
    private boolean commPortOpen = false;

    // Buffers
    private int maximumSegment;       // Maximum segment size in bytes
    /**
     * Staging buffer for one stuffed frame, sized in the constructor for the worst case where
     * every payload byte is escaped.
     */
    private byte[] writeBuffer;
    /**
     * Raw bytes from the port. The reader thread fills and decodes it; issueATCommand and
     * flushInputStream reuse it only while the reader is paused.
     */
    private byte[] readBuffer;
    private static final int NUM_READ_BUFS = 10;
    /**
     * Ring of decoded segments: the reader fills slot rbqNextIn and advances it, receiveSegment
     * copies slot rbqNextOut and advances that. Equal indices mean empty, and the ring is full
     * when advancing rbqNextIn would reach rbqNextOut, so at most NUM_READ_BUFS - 1, that is 9,
     * segments wait at once.
     */
    private byte[][] readBufQueue; // Where segments are ready for copying to clients.
    private int[] readBufSize = new int[NUM_READ_BUFS]; // How many bytes are in each buffer
    /**
     * Both indices and readBufSize are changed only while holding readBufSync.
     */
    private int rbqNextIn = 0;
    private int rbqNextOut = 0;
    /**
     * Monitor for the ring; producer and consumer wait and notify on it, and kill notifies it so a
     * waiting consumer wakes.
     */
    private final Object readBufSync = new Object();

    /**
     * readPtr is one past the last valid byte in readBuffer, and the reader's decode position
     * stays at or below it. readFoundStartCode is true while bytes are being collected into a
     * frame.
     */
    private int readPtr = 0; 	
    private boolean readFoundStartCode = false;

    /**
     * Optional pipe for bytes outside frames; null when no non-SLIP stream is open, and each
     * writer checks for null before writing.
     */
    private PipedOutputStream nonSlipOutputStream = null;
   private PipedInputStream nonSlipInputStream = null;
    /**
     * nsOut wraps the pipe's write end with autoflush; the reader thread prints its fatal
     * exception and stack trace to it.
     */
    public PrintStream nsOut = null;
   private InputStreamReader inputStreamReader = null;
    /**
     * Read once into a local by serialEvent, so a concurrent setCablePullListener(null) cannot
     * null it between the check and the call.
     */
    private CablePullListener cablePullListener = null;
    
    // Logger
    private String debugString;
    private Logger logger;
    /**
     * Frames the reader discarded for overrunning readBuffer or maximumSegment; only reported by
     * dumpDebugInfo.
     */
    private long numDroppedSegments = 0;

    /**
     * Constructor for ESLIPConnection without logger support.
     */
    public ESLIPConnection(SerialParameters parameters) {
        this(parameters, null);
    }
    
    /**
     * Constructor for ESLIPConnection with logger support.
     */
    public ESLIPConnection(SerialParameters parameters, Logger logger) {
    	this.logger = logger;
        // The parameters are stored via clone(); setConnectionParameters later writes fallback
        // values back into this stored object.
        this.parameters = (SerialParameters) parameters.clone();
        // maximumSegment is the decoded payload limit in bytes that sendSegment, receiveSegment
        // and the reader enforce.
        maximumSegment = SerialParameters.maxSegSizeToInt(parameters.getMaximumSegmentSize());
        // To allow for double length SLIP transmission.
        readBuffer = new byte[maximumSegment * 2 + 2];
        writeBuffer = new byte[maximumSegment * 2 + 2];
        // One extra byte per slot: the reader stores a byte at index maximumSegment before its
        // size check drops the frame. Example: maximumSegment 512 gives 1026-byte read and write
        // buffers and 513-byte slots.
        readBufQueue = new byte[NUM_READ_BUFS][maximumSegment + 1];
        // The same prefix is returned by toString and logged by dumpDebugInfo.
        debugString = "ESLIPConnection(" + parameters.getInterfaceName() + "): ";
    }
    
    @Override
    public String toString() {
    	return debugString;
    }
    
    /**
     * Exposes the reader's working buffer itself, not a copy; its contents change while the reader
     * thread runs.
     */
    byte[] getReceiveBuffer() {
    	return readBuffer;
    }

    /**
     * Gets the port name and number.
     *
     * @return String Port name and number, i.e. "COM1" or "COM2".
     */
    public String getPortName() {
        return parameters.getInterfaceName();
    }

    /**
     * Get connection parameters.
     */
    public SerialParameters getParameters() {
        return parameters;
    }
    
    /**
     * Open connection. Handshake with handset.
     *
     * @throws ESLIPConnectionException
     */
    public void openConnection() throws ESLIPConnectionException {
        // Same handshake as openConnection(String) with an empty command, so no AT exchange
        // happens: the port is opened if needed, the reader paused and resumed, and sstcpMode set.
        startSstcpMode("");
    }

    /**
     * Open connection. Send an AT-command first.
     *
     * @param atCommand a Serial AT command.
     * @throws ESLIPConnectionException
     */
    public void openConnection(String atCommand) throws ESLIPConnectionException {
        startSstcpMode(atCommand);
    }

    /**
     * Close connection. Teardown to handset.
     */
    public void closeConnection() {
        // Stops SSTCP mode, the reader thread and the port in one step; does nothing when the port
        // is not open.
        closeCommPort();
    }

    /**
     * Open non-SLIP data stream
     * @return InputStream
     * @throws IOException             
     */
    public synchronized InputStream openNonSlipDataStream() throws IOException {
        // Each call replaces the current pipe fields; the reader thread then writes non-SLIP
        // bytes, AT replies and a newline after each resume into the new pipe.
        nonSlipInputStream = new PipedInputStream();
        try {
            nonSlipOutputStream = new PipedOutputStream(nonSlipInputStream);
        } catch (IOException e) {
            if (logger != null) {
                logger.log("SLIP.openNonSlipDataStream() IOException Message=" + e.getMessage(), 3);
            }
            // On failure the half-built pipe is closed and both fields reset to null, so other
            // code sees no stream.
            nonSlipInputStream.close();
            nonSlipInputStream = null;
            nonSlipOutputStream = null;
            throw e;
        }
        // Autoflush makes each println reach the reading side at once.
        nsOut = new PrintStream(nonSlipOutputStream, true);
        return nonSlipInputStream;
    }

    /**
     * Close non-SLIP data stream 
     */
    public synchronized void closeNonSlipDataStream() {
        // Each end is closed and nulled separately, so a failure closing one still clears the
        // others; with nothing open the call does nothing.
        if (nsOut != null) {
            nsOut.close();
            nsOut = null;
        }
        if (nonSlipInputStream != null) {
            try {
                nonSlipInputStream.close();
            } catch (IOException e) {
                if (logger != null) {
                    logger.log("SLIP.closeNonSlipDataStream() IOException while closing nonSlipInputStream. Message=" + e.getMessage(), 3);
                }
            }
            nonSlipInputStream = null;
        }
        if (nonSlipOutputStream != null) {
            try {
                nonSlipOutputStream.close();
            } catch (IOException e) {
                if (logger != null) {
                    logger.log("SLIP.closeNonSlipDataStream() IOException while closing nonSlipOutputStream. Message=" + e.getMessage(), 3);
                }
            }
            nonSlipOutputStream = null;
        }
    }

    /**
     * Open COM port.
     * 
     * @throws ESLIPConnectionException
     */
    public synchronized void openCommPort() throws ESLIPConnectionException {
        if (logger != null) {
            logger.log("SLIP.openCommPort() called. Port=" + parameters.getInterfaceName(), 2);
        }
        // A second call while open returns here, so neither the port nor a second reader thread is
        // opened again.
        if (commPortOpen) {
            if (logger != null) {
                logger.log("SLIP.openCommPort() return (already open)", 2);
            }
            return;
        }
        try {
            portId = CommPortIdentifier.getPortIdentifier(parameters.getInterfaceName());
        } catch (NoSuchPortException e) {
            if (logger != null) {
                logger.log("SLIP.openCommPort() NoSuchPortException", 3);
            }
            throw new ESLIPConnectionException("Open Failed. No Such Port Name: " + parameters.getInterfaceName());
        }
        try {
            // Waits up to 400 ms for another owner to release the port; the in-use exception
            // carries the current owner's name.
            sPort = (SerialPort) portId.open("ESLIP Connection", 400);
        } catch (PortInUseException e) {
            if (logger != null) {
                logger.log("SLIP.openCommPort() PortInUseException", 3);
            }
            throw new ESLIPConnectionInUseException(parameters.getInterfaceName(), e.currentOwner);
        }
        // Registers for line-state events and clears any state forced by an earlier I/O error,
        // before the port is configured.
        notifyOnDeath();
        try {
            setConnectionParameters();
        } catch (ESLIPConnectionException e) {
            if (logger != null) {
                logger.log("SLIP.openCommPort() ESLIPConnectionException Message=" + e.getMessage() + " Closing port...", 3);
            }
            // Each failure after the port opened closes it again, leaving commPortOpen false so a
            // later call can retry.
            sPort.close();
            throw e;
        }
        try {
            os = sPort.getOutputStream();
            is = sPort.getInputStream();
        }
        catch (IOException e) {
            if (logger != null) {
                logger.log("SLIP.openCommPort() IOException. Unable to open input and output streams. Message=" + e.getMessage(), 3);
            }
            sPort.close();
            throw new ESLIPConnectionException("Unable to open input and output streams.");
        }
        
        // The reader starts only once both streams exist, and commPortOpen is set after it starts;
        // the reader itself sleeps a second before its first read.
        inputStreamReader = new InputStreamReader();
        inputStreamReader.start();
        commPortOpen = true;
        if (logger != null) {
            logger.log("SLIP.openCommPort() return", 0);
        }
    }

    /**
     * Close COM port
     */
    public synchronized void closeCommPort() {
        if (logger != null) {
            logger.log("eslip.closeCommPort start", 3);
        }

        // A repeated call, including the one from the reader's finally block, returns here.
        if (!commPortOpen) {
            if (logger != null) {
                logger.log("eslip.closeCommPort return - not open!", 0);
            }
            return;
        }
        // Clearing the listener first means serialEvent raises no cable-pulled callback during the
        // teardown below.
        setCablePullListener(null);
        if (logger != null) {
            logger.log("eslip.closeCommPort calling stopSstcpMode()", 3);
        }
        // Runs while commPortOpen is still true, because the terminate segment goes out through
        // sendSegment, which refuses a closed port.
        stopSstcpMode();
        if (logger != null) {
            logger.log("eslip.closeCommPort returned from stopSstcpMode()", 0);
        }

        if (logger != null) {
            logger.log("eslip.closeCommPort killing inputStreamReader()", 0);
        }
        // kill only sets flags, notifies and interrupts without waiting, so the reader may still
        // be finishing while the streams close. Its own closeCommPort call blocks on this monitor
        // and then finds the port closed.
        inputStreamReader.kill();
        if (logger != null) {
        	logger.log("eslip.closeCommPort inputStreamReader is dead!", 0);
        }
        try {
   		if (os != null) {
   			os.close();
		  }
           if(is != null){ 
			  is.close();
           }
        }
        catch (IOException e) {
            if (logger != null) {
                logger.log("eslip.closeCommPort IOException while closing input- and output-stream. Message=" + e.getMessage(), -1);
            }
        }
        if (logger != null) {
            logger.log("eslip.closeCommPort closing Serial Port ...", 2);
        }
		if (sPort != null) {
			// Drop the control lines and send a break before closing the port.
			sPort.setDTR(false);
			sPort.setRTS(false);
			// sendBreak holds the line in the break state for 100 ms before the port is released.
			sPort.sendBreak(100);
			sPort.close();
			sPort = null;
        }
        if (logger != null) {
            logger.log("eslip.closeCommPort Serial Port closed", 0);
        }
        commPortOpen = false;
    }
    
    /** 
     * Handshake with phone to start SSTCP.
     * 
     * @param atCommand the AT command to be passed first to the phone.
     * @throws ESLIPConnectionException
     */
    public synchronized void startSstcpMode(String atCommand) throws ESLIPConnectionException {
        if (logger != null) {
            logger.log("SLIP.startSstcpMode() called. atCommand=" + atCommand, 2);
        }
        // Returns at once after a successful handshake; only stopSstcpMode clears the flag.
        if (sstcpMode) {
            if (logger != null) {
                logger.log("SLIP.startSstcpMode() return (already started)", 2);
            }
            return;
        }
        // Records whether this call opened the port, so a failure undoes only that: a port opened
        // here is closed again, while a port that was already open keeps running with its receive
        // timeout restored and the reader resumed.
        boolean commPortStarted = !commPortOpen;
        if (commPortStarted) {
            openCommPort();
        }
        try {
            if (logger != null) {
                logger.log("SLIP.startSstcpMode() Read AT CMD timeout = " + parameters.getReadAtCmdTimeout(), 0);
            }
            // Temporarily hold the input stream reader
            if (logger != null) {
                logger.log("SLIP.startSstcpMode() Pausing input stream reader...", 0);
            }
            // Pausing first keeps the reader thread from taking the AT reply that issueATCommand
            // reads straight from the port.
            inputStreamReader.pauseReader();
            String osName = System.getProperty("os.name");
            // The line-state check blocks the handshake only when os.name starts with Windows;
            // elsewhere the AT command is sent regardless.
            if (osName != null && osName.startsWith("Windows") && isDisconnected()) {
                if (logger != null) {
                    logger.log("SLIP.startSstcpMode() No connection to phone via " + parameters.getInterfaceName(), 1);
                }
                throw new ESLIPConnectionException("No connection to phone via " + parameters.getInterfaceName());
            }
            // A null or empty command skips the AT exchange altogether, as openConnection() does.
            if (atCommand != null && atCommand.length() > 0) {
                try {
                    // Issue AT Command.
                    if (logger != null) {
                        logger.log("SLIP.startSstcpMode() Issuing AT command...", 0);
                    }
                    issueATCommand(atCommand);
                } catch (ESLIPConnectionException e) {
                    // Only an ESLIPConnectionException, a timeout or a missing CONNECT, gets this
                    // retry: a terminate segment goes out if the line counts as connected, then
                    // after waiting the AT read timeout the command is sent once more. An
                    // IOException, or a second failure, falls to the handlers below.
                    issueSSTCPHardTerminate();
                    try {
                        Thread.sleep(parameters.getReadAtCmdTimeout());
                    } catch (InterruptedException ie) {
                        // Never mind!
                    }
                    // Try to send the AT command just once again..
                    if (logger != null) {
                        logger.log("SLIP.startSstcpMode() Sending AT Command again...", 1);
                    }
                    issueATCommand(atCommand);
                }
            }
        } catch (IOException e) {
            if (logger != null) {
                logger.log("SLIP.startSstcpMode() IOException. Message=" + e.getMessage(), 3);
            }
            if (commPortStarted) {
                if (logger != null) {
                    logger.log("SLIP.startSstcpMode() IOException. Closing com port", 0);
                }
                closeCommPort();
            } else {
                // issueATCommand replaced the receive timeout with the AT read timeout; this puts
                // the configured one back before the reader resumes.
                setTimeoutParameter();
                if (logger != null) {
                    logger.log("SLIP.startSstcpMode() IOException. Resuming reader", 0);
                }
                inputStreamReader.resumeReader();
            }
            throw new ESLIPConnectionException("Unable to handshake with handset: " + e.getMessage());
        } catch (ESLIPConnectionException e) {
            if (logger != null) {
                logger.log("SLIP.startSstcpMode() ESLIPConnectionException Message=" + e.getMessage(), 3);
            }
            if (commPortStarted) {
                if (logger != null) {
                    logger.log("SLIP.startSstcpMode() ESLIPConnectionException. Closing com port", 0);
                }
                closeCommPort();
            } else {
                setTimeoutParameter();
                if (logger != null) {
                    logger.log("SLIP.startSstcpMode() ESLIPConnectionException. Resuming reader", 0);
                }
                inputStreamReader.resumeReader();
            }
            throw e;
        }
        // Success path: restore the receive timeout, resume the reader, and only then mark SSTCP
        // mode.
        setTimeoutParameter();
        if (logger != null) {
            logger.log("SLIP.startSstcpMode() Resuming input stream reader...", 0);
        }
        inputStreamReader.resumeReader();
        sstcpMode = true;
        if (logger != null) {
            logger.log("SLIP.startSstcpMode() return", 0);
        }
    }

    /**
     * Hard SSTCP terminate, i.e. just send RST+FIN+ACK. 
     */
    public synchronized void stopSstcpMode() {
        if (logger != null) {
            logger.log("SLIP.stopSstcpMode() called", 2);
        }
        // Without a completed handshake nothing is sent.
        if (!sstcpMode) {
            if (logger != null) {
                logger.log("SLIP.stopSstcpMode() return (already stopped)", 2);
            }
            return;
        }
        try {
            // A failed send is only logged; sstcpMode is cleared either way so closeCommPort can
            // continue.
            issueSSTCPHardTerminate();
        } catch (IOException e) {
            if (logger != null) {
                logger.log("SLIP.stopSstcpMode() IOException while issuing a hard SSTCP terminate. Message=" + e.getMessage(), 3);
            }
        }
        sstcpMode = false;
        if (logger != null) {
            logger.log("SLIP.stopSstcpMode() return", 0);
        }
    }

    /**
     * Set listener for cable disconnections.
     */
    public void setCablePullListener(CablePullListener listener) {
        cablePullListener = listener;
    }

    @Override
    public void serialEvent(SerialPortEvent ev) {
        // The event argument is never examined, which lets ioError pass null. The callback fires
        // only when isDisconnected holds at that moment, so events on a line that still counts as
        // connected are ignored.
        CablePullListener listener = cablePullListener;
        if (listener != null) {
            if (isDisconnected()) {
                if (logger != null) {
                    logger.log("SLIP.serialEvent() Detected connection went down on " + parameters.getInterfaceName(), 3);
                }
                listener.cablePulledEvent();
            }
        }
    } 
	
    private void writeToNonSlipOutputStream(byte[] buf, int off, int len) {
        try {
            // Flushing after each write wakes any thread reading the pipe's other end.
            nonSlipOutputStream.write(buf, off, len);
            nonSlipOutputStream.flush();
        } catch (IOException e) {
            if (logger != null) {
                logger.log("SLIP.writeToNonSlipOutputStream() IOException while writing to buffer. Message=" + e.getMessage(), 3);
            }
            // After a failed write the stream is closed and the field nulled, so the callers' null
            // checks skip later non-SLIP output until a new stream is opened.
            try {
                nonSlipOutputStream.close();
            } catch (IOException closeException) {
                if (logger != null) {
                    logger.log("SLIP.writeToNonSlipOutputStream() IOException while closing buffer. Message=" + closeException.getMessage(), 3);
                }
            }
            nonSlipOutputStream = null;
        }
    }

    /**
     * This method is used to flush buffer.
     * 
     * @throws IOException from input and output streams.
     */
    private void flushInputStream() throws IOException {
        // Starts at the full length so the loop runs at least once; it keeps reading while a read
        // fills the whole buffer and stops on the first short read. Example: with a 1026-byte
        // buffer, reads of 1026 and then 40 bytes end the drain after two reads.
        int rc = readBuffer.length;
        while (rc == readBuffer.length) {
            rc = is_read(readBuffer, 0, readBuffer.length);
            if ((rc > 0) && (nonSlipOutputStream != null)) {
                if (logger != null) {
                    logger.log("SLIP.flushInputStream() " + new String(readBuffer, 0, rc), 0);
                }
                writeToNonSlipOutputStream(readBuffer, 0, rc);
            }
        }
    }

    /**
     * Set receiver timeout parameter, which is at what time we timeout
     * a read operation if we haven't seen anything.
     */
    private void setTimeoutParameter() {
        try {
            // A positive receive timeout is applied in milliseconds; zero or less disables it. An
            // unsupported timeout is only logged.
            int timeout = parameters.getReceiveTimeout();
            if (timeout > 0) {
                sPort.enableReceiveTimeout(timeout);
            }
            else {
                sPort.disableReceiveTimeout();
            }
        }
        catch (UnsupportedCommOperationException e) {
            if (logger != null) {
                logger.log("SLIP.setTimeoutParameter() UnsupportedCommOperationException. Message=" + e.getMessage(), 3);
            }
        }
    }
	  
    /**
     * Helper method for the AT Command part of "startSstcpMode".
     * 
     * @throws ESLIPConnectionException 
     * @throws IOException 
     */
    private void issueATCommand(String atCommand) throws ESLIPConnectionException, IOException {
        if (logger != null) {
            logger.log("SLIP.issueATCommand() called. atCommand=" + atCommand, 2);
        }
        int rc;

        // Set to receive timeout
        try {
            // The AT read timeout governs every read in this method; startSstcpMode restores the
            // receive timeout afterwards.
            sPort.enableReceiveTimeout(parameters.getReadAtCmdTimeout());
        } catch (UnsupportedCommOperationException e) {
            if (logger != null) {
                logger.log("SLIP.issueATCommand() exception setting Timeout: " + e, 3);
            }
        }

        // clean up the INPUT buffer.
        if (logger != null) {
            logger.log("SLIP.issueATCommand() flushing input stream ...", 0);
        }
        // Anything already waiting on the port is drained first so it is not taken as the reply;
        // it goes to the non-SLIP stream when one is open.
        flushInputStream();
        if (logger != null) {
            logger.log("SLIP.issueATCommand() input stream flushed.", 0);
        }

        // Shut off echo if it isn't already.
    	int echo = 11; // Offset in the response where the result code is expected
        byte[] tempBuffer = new byte[7];
        tempBuffer[0] = (byte) ('A');
        tempBuffer[1] = (byte) ('T');
        tempBuffer[2] = (byte) ('E');
        tempBuffer[3] = (byte) ('0');
    	tempBuffer[4] = 13;
    	tempBuffer[5] = 10;
        if (logger != null) {
            logger.log("SLIP.issueATCommand() Write outputstream. (ATE0)", -1);
        }
        // Only the six bytes set above, the command plus CR LF, are sent.
        os_write(tempBuffer, 0, 6);
        if (logger != null) {
            logger.log("SLIP.issueATCommand() Flush outputstream. (ATE0)", -1);
        }
        os_flush();
        try {
            Thread.sleep(FLUSH_COM_PORT_TIME_OUT);
        } catch (InterruptedException e) {
            // Never mind!
        }

        // Send "the" AT Command to phone.
        int i;
        // Each char is cast to a byte, keeping its low eight bits, then CR LF is appended; i ends
        // as the byte count, command length plus 2.
        for (i = 0; i < atCommand.length(); i++) {
            readBuffer[i] = (byte) atCommand.charAt(i);
        }
    	readBuffer[i++] = 13;
    	readBuffer[i++] = 10;
    	
        if (logger != null) {
            logger.log("SLIP.issueATCommand() Write outputstream. atCommand=" + atCommand, -1);
        }
        os_write(readBuffer, 0, i);
        if (logger != null) {
            logger.log("SLIP.issueATCommand() Flush outputstream. atCommand=" + atCommand, -1);
        }
        os_flush();
        try {
            Thread.sleep(FLUSH_COM_PORT_TIME_OUT);
        } catch (InterruptedException e) {
            // Never mind!
        }

        // Read the response
        int num = 0;
        rc = 0;
        String CONNECT = "CONNECT";
        // The deadline is checked only after a read returns no bytes, so reads that keep
        // delivering data do not time out here.
        long stopTime = System.currentTimeMillis() + parameters.getReadAtCmdTimeout();
        if (logger != null) {
            logger.log("SLIP.issueATCommand() checking AT response", 2);
        }
        num = 0;

        // Enough bytes to reach past the CONNECT text: 11 + 7 + 2 = 20. The loop reads until at
        // least 20 bytes are in readBuffer, and may hold more.
        int readNumBytes = echo + CONNECT.length() + 2;
        while (num < readNumBytes) {
            rc = is_read(readBuffer, num, readBuffer.length - num);
            // A negative count means end of stream and is reported as an IOException, not as a
            // timeout.
            if (rc < 0) {
                throw new IOException("End of stream reading response to AT Command!");
            }
            num += rc;

            if ((rc == 0) && (num < readNumBytes) && (System.currentTimeMillis() > stopTime)) {
                if (logger != null) {
                    logger.log("SLIP.issueATCommand() Timed out reading response to AT Command! num=" + num, 3);
                    if (num > 0) logger.log("data = " + new String(readBuffer, 0, num), 3);
                }
                throw new ESLIPConnectionException("Timed out reading response to AT Command!");
               
            }
        }
        
        // The whole reply also goes to the non-SLIP stream, so its reader sees the handset's
        // answer.
        if (nonSlipOutputStream != null) {
            writeToNonSlipOutputStream(readBuffer, 0, num);
        }

        if (logger != null) {
            logger.log("SLIP.issueATCommand() read: " + new String(readBuffer, 0, num), 1);
        }
        // This first response only feeds the log; the check below works from offset 11.
        String response = new String(readBuffer, 0, atCommand.length(), "US-ASCII");
        if (logger != null) {
            logger.log("SLIP.issueATCommand() response = " + response, 1);
        }

        int next = echo;
        // Extra CR or LF bytes at offset 11 are skipped. Example: if bytes 11 and 12 are CR and
        // LF, next becomes 13 and the seven bytes from there are compared with CONNECT, ignoring
        // case.
        while (readBuffer[next] == 10 || readBuffer[next] == 13) {
            next++;
        }

        if (logger != null) {
            logger.log("SLIP.issueATCommand() looking for CONNECT", 1);
        }

        response = new String(readBuffer, next, CONNECT.length(), "US-ASCII");
        if (logger != null) {
            logger.log("SLIP.issueATCommand() response = " + response, 1);
        }
        // Any other text, including an error reply, is reported as an unsupported command;
        // startSstcpMode treats this like a timeout and retries once.
        if (!(response.equalsIgnoreCase(CONNECT))) {
            throw new ESLIPConnectionException("AT Command: " + atCommand + " not supported by the device!");
        }
        if (logger != null) {
            logger.log("SLIP.issueATCommand() return", 0);
        }
    }

    /**
     * Helper method for shutting down the SSTCP connection with a RST+FIN+ACK segment.
     * @throws IOException 
     */
    private void issueSSTCPHardTerminate() throws IOException {
        if (logger != null) {
            logger.log("SLIP.issueSSTCPHardTerminate() called", 0);
        }
        // The segment goes out only when the line counts as connected; an ambiguous or
        // disconnected state, including one forced by an I/O error, sends nothing.
        if (isConnected()) {
            // Builds one SSTCP segment with ACK, FIN and RST set, port 5 at both ends and zero
            // sequence, acknowledge and window, then sends it framed through sendSegment.
            SSTCPDataSegment seg = new SSTCPDataSegment(16, 1);
            seg.reset();
            seg.setACK(true);
            seg.setFIN(true);
            seg.setRST(true);
            seg.setSourcePort(5);
            seg.setDestinationPort(5);
            seg.setSequenceNumber(0);
            seg.setAcknowledgeNumber(0);
            seg.setTotalLength();
            seg.setWindow(0);
            seg.setCheckSum(0);
            seg.setCheckSum(seg.calculateCheckSum());
            sendSegment(seg.getData(), seg.getTotalLength());
        } else {
            if (logger != null) {
                logger.log("SLIP.issueSSTCPHardTerminate() no connection", 0);
            }
        }
        if (logger != null) {
            logger.log("SLIP.issueSSTCPHardTerminate() return", 0);
        }
    }
	  
    /**
     * Set com port connection parameters.
     * 
     * @throws ESLIPConnectionException
     */
    public void setConnectionParameters() throws ESLIPConnectionException {
        if (logger != null) {
            logger.log("SLIP.setConnectionParameters() called", 0);
        }

        // The port's current settings are read first so they can be written back into the stored
        // parameters if the new ones are refused.
        int oldBaudRate = sPort.getBaudRate();
        int oldDatabits = sPort.getDataBits();
        int oldStopbits = sPort.getStopBits();
        int oldParity = sPort.getParity();
        sPort.getFlowControlMode();

        // set port parameters 
        try {
            sPort.setSerialPortParams(
                    parameters.getBaudRate(),
                    parameters.getDatabits(),
                    parameters.getStopbits(),
                    parameters.getParity());
        } catch (UnsupportedCommOperationException e) {
            if (logger != null) {
                logger.log("SLIP.setConnectionParameters() UnsupportedCommOperationException. message=" + e.getMessage(), 1);
            }
            if (logger != null) {
                logger.log("SLIP.setConnectionParameters() UnsupportedCommOperationException. Setting old parameters.", 1);
            }
            // Only the stored parameters change here; the port is not reconfigured, and the call
            // still fails.
            parameters.setBaudRate(oldBaudRate);
            parameters.setDatabits(oldDatabits);
            parameters.setStopbits(oldStopbits);
            parameters.setParity(oldParity);
            throw new ESLIPConnectionException("Unsupported parameter");
        }

        // The in and out flow-control flags are ORed into one mode; on failure the stored
        // parameters are left as they are.
        try {
            // Set Flow Control	
            sPort.setFlowControlMode(
                    parameters.getFlowControlIn() | parameters.getFlowControlOut());
        } catch (UnsupportedCommOperationException e) {
            if (logger != null) {
                logger.log("SLIP.setConnectionParameters() UnsupportedCommOperationException message=" + e.getMessage(), 3);
            }
            throw new ESLIPConnectionException("Unsupported flow control");
        }
        if (logger != null) {
            logger.log("SLIP.setConnectionParameters() return", 0);
        }
    }

    /**
     * Check whether we are in SSTCP mode-
     */
    public boolean isSstcpMode() {
        return sstcpMode;
    }

    /**
     * Check whether we have opened the com port.
     */
    public boolean isCommPortOpen() {
        return commPortOpen;
    }

    // =========================================================
    // Data handling
    // =========================================================
    /**
     * For conversion of String to byte[] needed to inject AT Commands
     */
    public void injectData(String s) throws IOException {
        // String.getBytes() encodes with the platform default charset.
        injectData(s.getBytes());
    }
	  
    /**
     * Write data to the connection, e.g. for AT commands. 
     * @param buf         Byte array to write.
     * @throws IOException if port is closed.
     */
    public void injectData(byte[] buf) throws IOException {
        // The bytes are written raw, without SLIP framing; null or empty input writes nothing.
        if (!commPortOpen) {
            throw new IOException("COMM Port is closed.");
        }

        if ((buf != null) && (buf.length != 0)) {
            if (logger != null) {
                logger.log("SLIP.injectData() Write outputstream. buf=" + buf, -1);
            }
            os_write(buf, 0, buf.length);
            if (logger != null) {
                logger.log("SLIP.injectData() Flush outputstream. buf=" + buf, -1);
            }
            os_flush();
        }
    }
	
    /**
     * Send data segment with SLIP encapsulation.
     * @throws IOException if serial port is closed.
     */
    public void sendSegment(byte[] buf, int len) throws IOException {
        // Example: buf {0x01, 0xC0, 0xDB} with len 3 goes out as C0 01 DB DC DB DD C0, seven
        // bytes. The worst case, 2 * len + 2, fits writeBuffer because len may not exceed
        // maximumSegment.
        int writeBufferIdx = 0;
        int i;
        if (!commPortOpen) {
            throw new IOException("COMM Port is closed.");
        }
	 
        if (len > maximumSegment) {
            throw new IOException("Buffer length=" + len + " exceeds maximum length of " + maximumSegment);
        }

        // A null or zero-length array returns without writing, whatever len is.
        if ((buf != null) && (buf.length != 0)) {
            // SLIP encode outgoing segment. Byte stuffing.
            writeBuffer[writeBufferIdx++] = (byte) ESLIP_END;
            for (i = 0; i < len; i++) {
                switch (buf[i]) {
                    case (byte) ESLIP_END:
                        writeBuffer[writeBufferIdx++] = (byte) ESLIP_ESC;
                        writeBuffer[writeBufferIdx++] = (byte) ESLIP_ESC_END;
                        break;

                    case (byte) ESLIP_ESC:
                        writeBuffer[writeBufferIdx++] = (byte) ESLIP_ESC;
                        writeBuffer[writeBufferIdx++] = (byte) ESLIP_ESC_ESC;
                        break;

                    default:
                        writeBuffer[writeBufferIdx++] = buf[i];
                        break;
                }
            }
            writeBuffer[writeBufferIdx++] = (byte) ESLIP_END;

            if (logger != null) {
                logger.log("SLIP.sendSegment() Write outputstream.", -1);
            }
            os_write(writeBuffer, 0, writeBufferIdx);
            if (logger != null) {
                logger.log("SLIP.sendSegment() Flush outputstream.", -1);
            }
            os_flush();
        }
    } 
	  
    /**
     * Receive data segment. The data will <b>not</b> contain SLIP specific chars <b>but</b> SSTCP specific chars.
     * @return int        Number of characters read from buffer
     * @throws IOException if port is closed.
     * @throws IOException if buf is too small.
     * @throws NullPointerException if buf is null.
     */
    public int receiveSegment(byte[] buf) throws IOException {
        int rc = 0;

        if (!commPortOpen) {
            throw new IOException("COMM Port is closed.");
        }
        if (buf == null) {
            throw new NullPointerException("Null Pointer for receive buffer!");
        }

        // Only an empty array reaches here; it returns 0 without waiting.
        if (buf.length <= 0) {
            if (logger != null) {
                logger.log("SLIP.receiveSegment() return 0", 1);
            }
            return 0;
        }

        // A segment may be as long as maximumSegment, so a smaller buffer is refused before any
        // wait.
        if (buf.length < maximumSegment) {
            throw new IOException("Buffer size less than Max Seg Size of " + maximumSegment);
        }
        
        // Returns the next segment's size, or -1 when none arrived within the receive timeout or
        // the wait was interrupted; a timeout of zero or less makes the wait unbounded.
        rc = inputStreamReader.copyNextFullBuffer(buf, parameters.getReceiveTimeout());

        return rc;
    }
	
    /**
     * Dump information useful for debugging.
     */
    public void dumpDebugInfo(Logger logger) {
        // Uses the logger passed in, not the connection's own, so it works on a connection built
        // without one.
        logger.log(debugString + " " + portId + " " + sPort, 0);
        logger.log("  parms=" + parameters, 0);
        logger.log("  sstcpMode=" + sstcpMode +
                " commPortOpen=" + commPortOpen +
                " maximumSegment=" + maximumSegment +
                " numDroppedSegments=" + numDroppedSegments
                , 0);
        logger.log("  readBuffer.length=" + readBuffer.length +
                " NUM_READ_BUFS=" + NUM_READ_BUFS +
                " rbqNextIn=" + rbqNextIn +
                " rbqNextOut=" + rbqNextOut +
                " readPtr=" + readPtr +
                " readFoundStartCode=" + readFoundStartCode
                , 0);
    }
    
    /**
     * Dumps the screen data to memory.
     *
     * @return int[] The memory dump of the screen
     * @throws ESLIPConnectionException
     */
    public int[] dumpScreenToMemory() throws ESLIPConnectionException {

        // The reader is paused so that this method alone reads the port and uses readBuffer.
        inputStreamReader.pauseReader();
        // Pending output is flushed and stale input drained, with failures ignored; drained bytes
        // go to the non-SLIP stream when one is open.
        try {
            os_flush();
            flushInputStream();
        } catch (IOException ex) {
            // Do nothing, just continue
        }
        
        int num = 0;

        // Send AT Command
        // AT*ZISI   //dump
        byte[] tempBuffer = new byte[9];
        tempBuffer[0] = (byte) ('A');
        tempBuffer[1] = (byte) ('T');
        tempBuffer[2] = (byte) ('*');
        tempBuffer[3] = (byte) ('Z');
        tempBuffer[4] = (byte) ('I');
        tempBuffer[5] = (byte) ('S');
        tempBuffer[6] = (byte) ('I');
        tempBuffer[7] = 13;
        tempBuffer[8] = 10;

        try {
            if (logger != null) {
                logger.log("SLIP.dumpScreenToMemory() Write outputstream.", -1);
            }
            os_write(tempBuffer, 0, tempBuffer.length);
	     if (logger != null) {
                logger.log("SLIP.dumpScreenToMemory() Flush outputstream.", -1);
            }
            os_flush();
            try {
                // Waits half a second before reading, since the loop below stops as soon as no
                // bytes are available.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Never mind!
            }
        } catch (IOException e) {
            if (logger != null) {
                logger.log("Connection failed", 0);
            }
            // The reader is resumed on this path too, so a failed write does not leave it paused.
            inputStreamReader.resumeReader();
            throw new ESLIPConnectionException("Connection failed: " + e.getMessage());
        }

        // The array has this fixed size whatever the reply length; unread positions stay zero, so
        // getIntArray returns 70400 / 4 = 17600 values every time.
        int readNumBytes = 70400;
        byte[] readBytes = new byte[readNumBytes];

        StringBuffer sb = new StringBuffer();
        try {
            byte readBuffer[] = new byte[20];
            // Reading stops when nothing is available at that moment, when the array is full, or
            // on a read of zero or fewer bytes.
            while (is.available() > 0 && num < readNumBytes) {
                int rc = is_read(readBytes, num, readNumBytes - num);
                if (rc <= 0) {
                    break;
                }
                num += rc;
            }
        } catch (IOException e) {
            throw new ESLIPConnectionException("Exception!" + e);
        } finally {
            // The reader is resumed on both success and read failure.
            inputStreamReader.resumeReader();
        }
        
        if (logger != null) {
            logger.log("Read " + num + " bytes", 0);
        }
        
        return getIntArray(readBytes);
    }
    
    /**
     * Packs each group of four bytes, read as blue, green, red, alpha, into one int laid out
     * alpha, red, green, blue from the high byte down. Example: 0x10, 0x20, 0xFF, 0x80 give b 16,
     * g 32, r 255, a 128 and the bits 0x80FF2010; with alpha 128 or more the int is negative but
     * the bits are the same. Leftover bytes past a multiple of four are ignored.
     */
    public static int[] getIntArray(byte[] imgByteArray) {
        int a, r, g, b;

        int[] raw = new int[imgByteArray.length / 4];
        int n = 0;
        for (int i = 0; i < raw.length; i++) {
            b = imgByteArray[n];
            g = imgByteArray[n + 1];
            r = imgByteArray[n + 2];
            a = imgByteArray[n + 3];

            // Workarounds because the byte is signed
            if (a < 0) a = 256 + a;
            if (r < 0) r = 256 + r;
            if (g < 0) g = 256 + g;
            if (b < 0) b = 256 + b;

            a <<= 24;
            r <<= 16;
            g <<= 8;

            raw[i] = a + r + g + b;
			n += 4;
        }
        return raw;
    }
	  
    /**
     * InputStreamReader operates as a separate thread. It's responsible for reading the input stream from the COM
     * port. Since the port operates in SLIP mode only it handles SLIP encoding and decoding.
     */
    class InputStreamReader extends Thread {
        /**
         * timeToStop ends the run loop, timeToPause holds the reader in checkForPause, and resumed
         * asks checkForPause, once on its way out, to emit a newline and clear the interrupt flag.
         */
        boolean timeToStop = false;
        boolean timeToPause = false;
        boolean resumed = false;
        // True while the reader holds in checkForPause, out of any read.
        boolean paused = false;

        public InputStreamReader() {
            // Daemon, so a reader still running does not keep the JVM alive.
            setDaemon(true);

        }

        synchronized void kill() {
            if (logger != null) {
                logger.log("SLIP.isReader.kill() called", 0);
            }
            if (timeToStop) {
                return;
            }
            timeToStop = true;
            // This wakes every thread waiting on the ring, then any waiter on this thread's
            // monitor, then a blocking read. Calls after the first return at once.
            synchronized (readBufSync) {
            	readBufSync.notifyAll();
            }
            notifyAll();
            interrupt();
        }

        synchronized void pauseReader() {
            timeToPause = true;
            // The interrupt wakes the reader from a wait. The flag then holds it in checkForPause
            // or keeps it out of the fill loop. A read in progress ends only with data or at the
            // receive timeout, so this waits up to that timeout for the reader to hold; else it
            // could take the reply the caller waits for.
            interrupt();
            // The wait is bounded by the receive timeout; a timeout of zero or less puts end in
            // the past, so the loop does not wait at all.
            long end = System.currentTimeMillis() + parameters.getReceiveTimeout();
            // No wait when called from the reader thread itself, when the reader has stopped or
            // died, or once checkForPause reports it holds.
            while (!paused && !timeToStop && isAlive() && currentThread() != this
                    && System.currentTimeMillis() < end) {
                try {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        synchronized void resumeReader() {
            // Without a pending pause there is nothing to undo, so resumed stays false and no
            // newline is emitted.
            if (!timeToPause) {
                return;
            }
            resumed = true;
            timeToPause = false;
            // The interrupt ends the wait in checkForPause; if the reader was elsewhere,
            // checkForPause clears the leftover interrupt because resumed is set.
            interrupt();
        }

        synchronized void checkForPause() {
            // Holds the reader while a pause is pending; the condition is re-checked after every
            // wake, so a stray interrupt does not end the pause early.
            while (timeToPause && !timeToStop) {
                try {
                    if (logger != null) {
                        logger.log("SLIP.isReader.PAUSED", 0);
                    }
                    // The notify tells pauseReader the reader holds. This wait is ended by
                    // resumeReader's interrupt; the exception is swallowed and the loop re-checks
                    // timeToPause.
                    paused = true;
                    notifyAll();
                    wait();
                } catch (InterruptedException e) {
                    // Never mind!
                }
            }
            paused = false;
            // Runs once after each real resume.
            if (resumed) {
                if (logger != null) {
                    logger.log("SLIP.isReader.RESUMED", 0);
                }
                if (nonSlipOutputStream != null) {
                    try {
                        // A single newline byte goes to the non-SLIP stream after each resume.
                        nonSlipOutputStream.write((byte) 10);
                        nonSlipOutputStream.flush();
                    } catch (IOException e) {
                        if (logger != null) {
                            logger.log("SLIP.checkForPause() IOException. message=" + e.getMessage(), 1);
                        }
                    }
                }
                resumed = false;
                // Clear an interrupt left by pause or resume so a later wait for ring space works.
                Thread.interrupted();
            }
        }
        
        /**
         * Publishes the slot the reader just filled: the size is stored, then the thread waits
         * while the ring is full. If interrupted while waiting it returns without advancing
         * rbqNextIn, so that segment is not handed on and the slot is refilled by the next frame.
         * The notify wakes a consumer waiting for data.
         */
        void anotherReadBufferIsReady(int size) {
            synchronized (readBufSync) {
            	readBufSize[rbqNextIn] = size;
            	int next = (rbqNextIn + 1) % NUM_READ_BUFS;
                // Example: with rbqNextIn 9 and rbqNextOut 0, next is 0, so the reader waits until
                // a consumer takes slot 0.
                while (next == rbqNextOut) { // No room, wait for a consumer!
               		try {
               			readBufSync.wait();
               		} catch (InterruptedException e) {
               			return;
               		}
                }
               	rbqNextIn = (rbqNextIn + 1) % NUM_READ_BUFS;
               	readBufSync.notify();
           }
        }

        /**
         * Called from client receiveSegment(). Wait for timeOut milliseconds if there isn't anything available yet.
         * 
         * @param buf buffer that will contain the SLIP decoded data. The data will <b>not</b> contain SLIP
         *            specific chars <b>but</b> SSTCP specific chars.
         * @return    number of bytes placed in buf, or -1 if nothing arrived.
         */
        int copyNextFullBuffer(byte[] buf, int timeOut) {
            // A single wait of up to timeOut ms, unbounded for zero or less; the emptiness check
            // after it catches timeouts and wakeups from kill.
            synchronized (readBufSync) {
                if (rbqNextOut == rbqNextIn) { // Nothing ready to copy yet
                    try {
                        readBufSync.wait(Math.max(timeOut, 0));
                    }
                    catch(InterruptedException e) {
                        return -1;
                    }
                }

                if (rbqNextOut == rbqNextIn) { // Still nothing, probably timed out
                    return -1;
                }
                // Copies readBufSize bytes, at most maximumSegment, which is why receiveSegment
                // insists on a buffer at least that large.
                System.arraycopy(readBufQueue[rbqNextOut], 0, buf, 0, readBufSize[rbqNextOut]);
                int returnSize = readBufSize[rbqNextOut];
                rbqNextOut = (rbqNextOut + 1) % NUM_READ_BUFS;
                // Frees a slot and wakes the reader if it waits for room.
                readBufSync.notify();
                return returnSize;
            }
        }
        
        /**
         * idx counts decoded bytes in slot rbqNextIn, readBufIdx is the decode position in
         * readBuffer, and remainder is scratch for moveRemainder.
         */
        private int idx = 0;
        private int readBufIdx = 0;
        private int remainder;
        
        /**
         * Slides the unread bytes to the start of readBuffer so there is room to read more.
         * Example: readPtr 10 and readBufIdx 6 move four bytes to positions 0 to 3 and leave
         * readPtr 4, readBufIdx 0.
         */
        private void moveRemainder() {
            remainder = readPtr - readBufIdx;
            if (remainder > 0) {
                System.arraycopy(readBuffer, readBufIdx, readBuffer, 0, remainder);
                readPtr = remainder;
            }
            else {
                readPtr = 0;
            }
            readBufIdx = 0;
        }
        
        @Override
        public void run() {
            if (logger != null) {
                logger.log("SLIP.isReader.run() called", 0);
            }
            // Give things time to settle down...
            try {
                // Any exception from the sleep, including an interrupt from an early kill, is
                // ignored; the loop then checks timeToStop.
                Thread.sleep(1000);
            }
            catch (Exception e) {
            }
            
            // Log levels are checked once, so later changes to the logger's settings do not affect
            // this thread.
            boolean acceptsLogsHigh = (logger != null && logger.acceptsLog(1));
            boolean acceptsLogsLow = (logger != null && logger.acceptsLog(3));
            boolean acceptsLogsMedium = (logger != null && logger.acceptsLog(2));
            boolean acceptsLogsAll = (logger != null && logger.acceptsLog(0));
            try {
                readPtr = 0; 	
                while(!timeToStop) {
                    checkForPause();
                    // A kill during the pause lands here and ends the loop without another read.
                    if (timeToStop) continue;
                    
                    // Fill the readBuffer as much as needed...
                    while (!timeToStop && !timeToPause &&
                            (readBufIdx >= readPtr || 
                                    (readPtr > 0 && readPtr < readBuffer.length && readBuffer[readPtr - 1] == (byte)ESLIP_ESC))) {
                        // Reads happen when every buffered byte is decoded, or when the last byte
                        // is an ESC whose partner has not arrived, which also needs free space
                        // after readPtr. A read of 0 bytes just loops, so each timed-out read
                        // rechecks the stop and pause flags.
                        if (acceptsLogsHigh) logger.log("SLIP.isReader.run() calling read, readPtr=" + readPtr + " readBufIdx=" + readBufIdx, 1);
                        // Appends after readPtr, reading at most the free tail of readBuffer.
                        int num = is_read(readBuffer, readPtr, readBuffer.length - readPtr);
                        if (num > 0) {
                            if (acceptsLogsHigh) {
                                logger.log("SLIP.isReader.run() read " + num + " bytes: " +
                                        new String(readBuffer, readPtr, num), 1);
                            }
                            readPtr += num;
                            if (acceptsLogsHigh) {
                                logger.log("SLIP.isReader.run() readPtr=" + readPtr + " readBufIdx=" + readBufIdx, 1);
                            }
                        }
                        else {
                            if (acceptsLogsHigh) {
                                logger.log("SLIP.isReader.run read 0 bytes.", 1);
                            }
                        }
                    }

                    // Try to find a buffer in the readBuffer...
                    if (readBufIdx < readPtr) { // Found stuff here!
                        if (!readFoundStartCode) { // Didn't find the start code yet
                            // Outside a frame, a byte from 17 to 23 at position 0 starts a frame
                            // with no leading END; it is not consumed, so it becomes the frame's
                            // first data byte on the next pass.
                            if (readBufIdx == 0 && 
                                    readBuffer[readBufIdx] >= 17 &&
                                    readBuffer[readBufIdx] <= 23) { // Control code at the start of the buffer
                                readFoundStartCode = true;
                                idx = 0;
                            }
                            else {
                                // Otherwise each byte before the next END is non-SLIP data: it is
                                // forwarded, then removed from the buffer. Bytes after a closing
                                // END land here too, so each frame needs its own leading END.
                                int startIdx = readBufIdx;
                                while (readBufIdx < readPtr && readBuffer[readBufIdx] != (byte) ESLIP_END) {
                                    readBufIdx++;
                                }
                                if (startIdx != readBufIdx) {
                                    // Spit out non-slip data.
                                    if (nonSlipOutputStream != null) {
                                        writeToNonSlipOutputStream(readBuffer, startIdx, readBufIdx - startIdx);
                                    }
                                    if (acceptsLogsHigh) {
                                        logger.log("Non-slip data: " +
                                                new String(readBuffer, startIdx, readBufIdx - startIdx), 1);
                                    }
                                    moveRemainder();
                                    // If the scan ran to readPtr no END was seen and the buffer is
                                    // now empty; otherwise moveRemainder left the END at position
                                    // 0.
                                    if (readPtr == 0) {
                                        continue;
                                    }
                                }
                                // The END is consumed as the frame start; an END right after it
                                // closes an empty frame, which is skipped below.
                                if (readBuffer[readBufIdx] == (byte) ESLIP_END) { // Found start code...
                                    readFoundStartCode = true;
                                    readBufIdx++;
                                    idx = 0;
                                }

                            }

                        }
                        else {
                            // Inside a frame each byte is an END, an ESC or plain data.
                            switch (readBuffer[readBufIdx]) {

                                case (byte) ESLIP_END: // Found end code!
                                    // Example: C0 41 42 C0 yields a two-byte segment 41 42. The
                                    // closing END is consumed and the rest of readBuffer shifted
                                    // down before the slot is published.
                                    if (idx > 0) { // Have something, buffer ready...
                                        readBufIdx++; // Skip the END for next time
                                        moveRemainder();
                                        
                                        if (acceptsLogsHigh) {
                                            logger.log("SLIP buffer is ready. " +
                                                    "Size = " + idx + " bytes: " +
                                                    new String(readBufQueue[rbqNextIn], 0, idx), 1);
                                        }
                                        anotherReadBufferIsReady(idx);
                                        if (acceptsLogsHigh) {
                                            logger.log("SLIP continue, look for next buffer ...", 1);
                                        }
                                        readFoundStartCode = false;
                                        idx = 0;
                                        continue;
                                    }
                                    // Got an END code with nothing between,
                                    // just skip it...
                                    readBufIdx++;
                                    break;

                                case (byte) ESLIP_ESC:
                                    // An ESC as the last buffered byte is left unconsumed; the
                                    // fill loop reads more because readBuffer[readPtr - 1] is ESC,
                                    // and the pair is decoded on the next pass.
                                    if (readBufIdx + 1 < readPtr) { // Process escapes decoding...
                                        readBufIdx++;
                                        switch (readBuffer[readBufIdx]) {

                                            case (byte) ESLIP_ESC_END:
                                                readBufQueue[rbqNextIn][idx] = (byte) ESLIP_END;
                                                break;

                                            case (byte) ESLIP_ESC_ESC:
                                                readBufQueue[rbqNextIn][idx] = (byte) ESLIP_ESC;
                                                break;

                                            default: // Don't know about this escape, treat
                                                     // like any other char...
                                                readBufQueue[rbqNextIn][idx] = readBuffer[readBufIdx];
                                                break;
                                        }
                                        idx++;
                                        readBufIdx++;
                                        break;
                                    }
                                    break;

                                default: // Just copy the byte.
                                    readBufQueue[rbqNextIn][idx] = readBuffer[readBufIdx];
                                    idx++;
                                    readBufIdx++;
                                    break;
                            }
                        }
                        // Condition for giving up looking
                        if (readBufIdx < readBuffer.length && idx <= maximumSegment) {
                            continue;
                        }
                        if (acceptsLogsHigh) {
                            logger.log("SLIP.isReader.run() *** DATA SEGMENT DROPPED ***", 1);
                            logger.log("SLIP.isReader.run() readBufIdx=" + readBufIdx +
                                    " idx = " + idx + " readPtr = " + readPtr, 1);
                            logger.log("Non-slip data: " +
                                    new String(readBuffer, 0, readBufIdx), 1);
                            logger.log("SLIP buffer: " +
                                    new String(readBufQueue[rbqNextIn], 0, idx), 1);
                        }

                        // Everything decoded from readBuffer so far, framing bytes included, goes
                        // to the non-SLIP stream; the frame is then discarded and the reader looks
                        // for the next start.
                        if (nonSlipOutputStream != null) {
                            // Spit out non-slip data.
                            writeToNonSlipOutputStream(readBuffer, 0, readBufIdx);
                        }
                        // Leave state just like we got the final END code
                        numDroppedSegments++;
                        moveRemainder();

                        readFoundStartCode = false;
                        idx = 0;
                    }
                }
            } catch (IOException e) {
                // Any exception or error ends the thread; the message and stack trace go to nsOut
                // when one is open.
                if (acceptsLogsLow) {
                    logger.log("SLIP.isReader.run() Exception: " + e, 3);
                }
                if (nsOut != null) {
                    nsOut.println("Exception inside ESLIPConnection.InputStreamReader: " + e);
                    e.printStackTrace(nsOut);
                    nsOut.flush();
                }
                return;
            } catch (Throwable t) {
                if (acceptsLogsLow) {
                    logger.log("SLIP.isReader.run() Exception: " + t, 3);
                }
                if (nsOut != null) {
                    nsOut.println("Exception inside ESLIPConnection.InputStreamReader: " + t);
                    t.printStackTrace(nsOut);
                    nsOut.flush();
                }
                return;
            } finally {
                if (acceptsLogsMedium) {
                    logger.log("SLIP.isReader.run() closing COM port ", 2);
                }
            	// finally also runs after the returns above, so a read failure or any other exit
            	// closes the port; when closeCommPort began the shutdown, this call waits for it
            	// and then returns early.
            	closeCommPort();
                if (acceptsLogsAll) {
                    logger.log("SLIP.isReader.run() return", 0);
                }
            }
        }
    }
 
    /**
     * 3 means no forced state, leaving the answer to isStateExpected's other branches; ioError
     * sets DISCONNECTED, and notifyOnDeath puts 3 back on each open.
     */
    private int enforcedState = 3;
    
    /**
     * Checks whether the port is in the expected state. An enforced state (set after an IO error) takes
     * precedence. Otherwise, if autodetect.disconnections is enabled, the collected line history decides;
     * an ambiguous result counts as not being in the expected state.
     */    
    private boolean isStateExpected(int state) {
        // False when the port is closed, when autodetection is off, or when the analysis is
        // ambiguous, so isConnected and isDisconnected can both be false; then no terminate
        // segment is sent and no cable pull reported.
        boolean answer = false;
        if (sPort != null) {
            boolean autoDetectDisconnections = Util.getBooleanConfigSetting("autodetect.disconnections",true);
            if (enforcedState != 3) {
                // Enforce state when ordered to do-so
                answer = (enforcedState == state);
            } else if (autoDetectDisconnections) {
                // Use the state "history" collected for this port
                CommBehaviourResult result = CommBehaviourManager.analyze(sPort);
                if (result.isAmbigous()) {
                    if (logger != null) {
                        logger.log("SLIP.isStateExpected() " + result, 3);
                    }                    
                } else {
                    answer = (result.result == state);
                }
            } else {
                // Keep default value
                answer = false;
            }
        }
        return answer;
    }

    /**
     * Are we presently connected?
     * 
     * @return boolean switch
     */
    private boolean isConnected() {        
        return isStateExpected(CommBehaviourResult.CONNECTED);
    }
    
    /**
     * Are we presently disconnected?
     * 
     * @return boolean switch
     */    
    private boolean isDisconnected() {
        return isStateExpected(CommBehaviourResult.DISCONNECTED);
    }      
    
    /**
     * Notify driver of death from CD and others
     */
    private void notifyOnDeath() {
        // Reset the enforcement
        enforcedState = 3;
        
        // The connection itself is the port's listener, so serialEvent runs on CTS, DSR,
        // ring-indicator and carrier-detect changes; a refused registration is only logged.
        try {
            sPort.addEventListener(this);
            sPort.notifyOnCTS(true);
            sPort.notifyOnDSR(true);
            sPort.notifyOnRingIndicator(true);
            sPort.notifyOnCarrierDetect(true);
            } catch (TooManyListenersException e) {
            logger.log("ESLIPConnection: notifyOnDeath java.util.TooManyListenersException", 3);
        }
    }
    

    /**
     * Act on modem disconnects
     */
    private void ioError() {
        if (logger != null) {
            logger.log("ESLIPConnection: IO error - enforce DISCONNECTED", -1);
        }
        // Until the next openCommPort, isDisconnected answers true and isConnected false whatever
        // the line history says, as long as the port is still set.
        enforcedState = CommBehaviourResult.DISCONNECTED;
        if (logger != null) {
            logger.log("ESLIPConnection: IO error - simulate event on a cable", -1);
        }
        // A synthetic event: serialEvent ignores its argument, so null is enough to deliver the
        // cable-pulled callback when a listener is set.
        this.serialEvent(null);
    }
    
    /**
     * Protected os_write() routine
     */
    private void os_write(byte b[],int off,int len) throws IOException {
        // A write failure forces the disconnected state and notifies the listener before the
        // exception reaches the caller.
        try {
            os.write(b,off,len);
        } catch(IOException ex) {
            if (logger != null) {
                logger.log("ESLIPConnection.os_write() called. IOException Message=" + ex.getMessage(), 3);
                dumpDebugInfo(logger);
            }
            ioError();
            throw ex;
        }
    }

    /**
     * Protected os_flush() routine
     */
    private void os_flush() throws IOException {
        // Flush failures get the same handling as write failures.
        try {
            os.flush();
        } catch(IOException ex) {
            if (logger != null) {
                logger.log("ESLIPConnection.os_flush() called. IOException Message=" + ex.getMessage(), 3);
            }
            ioError();
            throw ex;
        }
    }
 
    /**
     * Protected is_read() routine
     */
    private int is_read(byte b[]) throws IOException {
        try {
            return is.read(b);
        } catch (IOException ex) {
            if (logger != null) {
                logger.log("ESLIPConnection.is_read() called. IOException Message=" + ex.getMessage(), 3);
            }
            ioError();
            throw ex;
        }
    }

    /**
     * Protected is_read() routine
     */
    private int is_read(byte b[],int off,int len) throws IOException {
        // Callers treat a 0 count as nothing yet and, where they check, a negative count as end of
        // stream; a thrown failure also forces the disconnected state.
        try {
            return is.read(b,off,len);
        } catch (IOException ex) {
            if (logger != null) {
                logger.log("ESLIPConnection.is_read()3 called. IOException Message=" + ex.getMessage(), 3);
            }
            ioError();
            throw ex;
        }
    }

}
