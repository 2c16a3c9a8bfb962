package com.sonyericsson.sdkme.io.sstcp;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.io.eslip.EslipConnection;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

/**
 * The SerialSocket class represents one end of an
 * SSTCP connection. This class implements
 * the state machine required to supply a virtual two
 * way TCP style connection over an eSLIP serial link.
 * <p/>
 * When a SerialSocket object is created it registers itself
 * with the controller for its local and remote port pair.<br><br>
 * After a SerialSocket is fully <i>opened</i>, data can be
 * written and read through it.<br><br>
 *
 * A SerialSocket is fully closed when both its transmit side and
 * its receive side have been closed.<br><br>
 */
public final class SerialSocket extends SegmentHandler {

  /**
   * The SerialSocket2 that owns this socket.
   */
   SerialSocket2 owner=null;

  /** 
  * Create a new SerialSocket from the given
  * controller, with the given destination
  * and local port number.
  */
  public SerialSocket(
    SerialSocket2 owner,
    SerialSocketController2 controller,
    int dstPort, 
    int srcPort)  throws IOException {
 
    // The port pair is checked before anything is allocated or started, so a duplicate leaves no
    // worker thread or registration behind.
    if (controller.hasListener(srcPort, dstPort)) {
      throw new IOException(
        "Port combination already in use."
        + " local port = " + srcPort 
        + " remote port = " + dstPort
      );
    }

    // Tracing settings are read once here; later property changes do not affect this socket.
    Properties props = Util.getConfiguration();
    traceXmt = new Boolean(props.getProperty("proxy.trace.xmt","false")).booleanValue();
    tracePayload = new Boolean(props.getProperty("proxy.trace.xmt.payload","false")).booleanValue();

    this.owner=owner;
    this.portManager = controller;
    this.link = portManager.getEslipLink();
    this.remotePort = dstPort;
    this.localPort = srcPort;
    recvSeq = 0;
    // The initial send sequence is random. recvSeq stays 0 until the peer's SYN supplies its
    // sequence.
    sendSeq = SerialSocketController2.randomNumber();
    name = "SerialSocket("
      + controller.getEslipLink().getPortName()
      + "," + srcPort
      + "," + dstPort
      + ")";
    // Initial round-trip estimate in ms from segment size and baud rate, floored at 10 ms.
    // Example: a 256-byte segment at 115200 baud gives 256*5*10*1000/115200 = 111 ms.
    int segmentSize = SerialParameters.toSegmentSize(portManager.getAddress());
    smoothedRtt = segmentSize * 5 * 10 * 1000 
      / portManager.getCommConfig().getBaudRate();
    if (smoothedRtt < 10) { smoothedRtt = 10; }
    // This one control segment is reused for every SYN, ACK, FIN and RST, so its flags, numbers
    // and checksum are rewritten before each send.
    controlSegment = new DataSegment(0, portManager.getAddress());
    controlSegment.setSrcPort(localPort);
    controlSegment.setDstPort(remotePort);
    controlSegment.updateLength();
    // Forty receive buffers. freeCount tracks how many are free and is advertised to the peer as
    // the receive window.
    for (int i=0; i<40; i++) {
      freeRecvSegments.push(new DataSegment(segmentSize, 
        portManager.getAddress()));
    }
    freeCount = 40;

    // The worker is started before the socket is registered, so it already exists when the first
    // segment for this port pair arrives.
    worker = new PollingWorker(this);
    worker.start();
    try {
      Thread.sleep(0L);
    } catch (InterruptedException ix) {
    }
    // LISTEN is set before registering, so a segment delivered right after addListener is handled
    // in LISTEN rather than CLOSED.
    state = 2; // LISTEN
    controller.addListener(this, localPort, remotePort);
  } // end constructor


  /**
   * Transmit buffers are created only when the peer's SYN is processed, sized from the peer's
   * header value. Until then writers block in acquireXmtSegment.
   */
  private void fillSegmentPool(int segmentSize) {
    for (int i=0; i<40; i++) {
      DataSegment seg = new DataSegment(segmentSize, portManager.getAddress());
      seg.setSrcPort(localPort);
      seg.setDstPort(remotePort);
      freeXmtSegments.push(seg);
    }
  }


  @Override
  public final String toString() { return name; }


  /**
   * State codes run from 1 CLOSED to 11 TIMED_WAIT; any other value prints as unknown.
   */
  private String stateName() {
    switch(state) {
      case 1:
        return "CLOSED";
      case 2:
        return "LISTEN";
      case 3:
        return "SYN_SENT";
      case 4:
        return "SYN_RECVD";
      case 5:
        return "ESTABLISHED";
      case 6:
        return "CLOSE_WAIT";
      case 7:
        return "LAST_ACK";
      case 8:
        return "FIN_WAIT_1";
      case 9:
        return "FIN_WAIT_2";
      case 10:
        return "CLOSING";
      case 11:
        return "TIMED_WAIT";
    }
    return "unknown";
  }


