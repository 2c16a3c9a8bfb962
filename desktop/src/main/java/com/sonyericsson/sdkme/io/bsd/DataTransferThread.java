package com.sonyericsson.sdkme.io.bsd;

import com.sonyericsson.sdkme.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A data transfer Thread.
 * Will copy bytes from an InputStream into an OutputStream.
 * Used to transfer data between the Phone and the PC over TCP/IP
 * and to notify a listener about the number of bytes transferred.
 */
final class DataTransferThread extends Thread {
    /**
     * flag to indicate the state (running/idle) of this transfer thread.
     */
    private boolean running;

    /**
     * a byte buffer used to temporarily store data.
     */
    private byte[] buffer;

    /**
     * stream used for reading in data to be transfered.
     */
    private InputStream input;

    /**
     * stream used for writing out data when doing a transfer.
     */
    private OutputStream output;

    /**
     * prefix to be used in log output.
     */
    private String logPrefix;

    /**
     * logger to dump things to.
     */
    private Logger logger;

    /** Number of <code>DataTransferThread</code> instances created. */
    private static int threadCount;

    /** Caller that creates this Class needs to create an event that
     * DataTransferThread will notify. */
    private DataListener listener;

    /** BsdServerSocket that owns this transfer, its id is used in
     * log output. */
    private BsdServerSocket owner;


    /**
     * This function creates instance of data transfer thread..
     * Read from InputStream and writes to OutputStream
     * Uses dataListener to communicate back with calling class
     * @param input - InputStream to read bytes from.
     * @param output - OutputStream to write bytes to.
     * @param logger - Logger used for output messages
     * @param prefix - Message prefix.
     * @param owner - the BsdServerSocket which owns this TransferThread.
     * @param listener - DataListener-> the listener to notify when the
     * data being read.
     */
    public DataTransferThread(final InputStream input,
            final OutputStream output, final Logger logger,
            final String prefix, final BsdServerSocket owner,
            final DataListener listener) {
        // Nothing in this class sets running to false, so the loop ends only on end of stream, a
        // read failure or a write failure.
        this.running = true;
        this.listener = null;
        // Daemon, so an open transfer never keeps the JVM alive at exit.
        setDaemon(true);
        this.logger = logger;
        this.listener = listener;
        this.logPrefix = prefix;
        this.owner = owner;
        this.output = output;
        this.input = input;
        // Each read copies at most 1000 bytes; the length passed to read below must stay in step
        // with this size.
        this.buffer = new byte[1000];
        // Counts every instance ever created and is never decremented; logThreadCount reports it.
        threadCount++;
        logger.log(this.logPrefix + "DataTransferThread() - created ",
                0);
    }

    /**
     * Read input from Inputstream send it onto an Outputstream.
     * And notify caller using DataListener.
     */
    @Override
    public final void run() {
        logger.log(logPrefix + "DataTransferThread.run() - called ",
                0);

        int bytesRead = 0;

        while (running) {
            try {
                // Blocks until at least one byte arrives, the stream ends (-1) or an error occurs,
                // so onData always gets 1 to 1000.
                bytesRead = input.read(this.buffer, 0, 1000);
                /* end of stream: the connection was interrupted or
                 * it was closed */
                if (bytesRead == -1) {
                    logger.log(logPrefix
                            + "DataTransfer read -1, closing sockets ...",
                            2);
                    // On end of input only the output is closed so the far side sees the end too;
                    // the return skips the cleanup below, leaving the input open.
                    output.close();
                    logger.log(logPrefix
                            + "DataTransferThread.run() - return ",
                            0);
                    return;
                }
            } catch (IOException ex) {
                logger.log("socket id " + owner.getId()
                        + "read Datatransfer Exception " + ex, 3);
                // A read failure leaves the loop and falls through to the cleanup that closes both
                // streams.
                break;
            }

            // The listener is told before the write, so the counts include bytes whose write later
            // fails.
            this.listener.onData(bytesRead);

            try {
                logger.log(logPrefix + "DataTransfer read " + bytesRead
                        + " bytes", 1);

                // Only the first bytesRead bytes are current; the rest of the buffer still holds
                // earlier chunks.
                output.write(this.buffer, 0, bytesRead);
                // Flushed per chunk so short messages are passed on at once instead of waiting in
                // a buffer.
                output.flush();

                // Decodes the chunk with the platform default charset, so binary data appears as
                // garbled text.
                logger.log(logPrefix + "DataTransfer wrote: "
                        + new String(this.buffer, 0, bytesRead), 1);
            } catch (IOException ex) {
                logger.log(logPrefix + "DataTransferThread() - "
                    + "unhandled exception: " + ex.getMessage(), 3);
                try {
                    // On a write failure only the input is closed and the thread returns; the
                    // output is left to its owner.
                    input.close();
                    return;
                } catch (Exception closeEx) {
                    logger.log("socket id " + owner.getId()
                    + " write Datatransfer Exception " + closeEx, 3);
                    return;
                }
            }
        }


        // Reached only after a read failure; both streams are closed and dropped.
        if (input != null) {
            try {
                input.close();
            } catch (IOException ex) {
                // intentionally left out
            }
            input = null;
        }

        if (output != null) {
            try {
                output.close();
            } catch (IOException ex) {
                // intentionally left out
            }
            output = null;
        }
        running = false;

        logger.log(logPrefix + "DataTransferThread.run() - return ",
                0);
    }

    /**
     * Logs the number of transfer threads created so far.
     */
    public final void logThreadCount() {
        logger.log("DataTransferThread count " + threadCount, 0);
    }
}
