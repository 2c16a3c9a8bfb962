/*
 * Implements one end of a sequenced, acknowledged byte stream carried as segments over an ESLIP
 * serial connection, with a TCP-like open and close state machine kept in state under stateSync.
 * Writers fill transmit segments under xmtSyncObject and queue them on a hold list, kicking the
 * worker thread; xmtProcessing sends, retransmits on timeout and recycles acknowledged segments,
 * and closeProcessing advances the closing states, each returning a suggested delay in
 * milliseconds. Inbound segments enter through receiveDataSegment, and processRcvSegments moves
 * in-sequence payload segments to a ready list that rcvRead copies from. Sequence numbers count
 * segments rather than bytes and wrap at 16 bits, and the receive window is the number of free
 * receive buffers. closeUpShop releases the ports, the buffers and the worker once.
 */
package com.sonyericsson.sdkme.io.sstcp;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.io.eslip.ESLIPConnection;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

public class SerialSocketImpl extends RcvSegmentListener {
    private ESLIPConnection eslip;
    SerialSocket serialSocket = null;
    SerialSocketController controller = null;
    private int localPort;
    private int remotePort;

    private int state = CLOSED;
    /**
     * The numeric order matters: processRcvSegments validates sequence numbers only when state >
     * SYN_SENT, and receiveDataSegment and xmtProcessing test state >= ESTABLISHED, so every state
     * from ESTABLISHED upward, including the closing ones, counts as connected.
     */
    private static final int CLOSED = 1;
    private static final int LISTEN = 2;
    private static final int SYN_SENT = 3;
    private static final int SYN_RECVD = 4;
    private static final int ESTABLISHED = 5;
    private static final int CLOSE_WAIT = 6;
    private static final int LAST_ACK = 7;
    private static final int FIN_WAIT_1 = 8;
    private static final int FIN_WAIT_2 = 9;
    private static final int CLOSING = 10;
    private static final int TIMED_WAIT = 11;
    /**
     * Replaced in the constructor with the port name and both port numbers, and returned by
     * toString.
     */
    private String debugString = "SerialSocket(???)";
    private SerialSocketWorkerThread workerThread;

    /**
     * Lock and condition for state: activeOpen waits on it, and processRcvSegments and xmtClose
     * notify it after changing the state.
     */
    private Object stateSync = new Object();

    // Various Timeouts & Delays ////////////////////////////////////////////
    private static final int TIME_OUT_ACTIVE_OPEN = 5000;
    /**
     * One hour, used as the cap on each wait of a blocked writer or reader; they are normally
     * woken by a notify long before this.
     */
    private static final int A_LONG_TIME = 60 * 60 * 1000;

    // Peer Information /////////////////////////////////////////////////////
    private int peerMaxSegSize = 0;

    // Stats ////////////////////////////////////////////////////////////
    private long numDropSegsOverflow = 0;
    /**
     * Both drop counters are only reported by dumpDebugInfo.
     */
    private long numDropSegsOutOfSequence = 0;

    // Transmit Data ////////////////////////////////////////////////////////
    private static final int XMT_SEGS_COUNT = 40;
    /**
     * Transmit segments cycle free, active, hold and back to free: getXmtActiveDataSegment pops
     * one, xmtQueueActiveDataSegment appends it to the hold list, and xmtProcessing pushes it back
     * once acknowledged. The free stack starts empty and is filled by xmtAllocBuffers when the
     * peer's SYN arrives.
     */
    Stack<SSTCPDataSegment> xmtFreeDataSegments = new Stack<SSTCPDataSegment>();
    LinkedList<SSTCPDataSegment> xmtHoldDataSegments = new LinkedList<SSTCPDataSegment>();
    /**
     * The segment currently being filled by writes; null when nothing is pending.
     */
    SSTCPDataSegment xmtActiveDataSegment = null;
    /**
     * Scratch segment for every header-only send (SYN, ACK, RST, FIN); it is overwritten by each
     * quick send and never kept on a list.
     */
    SSTCPDataSegment tmpAckDataSegment;

    /**
     * Only appears in the debug dump.
     */
    private static final int MAX_TRY_RETRANS_SEG = 0;

    /**
     * Running round-trip average in milliseconds, floored at 10.
     */
    private long xmtAvgRndTripTime;
    private long xmtTimeOutDelta = TIME_OUT_ACTIVE_OPEN; // updated from the measured
                                                         // round trip time

    private static final long MAX_BACK_OFF_RETRANS_TIME = 60 * 1000;
    /**
     * Number of receive buffers, which is also the initial receive window.
     */
    private static final int RCV_SEGS_COUNT = 40;
    /**
     * Also decremented for each accepted payload segment, so it reaches zero when the peer has
     * used the whole window last advertised; rcvRecycleDataSegment then sends a window update.
     */
    private int rcvWindowAdvertised = 0;// Set by most recent ACK sent
    /**
     * Compared with rcvNextExpectSeqNum at the end of xmtProcessing to decide whether a standalone
     * ACK is due.
     */
    private int xmtLastAckNumSent;

    /**
     * Next sequence number to assign to a queued segment, kept in 0..0xFFFF.
     */
    private int outboundSeqNum;
    /**
     * Last acknowledge number the peer sent; every held segment with a lower number counts as
     * delivered.
     */
    private int outboundAckNum;
    private int outboundWindow;
    /**
     * First sequence number outside the peer's window (ack plus window, wrapped); xmtProcessing
     * stops transmitting new segments at this number.
     */
    private int outboundMaxSeqNum;

    /**
     * Guards the transmit lists and the active segment, and is also the condition writers wait on
     * for a free segment.
     */
    private Object xmtSyncObject = new Object();

    private int tmpCheckSum;

    // Received Data /////////////////////////////////////////////////////////
    private Logger logger = Logger.getLogger();

    /**
     * Receive buffers change hands: receiveDataSegment gives a free one to its caller in exchange
     * for the arriving segment, which goes to the inbound list; processRcvSegments moves it to the
     * ready list or back to free; rcvRecycleDataSegment frees it once read.
     */
    Stack<SSTCPDataSegment> rcvFreeDataSegments = new Stack<SSTCPDataSegment>();
    List<SSTCPDataSegment> rcvInboundDataSegments = new ArrayList<SSTCPDataSegment>(RCV_SEGS_COUNT);
    List<SSTCPDataSegment> rcvReadFromDataSegments = new ArrayList<SSTCPDataSegment>(RCV_SEGS_COUNT);