  /**
  * Start opening a new SerialSocket 
  * with any necessary control messages to establish a connection.
  */
  public final void awaitOpen() throws IOException {
    // From LISTEN this sends SYN; in any other state it only waits. It waits up to 5 s in all
    // while the state is SYN_SENT or SYN_RECVD, and every state change notifies stateLock, so the
    // check below sees whatever state holds when the waiting ends.
    synchronized (stateLock) {
      if (state == 2) { // LISTEN
        sendControl(true, false);  // send SYN
        state = 3; // SYN_SENT
      }
      long openDeadline = System.currentTimeMillis() + 5000L;
      long openWait = 5000L;
      while ((state == 3 || state == 4) && openWait > 0) { // SYN_SENT or SYN_RECVD
        try {
          stateLock.wait(openWait);
        } catch (InterruptedException x) {
          break;
        }
        openWait = openDeadline - System.currentTimeMillis();
      }
      // Any state but ESTABLISHED aborts the open. An RST is sent with the current numbers, both
      // sides are marked closed and resources are released before the exception.
      if (state != 5) { // not ESTABLISHED
        controlSegment.clearFlags();
        controlSegment.setRst(true);
        controlSegment.setAckNumber(recvSeq);
        controlSegment.setSeqNumber(sendSeq);
        controlSegment.setChecksum(0);
	sentChecksum = controlSegment.computeChecksum();
        controlSegment.setChecksum(sentChecksum);
        sendSegment(controlSegment);
        xmtClosed = true;
        rcvClosed = true;
        state = 1; // CLOSED
        cleanup();
        throw new IOException(
          "Timed-out opening SerialSocket. State=" 
          + stateName()
        );
      }
    }
  }


  /**
  *  Queue the given byte value to the output stream.
  */
  public final void writeByte(int b) throws EOFException {
    synchronized (xmtLock) {
      xmtSegment = acquireXmtSegment();
      // A zero return from appendByte queues the segment for sending.
      xmtLen = xmtSegment.appendByte(b);
      if (xmtLen == 0) {
        queueXmtSegment();
      }
    }
  }
  
  private DataSegment xmtSegment;
  private int xmtLen;
  private int writeOffset;


  /**
   * Data fills the open segment and then fresh ones. A segment filled exactly is queued at once; a
   * shorter tail stays open for later writes. Example: 250 bytes with 100 free per segment queues
   * two segments and leaves 50 bytes in a third.
   */
  public final void writeBytes(byte[] buffer, int start, int len) 
      throws EOFException {

    writeOffset = 0;
    synchronized (xmtLock) {
      while (writeOffset < len) {
        xmtSegment = acquireXmtSegment();
        xmtLen = xmtSegment.getFreeSpace();
        if (xmtLen > len - writeOffset) {
          xmtSegment.appendBytes(buffer, start + writeOffset, len - writeOffset);
          writeOffset = len;
        } else {
          xmtSegment.appendBytes(buffer, start + writeOffset, xmtLen);
          queueXmtSegment();
          writeOffset += xmtLen;
        }
      }
    }
  }


  public final void flushXmt() {
    synchronized (xmtLock) {
      // With no open segment nothing is queued.
      if (currentXmtSegment != null) {
        currentXmtSegment.setPsh(true);
        queueXmtSegment();
      }
    }
  }


  public final void xmtClose() {
    if (isLogEnabled(0)) {
      log.log("ssi.xmtClose() called", 0);
    }
    if (xmtClosed) {
      return;
    }
    
    // Without SSTCP mode both sides close at once, with no FIN exchange.
    if (!link.isSstcpMode()) {
      xmtClosed=true;
      rcvClosed=true;
      cleanup();
      state=1; // CLOSED
      return;
    }

    synchronized (xmtLock) {
      if (currentXmtSegment != null) {
        currentXmtSegment.setFin(true);
        queueXmtSegment();
      } else {
        // The FIN normally rides on the open segment or on an empty free one.
        if (!freeXmtSegments.empty()) {
          currentXmtSegment = (DataSegment) freeXmtSegments.pop();
          currentXmtSegment.setFin(true);
          queueXmtSegment();
        } else if (!sentSegments.isEmpty()) {
          //---  no free segment: mark the last queued segment
          //---  with FIN and schedule it to be sent again.
          xmtSegment = (DataSegment) sentSegments.getLast();
          xmtSegment.setFin(true);
          xmtSegment.setStartTime(0);
          xmtSegment.resetRetry();
        }
      }
    }
    xmtClosed = true;
    synchronized (stateLock) {
      // Closing after the peer's FIN moves to LAST_ACK with a close deadline; from any other state
      // it moves to FIN_WAIT_1. The notify wakes a thread blocked in awaitOpen.
      if (state == 6) { // CLOSE_WAIT
        state = 7; // LAST_ACK
        closeDeadline = System.currentTimeMillis() + retransmitTimeout;
      } else {
        state = 8; // FIN_WAIT_1
      }
      stateLock.notify();
    }
  }


