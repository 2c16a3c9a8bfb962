package com.sonyericsson.sdkme.io.sstcp;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.common.Util;

import java.io.IOException;
import java.util.Properties;

/**
 * A separate thread is used to read the incoming data segments.
 * 
 */
final class ReceiveDemuxThread extends Thread {

    private String name;

    private SerialSocketController2 controller;

    private boolean running;

    private Logger logger;

    private long droppedSegments; // the number of dropped segments

    private long idlePolls; // the number of idle polls

    private long failedReads; // receive operations that fail

    private boolean traceRcv;

    private boolean tracePayload;

    /**
     * Create the thread and make sure it terminates when the app dies.
     */
    ReceiveDemuxThread(
            final SerialSocketController2 controller,
            final Logger logger) {
        this.running = true;
        this.droppedSegments = 0;
        this.idlePolls = 0;
        this.failedReads = 0;
        this.traceRcv = false;
        this.tracePayload = false;

        this.setDaemon(true);

        this.controller = controller;
        this.logger = logger;
        this.name = "SerialSocketRcvDeMux(" + controller.getEslipLink().getPortName() + ")";
        this.setName(name);
        Properties properties = Util.getConfiguration();
        // Tracing is read once, at construction, so later changes to these properties need a new
        // thread.
        traceRcv = Boolean.valueOf(properties.getProperty("proxy.trace.rcv", "false")).booleanValue();
        tracePayload = Boolean.valueOf(properties.getProperty("proxy.trace.rcv.payload", "false")).booleanValue();
    }

    /**
     * Debug print of the demux thread
     */
    public final String toString() {
        return name;
    }

    /**
     * Stop the Receive(Demux)Thread
     */
    public final void shutdown() {
        running = false;
    }

    /**
     * <b>Receiver (De-Multiplexing thread)</b>
     * 
     * <p>
     * Reads segments from the ESLIP layer, drops invalid ones and dispatches
     * the valid ones to the controller.
     */
    public final void run() {

        int size = controller.getAddress();
        // One buffer, sized from the segment size code, is reused for every read until a handler
        // returns a different segment.
        DataSegment segment = new DataSegment(SerialParameters.maxSegSizeToInt(size), size);
        boolean dropped;
        int nRet;

        // return when we stop this thread type...
        while (running) {

            // read the segment, assure we're having received a valid frame
            dropped = true;

            try {
                // nRet is the byte count received. A value of 0 or less counts as an idle poll,
                // and the loop reads again.
                nRet = controller.getEslipLink().receiveSegment(segment.getBuffer());
            } catch (IOException ioe) {
                // terminate on a failed read
                controller.stopSstcpMode();
                droppedSegments++;
                failedReads++;
                logError(ioe);
                return;
            }

            if (nRet <= 0) {
                idlePolls++;
                continue;
            }

            // do tracing of incoming messages - should not use elsewhere
            // than here!!
            if (traceRcv) {
                segment.dump("RCV", System.out, tracePayload);
            }

            // have we been hit by "junk"...
            if (segment.getProtocol() != 1) {
                droppedSegments++;
                dropped = true;
            } else if (segment.getTotalLength() != nRet) {
                droppedSegments++;
                dropped = true;
            } else {
                // check the checksum
                int actualChecksum = segment.getChecksum();
                // The checksum is recomputed with its own field zeroed, then restored so handlers
                // see the received value. syncDataLength runs first because computeChecksum covers
                // 16 + dataLength bytes.
                segment.setChecksum(0);
                segment.syncDataLength();
                int expectedChecksum = segment.computeChecksum();
                segment.setChecksum(actualChecksum);
                if (actualChecksum != expectedChecksum) {
                    droppedSegments++;
                    dropped = true;
                } else {
                    // valid segment, dispatch it
                    int srcPort = segment.getDstPort();
                    int dstPort = segment.getSrcPort();

                    // The handler may keep this segment and return another one to read into next.
                    segment = controller.receiveDataSegment(segment, srcPort, dstPort);
                    dropped = false;
                }
            }

            // Every dropped frame logs the running drop count.
            if (dropped) {
                logError(null);
            }
        }
    }

    private void logError(Exception cause) {

        if (cause != null) {
            cause.printStackTrace();
            logger.log("Exception: " + cause, 0);
        }
        logger.log("SerialSocketRcvDeMux numDroppedSegments = " + droppedSegments, 0);
    }
}