    private int rcvNextExpectSeqNum;// Set by SYN & updated on data-seg
    private int rcvPreviousSeqNum;// Set by SYN & updated on data-seg
    private int rcvWindowSize; // for now == RCV_SEGS_COUNT
    /**
     * Keeps the expected sequence number, the window size and the advertised window consistent
     * with each other while they are stamped into outgoing headers or changed by received data.
     */
    private Object rcvWindowSync = new Object();

    // Closing Flags /////////////////////////////////////////////////////////
    private boolean transmitSideClosed = false;
    private boolean receiveSideClosed = false;
    /**
     * Absolute close deadline in milliseconds; zero means not yet armed.
     */
    private long timeToClose = 0;
    /**
     * Makes closeUpShop run its release work only once.
     */
    private boolean isShopClosed = false;

    // Other /////////////////////////////////////////////////////////////////
    private boolean resendFIN = true;
    /**
     * Both trace flags come from configuration; tracing prints each outgoing segment to standard
     * output.
     */
    private boolean traceXmtSegment = false;
    private boolean traceXmtSegmentPayload = false;

    /**
     * Rejects a local and remote port pair that the controller already has registered, then sets
     * up sequence numbers, the round-trip estimate, the ACK scratch segment and the receive
     * buffers, starts the worker and moves to LISTEN before registering with the controller.
     */
    public SerialSocketImpl(SerialSocket ss, SerialSocketController ctrl, int rPort, int lPort) throws IOException {

        if (ctrl.isPortListener(lPort, rPort)) {
            throw new IOException("Port combination already in use. local port = " + lPort + " remote port = " + rPort);
        }

        Properties p = Util.getConfiguration();
        // Boolean parses only "true", ignoring case, as true; any other value gives false.
        traceXmtSegment = new Boolean(p.getProperty("proxy.trace.xmt", "false"));
        traceXmtSegmentPayload = new Boolean(p.getProperty("proxy.trace.xmt.payload", "false"));
        serialSocket = ss;
        controller = ctrl;
        eslip = controller.getESLIPConnection();
        remotePort = rPort;
        localPort = lPort;
        rcvNextExpectSeqNum = 0;
        // The initial outbound sequence number is random, so each new connection starts at a
        // different point in the 16-bit space.
        outboundSeqNum = SerialSocketController.getRandomSeqNum();
        debugString = "SerialSocket(" + ctrl.getESLIPConnection().getPortName() + "," + lPort + "," + rPort + ")";
        final int maxSegSize = SerialParameters.maxSegSizeToInt(controller.getMaximumSegmentSize());
        // Initial round trip estimate from segment size and baud rate
        xmtAvgRndTripTime = (5 * maxSegSize * 10 * 1000) / controller.getParmeters().getBaudRate();
        if (xmtAvgRndTripTime < 10)
            xmtAvgRndTripTime = 10;
        // Create Segments for ACKing ////////////////////////////////////////
        tmpAckDataSegment = new SSTCPDataSegment(0, controller.getMaximumSegmentSize());
        tmpAckDataSegment.setSourcePort(getLocalPort());
        tmpAckDataSegment.setDestinationPort(getPort());
        tmpAckDataSegment.setTotalLength();

        // Receive buffers are sized to this side's own maximum segment size, and the window starts
        // equal to their count.
        for (int i = 0; i < RCV_SEGS_COUNT; i++) {
            rcvFreeDataSegments.push(new SSTCPDataSegment(maxSegSize, controller.getMaximumSegmentSize()));
        }
        rcvWindowSize = RCV_SEGS_COUNT;
        workerThread = new SerialSocketWorkerThread(this);
        workerThread.start();
        try {
            // A zero-length sleep right after starting the worker; an interrupt here is ignored.
            Thread.sleep(0);
        } catch (InterruptedException ie) {
        }
        // LISTEN is set before registering, so the first segment delivered through the controller
        // finds the socket ready for a SYN.
        state = LISTEN;
        ctrl.addPortListener(this, localPort, remotePort);
    }

    /**
     * Called from processRcvSegments when a SYN arrives in LISTEN or SYN_SENT, sized to the peer's
     * maximum segment size; until then the free stack is empty and writers block in
     * getXmtActiveDataSegment.
     */
    private void xmtAllocBuffers(int maxSegSize) {
        SSTCPDataSegment tmp;
        for (int i = 0; i < XMT_SEGS_COUNT; i++) {
            tmp = new SSTCPDataSegment(maxSegSize, controller.getMaximumSegmentSize());
            tmp.setSourcePort(getLocalPort());
            tmp.setDestinationPort(getPort());
            xmtFreeDataSegments.push(tmp);
        }
    }

    @Override
    public String toString() {
        return debugString;
    }

    /**
     * Maps the numeric state to its name for logs and exception messages; any other value gives
     * "unknown".
     */
    public String getState() {
        switch (state) {
        case CLOSED: return "CLOSED";
        case LISTEN: return "LISTEN";
        case SYN_SENT: return "SYN_SENT";
        case SYN_RECVD: return "SYN_RECVD";
        case ESTABLISHED: return "ESTABLISHED";
        case CLOSE_WAIT: return "CLOSE_WAIT";
        case LAST_ACK: return "LAST_ACK";
        case FIN_WAIT_1: return "FIN_WAIT_1";
        case FIN_WAIT_2: return "FIN_WAIT_2";
        case CLOSING: return "CLOSING";
        case TIMED_WAIT: return "TIMED_WAIT";
        }
        return "unknown";
    }

    public int getLocalPort() {
        return (localPort);
    }

    public int getPort() {
        return (remotePort);
    }