  private DataSegment readSegment;
  private int recvLen;
  private int readLen;
  private int readOffset;


  /**
   * Caller holds the recvQueue monitor. unackedCount at 0 means the whole window last advertised
   * has been used; the ACK sent here advertises the buffers freed since then.
   */
  private void recycleRecvSegment() {
    readSegment = (DataSegment) recvQueue.remove(0);
    freeRecvSegments.push(readSegment);
    synchronized (countLock) {
      freeCount++;
    }
    if (unackedCount == 0) {
      synchronized (stateLock) {
        synchronized (xmtLock) {
          try {
            if (false) throw new IOException(); // dead throw keeps the catch clause valid
            sendControl(false, true);  //############### PERFORMS ACK
          } catch (IOException ignoreIt) {
          }
        }
        if (isLogEnabled(0)) {
          log.log("ssi.rcvRecycleDataSegment() RE-OPENED WINDOW!", 
            0);
        }
      }
    }
  }

  /**
   * Blocks until data arrives. The head segment is recycled once its last byte is read.
   */
  public final int readByte() throws EOFException {
    synchronized (recvQueue) {
      waitRecvData();
      readSegment = (DataSegment) recvQueue.get(0);
      recvLen = readSegment.readByte();
      if (readSegment.getUnreadCount() <= 0) {
        recycleRecvSegment();
      }
      return recvLen;
    }
  }

  /**
   * Blocks only for the first segment. After that it stops as soon as the request is met or the
   * queue is empty, so it may return fewer bytes than requested. Whole segments that fit are
   * copied and recycled; a segment longer than the remainder is read in part and stays at the
   * head.
   */
  public final int readBytes(
      byte[] buffer, 
      int offset, 
      int requestedLen) 
      throws EOFException  {

    readOffset = 0;
    synchronized (recvQueue) {
      while (true) {
        waitRecvData();
        readSegment = (DataSegment) recvQueue.get(0);
        readLen = readSegment.getUnreadCount();
        if (readLen > 0) {
          if (readLen <= requestedLen - readOffset) {
            readSegment.readBytes(buffer, offset + readOffset, readLen);
            recycleRecvSegment();
            readOffset += readLen;
          } else {
            readLen = readSegment.readBytes(
              buffer, 
              offset + readOffset, 
              requestedLen - readOffset
              );
            // A zero result from readBytes recycles the segment.
            if (readLen == 0) {
              recycleRecvSegment();
            }
            readOffset = requestedLen;
          }
        }
        if (readOffset != requestedLen && !recvQueue.isEmpty()) {
          continue;
        } else {
          break;
        }
      }
      return readOffset;
    }
  }


  public final void rcvClose() {
    if (isLogEnabled(0)) {
      log.log("ssi.rcvClose() called", 0);
    }

    if (rcvClosed) {
      return;
    }

    // Without SSTCP mode both sides close at once.
    if (!link.isSstcpMode()) {
      xmtClosed=true;
      rcvClosed=true;
      cleanup();
      state=1; // CLOSED
      return;
    }

    // Queued data is discarded. The notify wakes one blocked reader, which then gets EOFException.
    synchronized (recvQueue) {
      rcvClosed = true;
      recvQueue.clear();
      recvQueue.notify();
    }
  }


  /**
  * This method returns the number of bytes
  * that are available in the segment at the
  * front of the receive queue, without
  * blocking on io.
  */
  public final int available() {
    // Only the head segment is counted, not the whole queue.
    synchronized (recvQueue) {
      if (recvQueue.isEmpty()) {
        return 0;
      } else {
        readSegment = (DataSegment) recvQueue.get(0);
        return readSegment.getUnreadCount();
      }
    }
  }


  /**
   * Caller holds xmtLock. Only segments that carry data advance sendSeq, modulo 0x10000, so 0xffff
   * wraps to 0. An empty PSH or FIN segment shares the number of the next data segment. A start
   * time of 0 marks the segment as not yet sent.
   */
  private void queueXmtSegment() {
    currentXmtSegment.updateLength();
    currentXmtSegment.setSeqNumber(sendSeq);
    if (currentXmtSegment.getDataLength() > 0) {
      sendSeq = (sendSeq + 1) & 0xffff;
    }
    currentXmtSegment.setStartTime(0);
    currentXmtSegment.resetRetry();
    sentSegments.add(currentXmtSegment);
    currentXmtSegment = null;
    worker.wakeUp();
  }


  /**
   * Caller holds xmtLock. Returns the open segment if there is one; otherwise it waits for a free
   * one, and checkRetransmissions notifies when acknowledged segments are freed. Each wait lasts
   * at most an hour and repeats until a segment is free or the transmit side closes.
   */
  private DataSegment acquireXmtSegment() 
      throws EOFException {
    if (xmtClosed) {
      throw new EOFException("Transmit side of socket has been closed.");
    }
    if (currentXmtSegment != null) {
      return currentXmtSegment;
    } else {
      while (freeXmtSegments.empty()) {
        try {
          xmtLock.wait(60*60*1000);
        } catch (InterruptedException ix) {
        }
        if (xmtClosed) {
                throw new EOFException("Transmit side of socket has been closed.");
        }
      }
      currentXmtSegment = (DataSegment) freeXmtSegments.pop();
      return currentXmtSegment;
    }
  }


