package com.sonyericsson.sdkme.io.bridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * one-way communication bridge between two streams.
 *
 */
final class BridgeLane implements Runnable {

    /**
     * bridge that owns this object.
     */
    private AbstractBridge owner;

    /**
     * input stream.
     */
    private InputStream input = null;

    /**
     * output stream.
     */
    private OutputStream output = null;

    /**
     * buffer for communication.
     */
    private byte[] buffer = null;

    /**
     * amount of data in the buffer.
     */
    private int bufferedLength = 0;

    /**
     * lane name (for error messages).
     */
    private String laneName = "";

    /**
     * is this lane running.
     */
    private volatile boolean running = false;

    /**
     * the transfer listener to call back when bytes are written.
     */
    private TransferListener counter = null;

    /**
     * constructor.
     * starts running.
     * @param bridge bridge that owns this object
     * @param in input
     * @param out output
     * @param name lane name (for errors)
     * @param bufferSize size of buffers to use
     * @param listener the TransferListener to update when we write bytes
     */
    public BridgeLane(
            final AbstractBridge bridge,
            final InputStream in,
            final OutputStream out,
            final String name,
            final int bufferSize,
            final TransferListener listener) {
        owner = bridge;
        input = in;
        output = out;
        laneName = name;
        buffer = new byte[bufferSize];
        counter = listener;

        log("Constructing bridge lane. in=" + in + " out=" + out + " name=" + name, 0);
        // Each lane owns one daemon thread, so an open lane does not keep the JVM alive.
        Thread t = new Thread(this, name);
        t.setDaemon(true);
        // running is set before start so the loop runs on its first check.
        running = true;
        t.start();
    }

    /**
     * shut down the lane.
     * @param wait argument not used
     */
    public synchronized void stop(final boolean wait) {
        // Only clears the flag. A thread blocked in read keeps blocking until that read returns or
        // throws.
        running = false;

    }

    /**
     * run () implementation.
     */
    @Override
    public void run() {
        try {
            // The log levels are read once. Changes made while the lane runs are not seen.
            boolean debug = owner.acceptsLog(1);
            boolean warn = owner.acceptsLog(3);
	
            while (running) {
                int bytesRead = 0;
	
                // we can't read unless we can fit at least one byte in the buffer
                try {
                    // bufferedLength is reset only after a successful write. If a write fails, the
                    // leftover data stays and shrinks the room for the next read; a full buffer
                    // skips the read and retries the write.
                    int bytesToRead = buffer.length - bufferedLength;
	
                    if (bytesToRead > 0) {
                        if (debug) {
                            log(" calling read ...(bytesToRead=" + bytesToRead + ")", 1);
                        }
	
                        // At end of stream read returns -1. That value is not added to
                        // bufferedLength, but the check at the bottom of the loop sees it.
                        bytesRead = input.read(buffer, bufferedLength, bytesToRead);
	
                        if (bytesRead > 0) {
                            bufferedLength += bytesRead;
                        }
	
                        if (debug) {
                            log("read " + bytesRead + " bytes", 1);
                            if (bytesRead > 0) {
                                log("read: " + new String(buffer, 0, bufferedLength), 1);
                            }
                        }
                    }
                } catch (IOException ioe) {
                    if (warn) {
                        log("couldn't read, assuming closed", 2);
                        log(ioe.toString(), 2);
                    }
                    // A status message is sent to the tool only when the lane reading from the
                    // device fails.
                    if (laneName.equals("device->tool")) {
                        owner.host.sendErrorMessage(owner.toolOutput, "6", "IOException reading from device Socket"); 
                    }
                    // The loop continues only while running is still true; notifyBridgeClosed
                    // may be called several times for one lane.
                    AbstractBridge.notifyBridgeClosed(owner);
                    continue;
                } catch (Throwable t) {
                    if (warn) {
                        log("Throwable while reading: " + t, 3);
                    }
                    AbstractBridge.notifyBridgeClosed(owner);
                    continue;
                }
	
                // now flush the buffer (or at least as much as we can)
                try {
                    if (bufferedLength > 0) {
                        if (debug) {
                            log(" calling write ...", 1);
                        }
	
                        output.write(buffer, 0, bufferedLength);
	
                        counter.onBytes(bufferedLength);
	
                        // flush if we are using all our data
                        if ((input.available() == 0) || (bufferedLength == buffer.length)) {
                            output.flush();
                        }
	
                        if (debug) {
                            log("wrote " + bytesRead + " bytes", 1);
                            if (bytesRead > 0) {
                                String data = new String(buffer, 0, bufferedLength);
                                log("wrote: " + data, 1);
                            }
                        }
	
                        bufferedLength = 0;
                    }
                } catch (IOException ioe) {
                    // failing to write data probably means the output is closed
                    if (warn) {
                        log("couldn't write", 2);
                        log(ioe.toString(), 2);
                    }
                    AbstractBridge.notifyBridgeClosed(owner);
                    continue;
                }
	
                // A negative count means end of stream, reported after any buffered data has been
                // written.
                if (bytesRead < 0) {
                    if (debug) {
                        log(bytesRead + " bytes read, shutting down", 1);
                    }
                    AbstractBridge.notifyBridgeClosed(owner);
                }
            }
        } finally {
            // The owner is notified however the loop exits, including on unchecked errors from the
            // write path.
            AbstractBridge.notifyBridgeClosed(owner);
        }
    }

    /**
     * helper method.
     * make log statements shorter and prefix our lane name
     * @param message the message to log
     * @param level the log level
     */
    private void log(final String message, final int level) {
        owner.log("[" + laneName + "] " + message, level);
    }
}