    /**
     * Sends a SYN only from LISTEN, then waits up to 5 s in all while the state is SYN_SENT or
     * SYN_RECVD; the notify that follows any state change ends each wait. Whatever the state is
     * when the waiting ends decides the result. Anything but ESTABLISHED resets and closes the
     * socket.
     */
    public void activeOpen() throws IOException {

        synchronized (stateSync) {
            // A socket that is already past LISTEN sends no second SYN but still waits for the
            // handshake to complete.
            if (state == LISTEN) {
                quickSend(true, false);
                state = SYN_SENT;
            }
            // An interrupt ends the waiting at once, and the state check below then decides just
            // as it does for a timeout.
            try {
                // The remaining wait is recomputed from a fixed deadline after each wakeup, so a
                // notify for another change does not extend the total; a wakeup after 2 s leaves
                // 3000 ms.
                long openDeadline = System.currentTimeMillis() + TIME_OUT_ACTIVE_OPEN;
                long openWait = TIME_OUT_ACTIVE_OPEN;
                while ((state == SYN_SENT || state == SYN_RECVD) && openWait > 0) {
                    stateSync.wait(openWait);
                    openWait = openDeadline - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
            }
            if (state != ESTABLISHED) {
                quickSendRST();
                receiveSideClosed = transmitSideClosed = true;
                state = CLOSED;
                closeUpShop();
                throw new IOException("Timed-out opening SerialSocket. State=" + getState());
            }
        }
    }

    // Methods XMT ///////////////////////////////////////////////////////////

    public void xmtWrite(int b) throws IOException {
        // insertDataByte returns the room left in the segment; a result of zero means the segment
        // is full and is queued for sending at once.
        synchronized (xmtSyncObject) {
            xmtTmpSeg = getXmtActiveDataSegment();
            xmtAvailable = xmtTmpSeg.insertDataByte(b);
            if (xmtAvailable == 0) {
                xmtQueueActiveDataSegment();
            }
        }
    }

    /**
     * Scratch state for the write methods, kept in fields and changed only inside the
     * xmtSyncObject block of each write method.
     */
    private SSTCPDataSegment xmtTmpSeg;
    private int xmtAvailable;
    private int xmtBytesSent;

    /**
     * Example: with 100 bytes of room in the active segment and len 250, the first pass fills
     * those 100 bytes and queues the segment; the next pass takes a fresh segment, and if it has
     * more room than the 150 bytes left they go in and it stays active. A len of 0 touches no
     * segment.
     */
    public void xmtWrite(byte[] buf, int off, int len) throws IOException {
        xmtBytesSent = 0;
        synchronized (xmtSyncObject) {
            while (xmtBytesSent < len) {
                xmtTmpSeg = getXmtActiveDataSegment();
                xmtAvailable = xmtTmpSeg.getRemPayloadBytes();
                if (xmtAvailable <= (len - xmtBytesSent)) {
                    xmtTmpSeg.insertDataByte(buf, off + xmtBytesSent, xmtAvailable);
                    xmtQueueActiveDataSegment();
                    xmtBytesSent += xmtAvailable;
                } else {
                    // Partially filled segment stays active until full or flushed.
                    xmtTmpSeg.insertDataByte(buf, off + xmtBytesSent, len - xmtBytesSent);
                    xmtBytesSent = len;
                }
            }
        }
    }

    /**
     * Sets PSH and queues any partly filled segment; it returns without waiting for the send, and
     * does nothing when no data is pending.
     */
    public void xmtFlush() throws IOException {
        synchronized (xmtSyncObject) {
            if (xmtActiveDataSegment != null) {
                xmtActiveDataSegment.setPSH(true);
                xmtQueueActiveDataSegment();
            }
        }
    }

    /**
     * Closes the sending half once: later calls return at once, and when the connection is not in
     * SSTCP mode both halves are closed together with no FIN.
     */
    public void xmtClose() throws IOException {
        if (acceptsLog(0)) {
            logger.log("ssi.xmtClose() called", 0);
        }
        if (transmitSideClosed) {
            return;
        }

        if (!eslip.isSstcpMode()) {
            receiveSideClosed = transmitSideClosed = true;
            closeUpShop();
            state = CLOSED;
            return;
        }

        synchronized (xmtSyncObject) {
            // Three possible cases:
            // 1. There is an active segment: queue it up with FIN.
            // 2a. No active segment and no free segments: set FIN on the
            // last held segment and have it retransmitted.
            // 2b. No active segment but free segments: queue a free one with FIN.
            if (xmtActiveDataSegment != null) {
                xmtActiveDataSegment.setFIN(true);
                xmtQueueActiveDataSegment();
            } else if (!xmtFreeDataSegments.empty()) {
                // 2b.
                xmtActiveDataSegment = xmtFreeDataSegments.pop();
                xmtActiveDataSegment.setFIN(true);
                xmtQueueActiveDataSegment();
            } else if (!xmtHoldDataSegments.isEmpty()) {
                // 2a.
                xmtTmpSeg = xmtHoldDataSegments.getLast();
                xmtTmpSeg.setFIN(true);
                xmtTmpSeg.setXmtTime(0);
                xmtTmpSeg.resetXmtCount();
            }
        }

        transmitSideClosed = true;
        // CLOSE_WAIT moves to LAST_ACK with a close deadline one timeout ahead; every other state
        // moves to FIN_WAIT_1, and closeProcessing advances it once the FIN is acknowledged.
        synchronized (stateSync) {
            if (state == CLOSE_WAIT) {
                state = LAST_ACK;
                timeToClose = System.currentTimeMillis() + xmtTimeOutDelta;
            } else {
                state = FIN_WAIT_1;
            }
            stateSync.notify();
        }
    }

    /**
     * Every caller holds xmtSyncObject. A send time of zero marks the segment as not yet
     * transmitted for xmtProcessing. A segment with no payload, such as a bare FIN or PSH, takes
     * the current number without consuming it; a data segment at 0xFFFF moves the counter to
     * 0x0000.
     */
    private void xmtQueueActiveDataSegment() {
        xmtActiveDataSegment.setTotalLength();
        xmtActiveDataSegment.setSequenceNumber(outboundSeqNum);
        // Increment only if data segment had some data.
        if (xmtActiveDataSegment.getNumPayloadBytes() > 0) {
            outboundSeqNum = (outboundSeqNum + 1) & 0xFFFF;
        }
        xmtActiveDataSegment.setXmtTime(0);
        xmtActiveDataSegment.resetXmtCount();
        xmtHoldDataSegments.add(xmtActiveDataSegment);
        xmtActiveDataSegment = null;
        workerThread.kick();
    }

    /**
     * Callers hold xmtSyncObject, which the wait requires. The wait loop runs until xmtProcessing
     * notifies after freeing segments, checking after each wakeup whether the transmit side was
     * closed meanwhile.
     */
    private SSTCPDataSegment getXmtActiveDataSegment() throws EOFException {
        if (transmitSideClosed) {
            throw new EOFException("Transmit side of socket has been closed.");
        }
        if (xmtActiveDataSegment != null)
            return xmtActiveDataSegment;
        while (xmtFreeDataSegments.empty()) {
            try {
                xmtSyncObject.wait(A_LONG_TIME);
            } catch (InterruptedException e) {
            }
            if (transmitSideClosed) {
                throw new EOFException("Transmit side of socket has been closed.");
            }
        }
        xmtActiveDataSegment = xmtFreeDataSegments.pop();
        return xmtActiveDataSegment;
    }

    /**
     * Every data segment carries the current acknowledge number and window, which are recorded as
     * the last ones advertised. The checksum is computed with the field zeroed first. The send
     * time is set before sending, so a failed send is later retried as a timed-out segment, and
     * the send count drives the retransmit backoff.
     */
    private void xmtSendDataSegment(SSTCPDataSegment dataSeg) throws IOException {
        synchronized (rcvWindowSync) {
            xmtLastAckNumSent = rcvNextExpectSeqNum;
            dataSeg.setAcknowledgeNumber(rcvNextExpectSeqNum);
            dataSeg.setWindow(rcvWindowSize);
            rcvWindowAdvertised = rcvWindowSize;
        }
        dataSeg.setACK(true);
        dataSeg.setCheckSum(0);
        tmpCheckSum = dataSeg.calculateCheckSum();
        dataSeg.setCheckSum(tmpCheckSum);

        dataSeg.setXmtTime(System.currentTimeMillis());
        dataSeg.incrementXmtCount();

        sendSegment(dataSeg);
    }


    /**
     * Header-only segment carrying the current sequence number, which it does not advance. With
     * ack false, as for the SYN from activeOpen, xmtLastAckNumSent is left alone, so xmtProcessing
     * may still send a standalone ACK later.
     */
    private void quickSend(boolean syn, boolean ack) throws IOException {

        synchronized (rcvWindowSync) {
            if (ack)
                xmtLastAckNumSent = rcvNextExpectSeqNum;

            tmpAckDataSegment.setAcknowledgeNumber(rcvNextExpectSeqNum);
            tmpAckDataSegment.setWindow(rcvWindowSize);
            rcvWindowAdvertised = rcvWindowSize;
        }

        tmpAckDataSegment.resetFlags();
        tmpAckDataSegment.setSYN(syn);
        tmpAckDataSegment.setACK(ack);
        tmpAckDataSegment.setSequenceNumber(outboundSeqNum);
        tmpAckDataSegment.setCheckSum(0);
        tmpCheckSum = tmpAckDataSegment.calculateCheckSum();
        tmpAckDataSegment.setCheckSum(tmpCheckSum);

        sendSegment(tmpAckDataSegment);
    }

    /**
     * Unlike quickSend this sets no ACK flag and no window, so the window field keeps whatever the
     * previous quick send wrote.
     */
    private void quickSendRST() throws IOException {
        tmpAckDataSegment.resetFlags();
        tmpAckDataSegment.setRST(true);
        tmpAckDataSegment.setAcknowledgeNumber(rcvNextExpectSeqNum);
        tmpAckDataSegment.setSequenceNumber(outboundSeqNum);
        tmpAckDataSegment.setCheckSum(0);
        tmpCheckSum = tmpAckDataSegment.calculateCheckSum();
        tmpAckDataSegment.setCheckSum(tmpCheckSum);
        sendSegment(tmpAckDataSegment);
    }

    /**
     * The FIN goes out as a header-only segment at the current sequence number without consuming
     * it.
     */
    private void quickSendFIN() throws IOException {
        tmpAckDataSegment.resetFlags();
        tmpAckDataSegment.setFIN(true);
        tmpAckDataSegment.setAcknowledgeNumber(rcvNextExpectSeqNum);
        tmpAckDataSegment.setSequenceNumber(outboundSeqNum);
        tmpAckDataSegment.setCheckSum(0);
        tmpCheckSum = tmpAckDataSegment.calculateCheckSum();
        tmpAckDataSegment.setCheckSum(tmpCheckSum);
        sendSegment(tmpAckDataSegment);
    }

    /**
     * Every outgoing segment passes through here; with tracing on, it is printed before the ESLIP
     * send and a timestamp is logged after it returns.
     */
    private void sendSegment(SSTCPDataSegment dataSegment) throws IOException {
        if (traceXmtSegment)
            dataSegment.printSegment("XMT", System.out, traceXmtSegmentPayload);

        eslip.sendSegment(dataSegment.getData(), dataSegment.getTotalLength());

        if (traceXmtSegment && acceptsLog(0)) {
            logger.log("XMT t=" + System.currentTimeMillis() + " return from eslip.sendSegment()", 0);
        }
    }

    /**
     * Scratch state for xmtProcessing, reset at the start of each pass.
     */
    private SSTCPDataSegment xmtTmp;
    private long xmtDelaySuggestion = 0;
    private boolean continueCheckingTimeOut = true;
    private boolean notifyXmtWrite = false;
    private Iterator<SSTCPDataSegment> itr;
    private long xmtCurTime;
    private SSTCPDataSegment lookAhead = null;

    /**
     * Makes one ordered pass over the hold list under xmtSyncObject. It returns the milliseconds
     * until the earliest pending retransmission, at least 5, or 0 when the socket is closed or no
     * sent segment is waiting on its timer.
     */
    long xmtProcessing() {
        xmtDelaySuggestion = 0;
        continueCheckingTimeOut = true;
        notifyXmtWrite = false;
        lookAhead = null;

        if (state == CLOSED)
            return xmtDelaySuggestion;

        synchronized (xmtSyncObject) {
            itr = xmtHoldDataSegments.iterator();
            xmtCurTime = System.currentTimeMillis();
            // lookAhead keeps a segment peeked while coalescing, so it is handled on the next
            // iteration instead of being lost from the iterator.
            while ((lookAhead != null) || itr.hasNext()) {
                if (lookAhead != null) {
                    xmtTmp = lookAhead;
                    lookAhead = null;
                } else {
                    xmtTmp = itr.next();
                }
                if (xmtTmp.getXmtTime() != 0) {
                    // Case 1: ACK has already been received for this segment,
                    // reuse it.
                    if (((xmtTmp.getSequenceNumber() < outboundAckNum)
                            && !((xmtTmp.getSequenceNumber() & 0xF000) == 0x0000 && (outboundAckNum & 0xF000) == 0xF000)) || 
                            ((xmtTmp.getSequenceNumber() & 0xF000) == 0xF000 && (outboundAckNum & 0xF000) == 0x0000)) {
                        xmtTmp.setAckTime(System.currentTimeMillis());
                        // The average gives the old value and the new sample equal weight, and the
                        // timeout becomes twice the average: an average of 100 with a sample of 60
                        // gives 80, and a timeout of 160.
                        xmtAvgRndTripTime = (xmtAvgRndTripTime + xmtTmp.getRoundTripTime()) / 2;
                        if (xmtAvgRndTripTime < 10)
                            xmtAvgRndTripTime = 10;
                        xmtTimeOutDelta = xmtAvgRndTripTime << 1;
                        itr.remove();
                        xmtTmp.reset();
                        // The segment is cleared and returned to the free stack; the notify at the
                        // end of the pass then wakes a writer waiting for one.
                        xmtFreeDataSegments.push(xmtTmp);
                        notifyXmtWrite = true;
                        continue;
                    }
                    // Case 2: xmtTmp has been transmitted before but has not
                    // been ACKed. Check time-out.
                    if (continueCheckingTimeOut) {
                        if (xmtCurTime > (xmtTmp.getXmtTime() + xmtTimeOutDelta)) {
                            try {
                                xmtSendDataSegment(xmtTmp);
                            } catch (IOException e) {
                            }
                            long xmtTO;
                            // Backoff doubles with each send: an average of 100 with a count of 3
                            // gives 800 ms, and a count of 10 gives 102,400, capped at 60,000.
                            // Counts above 30 go straight to the cap so the shift never gets too
                            // large. The timeout only grows here; the next acknowledged segment
                            // resets it to twice the average.
                            if (xmtTmp.getXmtCount() > 30) {
                                xmtTO = MAX_BACK_OFF_RETRANS_TIME;
                            } else {
                                xmtTO = xmtAvgRndTripTime << xmtTmp.getXmtCount();
                            }
                            if (xmtTO > MAX_BACK_OFF_RETRANS_TIME)
                                xmtTO = MAX_BACK_OFF_RETRANS_TIME;
                            if (xmtTimeOutDelta < xmtTO)
                                xmtTimeOutDelta = xmtTO;
                        } else {
                            // Example: sent at time T with a timeout of 200 and now T+150 gives 50
                            // ms; values under 5 are raised to 5.
                            xmtDelaySuggestion = (xmtTmp.getXmtTime() + xmtTimeOutDelta) - System.currentTimeMillis();
                            if (xmtDelaySuggestion < 5)
                                xmtDelaySuggestion = 5;
                            continueCheckingTimeOut = false;
                        }
                    }
                } else {
                    // With ack 100 and window 3, outboundMaxSeqNum is 103: segments 100 to 102 are
                    // sent and 103 stops the loop, so every later unsent segment waits as well.
                    if (xmtTmp.getSequenceNumber() != outboundMaxSeqNum) {
                        // Case 3: xmtTmp has not been transmitted. Window is
                        // wide enough to allow this transmit. Cue for next
                        // segment to see if we can
                        // coalesce them.
                        try {
                            // Peek at next segment.
                            while (itr.hasNext()) {
                                lookAhead = itr.next();
                                if (lookAhead.getNumPayloadBytes() != 0)
                                    break;
                                if (lookAhead.isPSH())
                                    xmtTmp.setPSH(true);
                                if (lookAhead.isFIN())
                                    xmtTmp.setFIN(true);
                                itr.remove();
                                lookAhead.reset();
                                xmtFreeDataSegments.push(lookAhead);
                                lookAhead = null;
                            }
                            xmtSendDataSegment(xmtTmp);
                        } catch (IOException e) {
                        }
                    } else {
                        // Case 4: Segment has not been transmitted. Transmit
                        // window is closed. Break from Loop.
                        break;
                    }
                }
            }

            // Send an ACK if the last one sent is out of date.
            if (state >= ESTABLISHED) {
                if (xmtLastAckNumSent != rcvNextExpectSeqNum) {
                    try {
                        quickSend(false, true);
                    } catch (IOException e) {
                    }
                }
            }

            // A single notify wakes one writer blocked in getXmtActiveDataSegment.
            if (notifyXmtWrite)
                xmtSyncObject.notify();
        }

        return xmtDelaySuggestion;
    }

    /**
     * Closes the reading half once. Unread data is dropped, and a reader blocked in
     * waitForRcvDataSegment is woken and gets an EOFException; in non-SSTCP mode both halves close
     * at once.
     */
    public void rcvClose() throws IOException {
        if (acceptsLog(0)) {
            logger.log("ssi.rcvClose() called", 0);
        }

        if (receiveSideClosed) {
            return;
        }

        if (!eslip.isSstcpMode()) {
            transmitSideClosed = receiveSideClosed = true;
            closeUpShop();
            state = CLOSED;
            return;
        }

        synchronized (rcvReadFromDataSegments) {
            receiveSideClosed = true;
            rcvReadFromDataSegments.clear();
            rcvReadFromDataSegments.notify();
        }
    }

    /**
     * Counts only the unread bytes of the first ready segment, not the total over all ready
     * segments; 0 when nothing is ready.
     */
    public int rcvAvailable() throws IOException {
        synchronized (rcvReadFromDataSegments) {
            if (rcvReadFromDataSegments.isEmpty())
                return (0);
            rcvTmpSeg = rcvReadFromDataSegments.get(0);
            return (rcvTmpSeg.getBytesAvailable());
        }
    }

    private SSTCPDataSegment rcvTmpSeg;
    private int rcvByte;
    private int rcvAvailable;
    private int rcvBytesRead;

    /**
     * Blocks until a segment is ready, then reads one byte; a segment read to the end is recycled,
     * which also widens the receive window.
     */
    public int rcvRead() throws IOException {
        synchronized (rcvReadFromDataSegments) {
            waitForRcvDataSegment();
            rcvTmpSeg = rcvReadFromDataSegments.get(0);
            rcvByte = rcvTmpSeg.readDataByte();
            if (rcvTmpSeg.getBytesAvailable() <= 0) {
                rcvRecycleDataSegment();
            }
            return (rcvByte);
        }
    }

    /**
     * Blocks only until the first segment is ready, then copies from ready segments until len
     * bytes are read or none remain. Example: segments of 100 and 80 bytes with len 150 copy all
     * 100, recycle that segment, then take 50 from the next and leave its other 30; with only the
     * 100-byte segment ready it returns 100.
     */
    public int rcvRead(byte[] b, int off, int len) throws IOException {
        rcvBytesRead = 0;
        synchronized (rcvReadFromDataSegments) {
            do {
                waitForRcvDataSegment();
                rcvTmpSeg = rcvReadFromDataSegments.get(0);
                rcvAvailable = rcvTmpSeg.getBytesAvailable();
                if (rcvAvailable > 0) {
                    if (rcvAvailable <= (len - rcvBytesRead)) {
                        rcvTmpSeg.readDataByte(b, off + rcvBytesRead, rcvAvailable);
                        rcvRecycleDataSegment();
                        rcvBytesRead += rcvAvailable;
                    } else {
                        // Here the read's return value is compared with zero to decide whether the
                        // segment has been drained and can be recycled.
                        rcvAvailable = rcvTmpSeg.readDataByte(b, off + rcvBytesRead, len - rcvBytesRead);
                        if (rcvAvailable == 0) {
                            rcvRecycleDataSegment();
                        }
                        rcvBytesRead = len;
                    }
                }
            } while ((rcvBytesRead < len) && !rcvReadFromDataSegments.isEmpty());
            return (rcvBytesRead);
        }
    }

    /**
     * Callers hold rcvReadFromDataSegments. Ready data is always returned before these checks, so
     * segments queued before a FIN can still be read; once the list is empty, a closed reading
     * half or any state other than ESTABLISHED, FIN_WAIT_1 or FIN_WAIT_2 ends the read with
     * EOFException.
     */
    private void waitForRcvDataSegment() throws IOException {
        while (rcvReadFromDataSegments.isEmpty()) {
            if (receiveSideClosed)
                throw new EOFException("Receive side closed.");
            if ((state != ESTABLISHED) && (state != FIN_WAIT_1) && (state != FIN_WAIT_2)) {
                throw new EOFException("Serial Stream No Longer Established! (State: " + getState() + ")");
            }
            try {
                rcvReadFromDataSegments.wait(A_LONG_TIME);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Callers hold rcvReadFromDataSegments; the freed buffer widens the receive window by one.
     * Locks are taken in the order reader list, stateSync, xmtSyncObject.
     */
    private void rcvRecycleDataSegment() {
        rcvTmpSeg = rcvReadFromDataSegments.remove(0);

        rcvFreeDataSegments.push(rcvTmpSeg);

        synchronized (rcvWindowSync) {
            rcvWindowSize++;
        }

        if (rcvWindowAdvertised == 0) { // Peer saw a closed window; advertise the reopened one.
            synchronized (stateSync) {
                synchronized (xmtSyncObject) {
                    try {
                        quickSend(false, true);
                    } catch (IOException e) {
                    }
                }
                if (acceptsLog(0)) {
                    logger.log("ssi.rcvRecycleDataSegment() RE-OPENED WINDOW!", 0);
                }
            }
        }
    }

    /**
     * The peer's acknowledge number and window are taken from each segment, even one dropped
     * below. The caller gets back a free receive buffer in exchange for rcvSeg, or rcvSeg itself
     * when no free buffer is left and it is dropped. Processing runs on the calling thread, and
     * the worker is kicked afterwards.
     */
    @Override
    public SSTCPDataSegment receiveDataSegment(SSTCPDataSegment rcvSeg) {
        SSTCPDataSegment replace = null;
        if (rcvSeg.isACK()) {
            outboundAckNum = rcvSeg.getAcknowledgeNumber();
        }
        outboundWindow = rcvSeg.getWindow();
        // Example: ack 0xFFF0 with window 40 gives 65,560, which the mask wraps to 0x0018.
        outboundMaxSeqNum = (outboundAckNum + outboundWindow) & 0xFFFF;
        synchronized (stateSync) {
            if (rcvFreeDataSegments.empty()) {
                numDropSegsOverflow++;
                if (acceptsLog(2)) {
                    logger.log("ssi.receiveDataSegment dropped segment (over-flow) localPort=" + localPort + " remotePort=" + remotePort, 2);
                }
                return (rcvSeg);
            }
            replace = rcvFreeDataSegments.pop();
            rcvInboundDataSegments.add(rcvSeg);
        }
        // A SYN in a connected state is only logged; the segment is still processed normally.
        if ((state >= ESTABLISHED) && rcvSeg.isSYN()) {
            if (acceptsLog(2)) {
                logger.log("ssi.receiveDataSegment received SYN bit when state = "
                                + state + " localPort=" + localPort
                                + " remotePort=" + remotePort, 2);
            }
        }

        try {
            processRcvSegments();
        } catch (IOException e) {
            if (acceptsLog(3)) {
                logger.log("ssi.receiveDataSegment exception: "
                                + e + " localPort=" + localPort
                                + " remotePort=" + remotePort, 3);
            }
        }
        workerThread.kick();
        return (replace);
    }

    /**
     * Scratch state for processRcvSegments, carried from the state decision to the hand-off to the
     * reader list.
     */
    private boolean rcvTheSegment = false;
    private boolean receivedFIN = false;
    private int numberOfPayloadBytes;
    private int nextState;
    private boolean validSeqNum;

    /**
     * Drains the inbound list one segment at a time: the state decision is made under stateSync,
     * then, under the reader-list lock, the segment either goes to readers or back to the free
     * stack. An RST closes the socket from any state and ends processing at once.
     */
    void processRcvSegments() throws IOException {
        rcvTheSegment = false;
        receivedFIN = false;
        SSTCPDataSegment rcvSeg;

        if (state == CLOSED)
            return;

        while (!rcvInboundDataSegments.isEmpty()) {
            rcvTheSegment = false;
            rcvSeg = rcvInboundDataSegments.remove(0);
            synchronized (stateSync) {
                nextState = state;
                validSeqNum = false;
                rcvSeg.setNumPayloadBytes();
                numberOfPayloadBytes = rcvSeg.getNumPayloadBytes();
                // In LISTEN and SYN_SENT no sequence number is checked; the handshake takes the
                // peer's number straight from its SYN.
                if (state > SYN_SENT) {
                    // Valid data segment must either be in sequence or repeat
                    // the previous sequence number without payload.
                    int tmpSeqNum = rcvSeg.getSequenceNumber();
                    // With expected 7 and previous 6, segment 7 is accepted, a bare segment 6
                    // repeating the previous number is accepted, and segment 6 with payload is
                    // refused and later counted as out of sequence.
                    validSeqNum = (tmpSeqNum == rcvNextExpectSeqNum) || ((tmpSeqNum == rcvPreviousSeqNum) && (numberOfPayloadBytes == 0));
                }
                if (validSeqNum && (numberOfPayloadBytes > 0)) {
                    synchronized (rcvWindowSync) {
                        rcvPreviousSeqNum = rcvNextExpectSeqNum;
                        rcvNextExpectSeqNum = (rcvNextExpectSeqNum + 1) & 0xFFFF;
                        rcvWindowSize--;
                        rcvWindowAdvertised--;
                    }
                }

                if (rcvSeg.isRST()) {
                    closeUpShop();
                    state = CLOSED;
                    stateSync.notify();
                    return;
                }

                switch (state) {
                case LISTEN:
                    if (rcvSeg.isSYN()) {
                        // The SYN's own number becomes the expected next number, so the SYN
                        // consumes none; the peer's segment size sizes the transmit buffers, and
                        // the reply is SYN+ACK.
                        rcvNextExpectSeqNum = rcvSeg.getSequenceNumber();
                        peerMaxSegSize = rcvSeg.getMaximumSize();
                        xmtAllocBuffers(SerialParameters.maxSegSizeToInt(peerMaxSegSize));
                        rcvPreviousSeqNum = rcvNextExpectSeqNum;

                        quickSend(true, true);
                        rcvTheSegment = true;
                        nextState = SYN_RECVD;
                    }
                    break;
                case SYN_SENT:
                    // A SYN+ACK completes the open with a plain ACK; a bare SYN means both sides
                    // opened at once, so a SYN+ACK is returned and the socket waits in SYN_RECVD.
                    if (rcvSeg.isSYN()) {
                        rcvNextExpectSeqNum = rcvSeg.getSequenceNumber();
                        peerMaxSegSize = rcvSeg.getMaximumSize();
                        xmtAllocBuffers(SerialParameters.maxSegSizeToInt(peerMaxSegSize));
                        rcvPreviousSeqNum = rcvNextExpectSeqNum;
                        rcvTheSegment = true;
                        if (rcvSeg.isACK()) {
                            quickSend(false, true);
                            nextState = ESTABLISHED;
                        } else {
                            quickSend(true, true);
                            nextState = SYN_RECVD;
                        }
                    }
                    break;
                case SYN_RECVD:
                    // Any ACK completes the handshake, and valid data carried in the same segment
                    // is kept.
                    if (rcvSeg.isACK()) {
                        nextState = ESTABLISHED;
                    }
                    if (validSeqNum) {
                        rcvTheSegment = true;
                    }
                    break;
                case ESTABLISHED:
                    if (validSeqNum) {
                        rcvTheSegment = true;
                        // The peer closed: its FIN consumes one sequence number (FIN at 20 sets
                        // the expected number to 21), and this side closes its sending half at
                        // once, passing straight to LAST_ACK.
                        if (rcvSeg.isFIN()) {
                            receivedFIN = true;
                            rcvNextExpectSeqNum = (rcvSeg.getSequenceNumber() + 1) & 0xFFFF;
                            nextState = CLOSE_WAIT;
                            forceXmtSideClosed();
                            nextState = LAST_ACK;
                        }
                    }
                    break;
                case FIN_WAIT_1:
                    if (validSeqNum) {
                        rcvTheSegment = true;
                        // Both sides are closing: FIN_WAIT_1 moves to CLOSING here, while
                        // FIN_WAIT_2 below moves to TIMED_WAIT.
                        if (rcvSeg.isFIN()) {
                            receivedFIN = true;
                            rcvNextExpectSeqNum = (rcvSeg.getSequenceNumber() + 1) & 0xFFFF;
                            nextState = CLOSING;
                        }
                    }
                    break;
                case FIN_WAIT_2:
                    if (validSeqNum) {
                        rcvTheSegment = true;
                        if (rcvSeg.isFIN()) {
                            receivedFIN = true;
                            rcvNextExpectSeqNum = (rcvSeg.getSequenceNumber() + 1) & 0xFFFF;
                            nextState = TIMED_WAIT;
                        }
                    }
                    break;
                default: // CLOSED, CLOSE_WAIT, LAST_ACK, CLOSING,
                         // TIMED_WAIT
                    nextState = state;
                }
                // The notify happens only on a real change, waking activeOpen to recheck the
                // state.
                if (nextState != state) {
                    state = nextState;
                    stateSync.notify();
                }
            }
            synchronized (rcvReadFromDataSegments) {
                // Only accepted payload segments reach readers; header-only and refused segments
                // return straight to the free stack.
                if (rcvTheSegment && (numberOfPayloadBytes > 0)) {
                    rcvSeg.setBytesAvailable(numberOfPayloadBytes);
                    rcvReadFromDataSegments.add(rcvSeg);
                    rcvReadFromDataSegments.notify();
                } else {
                    if (numberOfPayloadBytes > 0)
                        numDropSegsOutOfSequence++;
                    rcvFreeDataSegments.push(rcvSeg);
                }
                // A FIN wakes a blocked reader, which drains any ready data and then gets
                // EOFException from the new state.
                if (receivedFIN) {
                    rcvReadFromDataSegments.notify();
                }
            }
        }
    }

    /**
     * Called from processRcvSegments with stateSync held. Pending active data and every never-sent
     * held segment are dropped, and outboundSeqNum rewinds to the first of them so the FIN takes
     * its number. Example: held 10 sent, 11 and 12 unsent: 11 and 12 are freed, the FIN segment
     * gets 11, and the counter stays 11. Sent but unacknowledged segments stay for retransmission.
     */
    private void forceXmtSideClosed() {
        if (acceptsLog(0)) {
            logger.log("ssi.forceXmtSideClosed() called", 0);
        }
        transmitSideClosed = true;
        boolean lookingForFirstNotXmtedDS = true;
        SSTCPDataSegment tmp;

        synchronized (xmtSyncObject) {
            if (xmtActiveDataSegment != null) {
                xmtActiveDataSegment.reset();
                xmtFreeDataSegments.push(xmtActiveDataSegment);
                xmtActiveDataSegment = null;
            }
            Iterator<SSTCPDataSegment> itr = xmtHoldDataSegments.iterator();
            while (itr.hasNext()) {
                tmp = itr.next();
                if (tmp.getXmtTime() == 0) {
                    if (lookingForFirstNotXmtedDS) {
                        lookingForFirstNotXmtedDS = false;
                        // Drop all untransmitted outbound data; the FIN
                        // segment takes the sequence number of the first one.
                        outboundSeqNum = tmp.getSequenceNumber();
                    }
                    itr.remove();
                    tmp.reset();
                    xmtFreeDataSegments.push(tmp);
                }
            }
            if (!xmtFreeDataSegments.empty()) {
                xmtActiveDataSegment = xmtFreeDataSegments.pop();
                xmtActiveDataSegment.setFIN(true);
                xmtQueueActiveDataSegment();
            } else {
                // No free segment: set FIN on the last held segment and have it retransmitted.
                tmp = xmtHoldDataSegments.getLast();
                tmp.setFIN(true);
                tmp.setXmtTime(0);
                tmp.resetXmtCount();
            }
        }
        try {
            // Two header-only FINs go out at once, ahead of the queued FIN segment, and send
            // errors are ignored.
            quickSendFIN();
        } catch (IOException e) {
        }

        try {
            quickSendFIN();
        } catch (IOException e) {
        }
        // Opens the window just enough for the queued FIN segment: with outboundSeqNum 11 this
        // gives 12, so xmtProcessing can send segment 11.
        outboundMaxSeqNum = (outboundSeqNum + 1) & 0xFFFF;
        // Only set the time to close here; closeProcessing does the
        // checking and the actual closing.
        timeToClose = System.currentTimeMillis() + xmtTimeOutDelta;
    }

    /**
     * Scratch result for closeProcessing.
     */
    private long closeDelaySuggestion = 0;

    /**
     * Returns the milliseconds until the next closing check, or 0 when nothing is timed. In
     * non-SSTCP mode it closes the socket on every call.
     */
    long closeProcessing() {
        closeDelaySuggestion = 0;

        if (!eslip.isSstcpMode()) {
            closeUpShop();
            state = CLOSED;
            return (closeDelaySuggestion);
        }

        // Once everything sent is acknowledged, LAST_ACK closes (once the reader has what was
        // received, see below), FIN_WAIT_1 moves to FIN_WAIT_2, and CLOSING moves to TIMED_WAIT.
        if (((state == FIN_WAIT_1) || (state == CLOSING) || (state == LAST_ACK))
                && (((outboundAckNum >= outboundSeqNum) && !((outboundAckNum & 0xF000) == 0xF000 && (outboundSeqNum & 0xF000) == 0x0000))
                    || ((outboundSeqNum & 0xF000) == 0xF000 && (outboundAckNum & 0xF000) == 0x0000))) {
            switch (state) {
            case LAST_ACK:
                // LAST_ACK closes only once the reader has drained the ready list or has closed
                // its half.
                if (rcvReadFromDataSegments.isEmpty() || receiveSideClosed) {
                    closeUpShop();
                    state = CLOSED;
                }
                break;
            case FIN_WAIT_1:
                state = FIN_WAIT_2;
                break;
            case CLOSING:
                state = TIMED_WAIT;
                break;
            }
        }

        // Sends one extra FIN after every held segment has been acknowledged or freed, in a state
        // where a FIN is outstanding.
        if (resendFIN && ((state == FIN_WAIT_1) || (state == FIN_WAIT_2) || (state == LAST_ACK)) && (xmtHoldDataSegments.size() <= 0)) {
            try {
                quickSendFIN();
            } catch (IOException e) {
            }
            resendFIN = false;
        }

        // The first visit arms the close deadline one timeout ahead and returns that timeout.
        // Later visits return the time left, poll every 300 ms while unread data waits for an open
        // reader, and close once the deadline passes.
        if ((state == TIMED_WAIT) || (state == LAST_ACK)) {
            if (timeToClose == 0) {
                timeToClose = System.currentTimeMillis() + xmtTimeOutDelta;
                closeDelaySuggestion = xmtTimeOutDelta;
            } else {
                closeDelaySuggestion = timeToClose - System.currentTimeMillis();
                if ((!rcvReadFromDataSegments.isEmpty()) && (!receiveSideClosed)) {
                    return (300);
                }
                if (closeDelaySuggestion <= 0) {
                    closeUpShop();
                    state = CLOSED;
                    return (0);
                }
            }
        }

        return (closeDelaySuggestion);
    }

    /**
     * Runs once: the local port goes back through putEphemeralPort, the listener is removed, every
     * buffer list is cleared and the worker is stopped. Callers set state to CLOSED themselves.
     */
    private void closeUpShop() {
        if (isShopClosed)
            return;
        controller.putEphemeralPort(localPort);
        controller.removePortListener(localPort, remotePort);
        rcvFreeDataSegments.clear();
        rcvReadFromDataSegments.clear();
        rcvInboundDataSegments.clear();
        synchronized (xmtSyncObject) {
            xmtFreeDataSegments.clear();
            xmtHoldDataSegments.clear();
        }
        workerThread.kill();
        isShopClosed = true;

    }

    /**
     * The level check uses this socket's own logger, while the lines are written to the logger
     * passed in.
     */
    public void dumpDebugInfo(Logger logger) {
        if (acceptsLog(0)) {
            logger.log(debugString + " state=" + getState(), 0);
            logger.log("  TO_open=" + TIME_OUT_ACTIVE_OPEN + " MAX_retrans=" + MAX_TRY_RETRANS_SEG + " peerMaxSegSize=" + peerMaxSegSize, 0);
            logger.log("  DROPPED: overflow=" + numDropSegsOverflow + " outOfSequence=" + numDropSegsOutOfSequence, 0);
            logger.log("  XMT: num_segs=" + XMT_SEGS_COUNT + " free=" + xmtFreeDataSegments.size() + " hold=" + xmtHoldDataSegments.size() + " avgRndTrip="
                            + xmtAvgRndTripTime + " TO_retrans=" + xmtTimeOutDelta + " lastAckSent=" + xmtLastAckNumSent + " rcvWindowAdvertised="
                            + rcvWindowAdvertised, 0);
            logger.log("  OUTBOUND: seqNum=" + outboundSeqNum + " ackNum=" + outboundAckNum + " window=" + outboundWindow + " maxSeqNum=" + outboundMaxSeqNum, 0);
            logger.log("  RCV: num_segs=" + RCV_SEGS_COUNT
                            + " free=" + rcvFreeDataSegments.size()
                            + " inbound=" + rcvInboundDataSegments.size()
                            + " ready=" + rcvReadFromDataSegments.size()
                            + " prevSeqNum=" + rcvPreviousSeqNum
                            + " expectSeqNum=" + rcvNextExpectSeqNum
                            + " window=" + rcvWindowSize, 0);
            logger.log("  CLOSED: xmt=" + transmitSideClosed + " rcv=" + receiveSideClosed + " shop=" + isShopClosed + " time=" + (new Date(timeToClose)), 0);
        }
    }

    /**
     * False when there is no logger, so each log call is skipped.
     */
    public boolean acceptsLog(int priority) {
        return logger != null && logger.acceptsLog(priority);
    }

}