  /**
  * Send segment row, completing it as a data segment
  */
  private void sendDataSegment(DataSegment segment) 
      {
    synchronized (countLock) {
      // sendMark records the recvSeq just acknowledged, so checkRetransmissions sends a separate
      // ACK only when recvSeq moves past it. unackedCount restarts at the advertised window.
      sendMark = recvSeq;
      segment.setAckNumber(recvSeq);
      segment.setWindow(freeCount);
      unackedCount = freeCount;
    }
    segment.setAck(true);
    segment.setChecksum(0);
    sentChecksum = segment.computeChecksum();
    segment.setChecksum(sentChecksum);
    // A non-zero start time marks the segment as sent and times its round trip.
    segment.setStartTime(System.currentTimeMillis());
    segment.incrementRetry();
    sendSegment(segment);
  }

  /**
   * sendMark is updated only when the ACK flag is set. A bare SYN still advertises the window.
   */
  private void sendControl(boolean sync, boolean ack) 
      {
    synchronized (countLock) {
      if (ack) {
        sendMark = recvSeq;
      }
      controlSegment.setAckNumber(recvSeq);
      controlSegment.setWindow(freeCount);
      unackedCount = freeCount;
    }
    controlSegment.clearFlags();
    controlSegment.setSyn(sync);
    controlSegment.setAck(ack);
    controlSegment.setSeqNumber(sendSeq);
    controlSegment.setChecksum(0);
    sentChecksum = controlSegment.computeChecksum();
    controlSegment.setChecksum(sentChecksum);
    sendSegment(controlSegment);
  }


  /**
   * Sends a FIN-only control segment carrying recvSeq as the ack number; the ACK flag is not set.
   */
  private void sendAck() {
    controlSegment.clearFlags();
    controlSegment.setFin(true);
    controlSegment.setAckNumber(recvSeq);
    controlSegment.setSeqNumber(sendSeq);
    controlSegment.setChecksum(0);
    sentChecksum = controlSegment.computeChecksum();
    controlSegment.setChecksum(sentChecksum);
    sendSegment(controlSegment);
  }
      

  private void sendSegment(DataSegment segment) 
      {
    if (traceXmt) {
      segment.dump("XMT", System.out, tracePayload);
    }
    link.sendSegment(
      segment.getBuffer(), 
      segment.getTotalLength()
      );
    if (traceXmt && isLogEnabled(0)) {
      log.log(
          "XMT t=" + System.currentTimeMillis()
          + " return from eslip.sendSegment()",
          0
          );
    }
  }


  /**
   * Frees acknowledged segments, resends overdue ones, sends unsent segments up to the peer's
   * window, and sends a pending ACK. Returns 0 when CLOSED and otherwise at least 5 ms.
   */
  final long checkRetransmissions() 
      {
    retransDelay = 0;
    firstPending = true;
    anyAcked = false;
    retransSegment = null;

    if (state == 1) { // CLOSED
      return retransDelay;
    }

    synchronized (xmtLock) {
      segmentIterator = sentSegments.iterator();
      now = System.currentTimeMillis();
      while (retransSegment != null || segmentIterator.hasNext()) {
        if (retransSegment != null) {
          segmentCursor = retransSegment;
          retransSegment = null;
        } else {
          segmentCursor = (DataSegment) segmentIterator.next();
        }
        
        // a non-zero start time marks a segment that has already been sent
        if (segmentCursor.getStartTime() != 0) {
          
          // Sequence numbers wrap at 16 bits. A segment in 0xf000-0xffff counts as acknowledged
          // once peerAck has wrapped into 0x0000-0x0fff, e.g. seq 0xfffe with peerAck 0x0002.
          if ((segmentCursor.getSeqNumber() < peerAck
                && !((segmentCursor.getSeqNumber() & 0xf000) == 0
                  && (peerAck & 0xf000) == 0xf000))
              || ((segmentCursor.getSeqNumber() & 0xf000) == 0xf000
                  && (peerAck & 0xf000) == 0)) {
            //#### RECEIVED BY PEER
            segmentCursor.setEndTime(System.currentTimeMillis());
            // The estimate is averaged with each sample, and the timeout is twice the estimate.
            // Example: estimate 100 ms and sample 300 ms give 200 ms and a 400 ms timeout.
            smoothedRtt = (smoothedRtt + segmentCursor.getDuration()) / 2;
            if (smoothedRtt < 10) {
              smoothedRtt = 10;
            }
            retransmitTimeout = smoothedRtt << 1;
            segmentIterator.remove();
            segmentCursor.reset();
            freeXmtSegments.push(segmentCursor); //### FREE THE ROW
            anyAcked = true;
          } else {
            // firstPending is cleared only when a pending segment is found that is not yet due.
            // Every overdue segment before it is resent in this pass.
            if (firstPending) {
              //############## NOT RECEIVED BY PEER
              if (now > segmentCursor.getStartTime() + retransmitTimeout) {
                try {
                  if (false) throw new IOException(); // dead throw keeps the catch clause valid
                  sendDataSegment(segmentCursor);
                } catch (IOException ex) {
		}
                long timeout;
                // Backoff doubles with each retry and is capped at one minute; above 30 retries
                // the shift is skipped. Example: estimate 100 ms with 3 retries gives 800 ms.
                if (segmentCursor.getRetryCount() > 30) {
                  timeout = 60 * 1000; // 1 minute
                } else {
                  timeout = smoothedRtt << segmentCursor.getRetryCount();
                }
                if (timeout > 60 * 1000) { // 1 minute
                  timeout = 60 * 1000; // 1 minute
                }
                if (retransmitTimeout < timeout) {
                  retransmitTimeout = timeout;
                }
              } else {
                // The delay is clamped to at least 5 ms.
                retransDelay = segmentCursor.getStartTime() 
                  + retransmitTimeout 
                  - System.currentTimeMillis();
                if (retransDelay < 5L) {
                  retransDelay = 5L;
                }
                firstPending = false;
              }
            }
          }
          continue;
        }
        
        // Unsent segments go out in order. Sending stops at the first one numbered at the peer's
        // window limit.
        if (segmentCursor.getSeqNumber() == peerWindowLimit) {
          break;
        }
        
        // unsent segment: fold the flags of the following empty
        // segments into it, then send it
        try {
          if (false) throw new IOException(); // dead throw keeps the catch clause valid
          while (segmentIterator.hasNext()) {
            // A look-ahead segment that carries data stays in retransSegment, because the iterator
            // has already passed it; the outer loop handles it next.
            retransSegment = (DataSegment) segmentIterator.next();
            if (retransSegment.getDataLength() == 0) {
              if (retransSegment.isPsh()) {
                segmentCursor.setPsh(true);
              }
              if (retransSegment.isFin()) {
                segmentCursor.setFin(true);
              }
              segmentIterator.remove();
              retransSegment.reset();
              freeXmtSegments.push(retransSegment);
              retransSegment = null;
            } else {
              break;
            }
          }
          // The segment is sent even when it is itself empty, such as a FIN-only segment.
          sendDataSegment(segmentCursor);
        } catch (IOException ex) {
        }
      }
      // In ESTABLISHED and the closing states, a separate ACK goes out when data was accepted
      // since the last acknowledgement.
      if (state >= 5) { // ESTABLISHED or later
        if (sendMark != recvSeq) {
          try {
            if (false) throw new IOException(); // dead throw keeps the catch clause valid
            sendControl(false, true);
          } catch (IOException ignoreIt) {
          }
        }
      }
      // Wakes one writer waiting for a free transmit segment.
      if (anyAcked) {
        xmtLock.notify();
      }
    }
    return retransDelay;
  }


  /**
   * Caller holds the recvQueue monitor. Only ESTABLISHED, FIN_WAIT_1 and FIN_WAIT_2 wait for data;
   * in any other state an empty queue ends the stream with EOFException.
   */
  private void waitRecvData() throws EOFException {
    while (recvQueue.isEmpty()) {
      if (rcvClosed) {
        throw new EOFException("Receive side closed.");
      }
        if (state == 5     // ESTABLISHED
             || state == 8 // FIN_WAIT_1
             || state == 9) { // FIN_WAIT_2
           try {
             recvQueue.wait(60*60*1000);
           } catch (InterruptedException ix) {
           }
        } else {
          throw new EOFException(
            "Serial Stream No Longer Established! (State: "
            +stateName()+")"
          );
        }
    } // end while
  }

  /**
   * Returns a segment in exchange. An accepted segment is kept and a free receive segment is
   * handed back; when none is free, the received one is returned and dropped.
   */
  @Override
  public final DataSegment handleSegment(DataSegment recvSegment) {

    // Update the window no matter what
    if (recvSegment.isAck()) {
      // The window is updated even for dropped segments. Example: peerAck 0xfffe with window 5
      // gives limit 0x0003.
      peerAck = recvSegment.getAckNumber();
    }
    peerWindow = recvSegment.getWindow();
    peerWindowLimit = (peerAck + peerWindow) & 0xffff;
    
    DataSegment outputSegment;
    synchronized (stateLock) {
      if (freeRecvSegments.empty()) {
        droppedSegments++;
        if (isLogEnabled(2)) {
          log.log(
            "ssi.receiveDataSegment dropped segment (over-flow)" +
            " localPort=" + localPort +
            " remotePort=" + remotePort,
            2);
        }
	return recvSegment;
      }
      outputSegment=(DataSegment)freeRecvSegments.pop();
      pendingRecvSegments.add(recvSegment);
    }
    
    // A SYN after the handshake is only logged.
    if (state >= 5
        && recvSegment.isSyn()) {
      if (isLogEnabled(2)) {
          log.log(
            "ssi.receiveDataSegment received SYN bit when state = " + state+
            " localPort=" + localPort +
            " remotePort=" + remotePort,
            2);
        }
    }

    try {
      if (false) throw new IOException(); // dead throw keeps the catch clause valid
      processReceived();
    } catch (IOException ignoreIt) {
      if (isLogEnabled(3)) {
          log.log(
            "ssi.receiveDataSegment exception: " + ignoreIt+
            " localPort=" + localPort +
            " remotePort=" + remotePort,
            3);
        }
    }
    worker.wakeUp();
    return outputSegment;
  }

  /**
   * Handles pending segments in arrival order. Past SYN_SENT, a segment is acceptable when it
   * carries the expected number or is an empty repeat of the previous one. Only acceptable
   * segments with data advance recvSeq and use up window.
   */
  private void processReceived() {
    ackNeeded = false;
    finReceived = false;
    
    if (state == 1) { // CLOSED
      return;
    }
    
    while (!pendingRecvSegments.isEmpty()) {
      ackNeeded = false;
      DataSegment currentSegment = (DataSegment) pendingRecvSegments.remove(0);
      synchronized (stateLock) {
        nextState = state;
        ackable = false;
        currentSegment.syncDataLength();
        dataLen = currentSegment.getDataLength();
        if (state > 3) { // past SYN_SENT
          int seqNum = currentSegment.getSeqNumber();
          // the expected segment, or an empty repeat of the previous one
          ackable = (seqNum == recvSeq || (seqNum == lastRecvSeq && dataLen ==0));
        }
        if (ackable && dataLen > 0) {
          synchronized (countLock) {
            lastRecvSeq = recvSeq;
            recvSeq = (recvSeq + 1) & 0xffff;
            freeCount--;
            unackedCount--;
          }
        }

        // An RST closes the socket in any state, whether or not its number matches. Segments still
        // pending are not processed.
        if (currentSegment.isRst()) {
          cleanup();
          state = 1; // CLOSED
          stateLock.notify();
          return;
        }

        switch (state) {
          
        case 2: // LISTEN
          if (currentSegment.isSyn()) {
            // The peer's SYN sets recvSeq, and its header value sizes the transmit segments.
            recvSeq = currentSegment.getSeqNumber();
            remoteInitialSeq = currentSegment.getHeaderLength();
            fillSegmentPool(
              SerialParameters.toSegmentSize(remoteInitialSeq));
            lastRecvSeq = recvSeq;
            sendControl(true, true);
            ackNeeded = true;
            nextState = 4; // SYN_RECVD
          }
          break;
        
        case 3: // SYN_SENT
          if (currentSegment.isSyn()) {
            recvSeq = currentSegment.getSeqNumber();
            remoteInitialSeq = currentSegment.getHeaderLength();
            fillSegmentPool(
              SerialParameters.toSegmentSize(remoteInitialSeq));
            lastRecvSeq = recvSeq;
            ackNeeded = true;
            // SYN with ACK completes the open. A bare SYN means both sides opened at once, so
            // SYN+ACK is sent.
            if (currentSegment.isAck()) {
              sendControl(false, true);
              nextState = 5; // ESTABLISHED
            } else {
              sendControl(true, true);
              nextState = 4; // SYN_RECVD
            }
          }
          break;
        
        case 4: // SYN_RECVD
          // Any ACK completes the handshake, even one out of sequence.
          if (currentSegment.isAck()) {
            nextState = 5; // ESTABLISHED
          }
          if (ackable) {
            ackNeeded = true;
          }
          break;
          
        case 5: // ESTABLISHED
          if (ackable) {
            ackNeeded = true;
            if (currentSegment.isFin()) {
              finReceived = true;
              // The FIN takes one sequence number. Unsent data is dropped and a FIN is queued, and
              // the window limit set below lets that FIN go out. CLOSE_WAIT is only passed
              // through, and the state becomes LAST_ACK.
              recvSeq = (currentSegment.getSeqNumber() + 1) & 0xffff;
              nextState = 6; // CLOSE_WAIT
              forceXmtSideClosed();
              // The FIN-only segment is sent twice in a row.
              try {
                if (false) throw new IOException(); // dead throw keeps the catch clause valid
                sendAck();
              } catch (IOException ignoreIt) {
              }
              try {
                if (false) throw new IOException(); // dead throw keeps the catch clause valid
                sendAck();
              } catch (IOException ignoreIt) {
              }
              
              // ####### FORCE LIMIT TO ACK FIN
              peerWindowLimit = (sendSeq + 1) & 0xffff;
              closeDeadline = System.currentTimeMillis() + retransmitTimeout;
              nextState = 7; // LAST_ACK
            }
          }
          break;
        
        case 8: // FIN_WAIT_1
          if (ackable) {
            ackNeeded = true;
            if (currentSegment.isFin()) {
              finReceived = true;
              recvSeq = (currentSegment.getSeqNumber() + 1) & 0xffff;
              nextState = 10; // CLOSING
            }
          }
          break;
          
        case 9: // FIN_WAIT_2
          if (ackable) {
            ackNeeded = true;
            if (currentSegment.isFin()) {
              finReceived = true;
              recvSeq = (currentSegment.getSeqNumber() + 1) & 0xffff;
              nextState = 11; // TIMED_WAIT
            }
          }
          break;
          
        default:
          nextState = state;
          break;
        } // end switch std state
        
        // Every state change notifies stateLock, which wakes awaitOpen.
        if (nextState != state) {
          state = nextState;
          stateLock.notify();
        }
      } // end sync on stateLock
      
      synchronized (recvQueue) {
        // Accepted data segments go to the read queue with their full length unread. All others
        // return to the free pool and are counted when they carried data.
        if (ackNeeded && dataLen > 0) {
          currentSegment.setUnreadCount(dataLen);
          recvQueue.add(currentSegment);
          recvQueue.notify();
        } else {
          if (dataLen > 0) {
            discardedSegments++;
          }
          freeRecvSegments.push(currentSegment);
        }
        if (finReceived) {
	  recvQueue.notify();
        }
      }// end sync on recv queue
    } // end while segments pending receipt
  } // end method processReceived

  /**
   * Drops the open segment and every queued segment not yet sent, rewinds sendSeq to the first
   * unsent number and queues a FIN there. Segments already sent stay for retransmission. With no
   * free transmit segment, the FIN is set on the last queued segment instead.
   */
  private void forceXmtSideClosed() {
    if (isLogEnabled(0)) {
      log.log("ssi.forceXmtSideClosed() called", 0);
    }
    xmtClosed = true;
    boolean first = true;
    synchronized (xmtLock) {
      if (currentXmtSegment != null) {
        currentXmtSegment.reset();
        freeXmtSegments.push(currentXmtSegment);
        currentXmtSegment = null;
      }
      Iterator iter = sentSegments.iterator();
      while (iter.hasNext()) {
        DataSegment segment = (DataSegment) iter.next();
        if (segment.getStartTime() == 0) {
          if (first) {
            first = false;
            sendSeq = segment.getSeqNumber();
          }
          iter.remove();
          segment.reset();
          freeXmtSegments.push(segment);
        }
      }
      if (!freeXmtSegments.empty()) {
        currentXmtSegment = (DataSegment) freeXmtSegments.pop();
        currentXmtSegment.setFin(true);
        queueXmtSegment();
      } else {
        //---  no free segment: mark the last queued segment
        //---  with FIN and schedule it to be sent again.
        DataSegment last = (DataSegment) sentSegments.getLast();
        last.setFin(true);
        last.setStartTime(0);
        last.resetRetry();
      }
    }
  }


  /**
   * Advances the closing states once the peer has acknowledged everything, and returns how long to
   * wait before the next call. Returns 0 when there is nothing to wait for or the socket has just
   * closed.
   */
  final long timeUntilClosed() {
    timeLeft = 0;

    if (!link.isSstcpMode()) {
      cleanup();
      state=1; // CLOSED
      return timeLeft;
    }

    // The check also passes when sendSeq is in 0xf000-0xffff and peerAck has wrapped into
    // 0x0000-0x0fff, and fails while sendSeq has wrapped but peerAck is still in 0xf000-0xffff.
    if ((state == 8 || state == 10 || state == 7) // FIN_WAIT_1, CLOSING, LAST_ACK
        && ((peerAck >= sendSeq
            && !((peerAck & 0xf000) == 0xf000 && (sendSeq & 0xf000) == 0))
          || ((sendSeq & 0xf000) == 0xf000 && (peerAck & 0xf000) == 0))
        ) {
      
      switch (state) {
      case 7: // LAST_ACK
        cleanup();
        state = 1; // CLOSED
        break;
      case 8: // FIN_WAIT_1
        state = 9; // FIN_WAIT_2
        break;
      case 10: // CLOSING
        state = 11; // TIMED_WAIT
      }
    }

    // finSent starts true and is cleared here, so this FIN-only segment goes out at most once,
    // after the sent list has emptied.
    if (finSent && (state == 8 || state == 9 ||
          state == 7) && sentSegments.size() <=0) {
        try {
          if (false) throw new IOException(); // dead throw keeps the catch clause valid
          sendAck();
        } catch (IOException io) {
        }
        finSent = false;
    }

    
    // The first call starts the deadline one retransmit timeout ahead. While unread data remains
    // and the receive side is open, closing is put off and the next check comes in 300 ms.
    if (state == 11 || state == 7) { // TIMED_WAIT or LAST_ACK
      if (closeDeadline == 0) {
        closeDeadline = System.currentTimeMillis() + retransmitTimeout;
        timeLeft = retransmitTimeout;
      } else {
        timeLeft = closeDeadline - System.currentTimeMillis();
        if (!recvQueue.isEmpty() && !rcvClosed) {
          return 300L;
        }
        if (timeLeft <= 0) {
          cleanup();
          state = 1; // CLOSED
          return 0L;
        }
      }
    }

    return timeLeft;
  }


  /**
   * Runs only once; later calls return at once. Releases the port, unregisters the pair, drops all
   * buffers and stops the worker.
   */
  private void cleanup() {
    if (cleaned) {
      return;
    }
    portManager.releasePort(localPort);
    portManager.removeListener(localPort, remotePort);
    freeRecvSegments.clear();
    recvQueue.clear();
    pendingRecvSegments.clear();
    synchronized (xmtLock) {
      freeXmtSegments.clear();
      sentSegments.clear();
    }
    worker.shutdown();
    cleaned = true;
  }


  /**
   * A missing logger counts as disabled.
   */
  private boolean isLogEnabled(int level) {
    return (log != null && log.isLoggable(level));
  }


/** Reference to external interface classes */
  private SerialSocketController2 portManager = null;
  private EslipConnection link;

// Instance and Local Attributes //

  /** The protocol state of this connection */
  private int state = 1;
  private String name = "SerialSocket(???)";
  private PollingWorker worker;

// Two-way or Stream Variables //
  
  /** The local and remote port numbers */
  private int localPort, remotePort;
  
  /** Guard access to the connection state */
  private Object stateLock = new Object();


// Receiver side variables //

  /**
  * Header value taken from the peer's SYN segment,
  * used to size the transmit segments.
  */
  private int remoteInitialSeq = 0;
  /**
  * A stack of free DataSegment to serve as row holders for
  * new received DataSegment.
  */
  private Stack freeRecvSegments = new Stack();
  /**
  * A list of DataSegment received from the peer, but pending
  * processing by incrementing recvSeq and passing DataSegments
  * on to the receive queue.
  */
  private List pendingRecvSegments = new ArrayList(40);
  /** Segments dropped because no free receive segment was left */
  private long droppedSegments = 0;
  /** Data segments received but not accepted */
  private long discardedSegments = 0;
  /**
  * A list of DataSegment received from the peer and ready
  * for the application to read.
  */
  private List recvQueue = new ArrayList(40);
  /** The TCP sequence number. used also for ACK */
  private int recvSeq;
  /** The TCP sequence number of the previous segment */
  private int lastRecvSeq;
  /** The TCP Receive Window */
  private int freeCount;
  /** Guard access to the freeCount */
  private Object countLock = new Object();
  /** True if the current received segment was accepted */
  private boolean ackNeeded;

// Transmit side variables
  /** Guards the transmit side segment lists */  
  private Object xmtLock = new Object();
  /**
  * Transmit side of the stream has been closed.
  */
  private boolean xmtClosed = false;
  /**
  * Receive side of the stream has been closed.
  */
  private boolean rcvClosed = false;
  /**
  * Free transmit segments.
  */
  private Stack freeXmtSegments = new Stack(); // <DataSegment>
  /**
  * FIFO queue of segments queued or sent, but waiting for ack
  * from the other side of the connection.
  */
  private LinkedList sentSegments = new LinkedList(); // <DataSegment>
  /** The sending data segment, still appending data */
  private DataSegment currentXmtSegment = null;
  /**
   * Pre-allocated segment used to send control segments.
   */
  private DataSegment controlSegment;
  /**
  * Linear time estimate for return trip of
  * transmitted serial data segment.
  * This is intended to be less noisy
  * than a simple last round trip time.
  * It is used as the basis for the
  * retransmit time out computation.
  */
  private long smoothedRtt;
  /**
  * Time out before retransmission.
  */
  private long retransmitTimeout = 5000; // Start with 5 second
  /**
  * recvSeq value sent with the last ACK
  */
  private int sendMark;
  /**
  * Sequence number for the next data segment
  */
  private int sendSeq;
  /**
  * Ack index provided from peer
  */
  private int peerAck;
  /**
  * Window size advertised by the peer
  */
  private int peerWindow;
  /**
  * Limit of window, or sequence values allowable
  * to set on next DataSegment
  */
  private int peerWindowLimit;
  /** Receive window still open since the last advertisement */
  private int unackedCount = 0;

// Handshake variables  //

  /**
  * When we must give up on close protocol
  * and force complete closure
  */
  private long closeDeadline = 0;

// Cleanup variables //
  private boolean cleaned = false;
  /**
   * Starts true; see timeUntilClosed.
   */
  private boolean finSent = true;

// Logging //
  private Logger log = Logger.getLogger();
  


// Private Temporary Variables //
  private boolean traceXmt = false;
  private boolean tracePayload = false;
  /**
   * Working values, overwritten by the methods that use them; they carry no meaning between calls.
   */
  private boolean ackable;
  private int sentChecksum;
  private int dataLen;
  private DataSegment segmentCursor;
  private DataSegment retransSegment;
  private boolean firstPending;
  private boolean anyAcked;
  private Iterator segmentIterator;
  private long retransDelay;
  private long now;
  private int nextState;
  private boolean finReceived;
  private long timeLeft;
}
