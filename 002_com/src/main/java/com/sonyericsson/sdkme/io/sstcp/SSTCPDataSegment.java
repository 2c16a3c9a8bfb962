package com.sonyericsson.sdkme.io.sstcp;

import java.io.PrintStream;

/**
 * Class representing a SSTCPDataSegment.
 * 
 */
public final class SSTCPDataSegment {

  // /////////////////////////////////////////////////////////////////////////
  // Constant definitions
  // /////////////////////////////////////////////////////////////////////////
  /** The fixed SSTCP header size, give in bytes. */
  public final static int SSTCP_HEADER_SIZE = 16;

  // /////////////////////////////////////////////////////////////////////////
  // Class fields
  // /////////////////////////////////////////////////////////////////////////
  private byte[] buffer = null;

  /**
   * Number of data bytes after the 16-byte header. It is kept apart from the length field in bytes
   * 2-3, which only setLength() writes and syncDataLength() reads back.
   */
  private int dataLength = 0;

  private long startTime;

  private long endTime;

  /**
   * Retransmission count. reset() also sets it back to zero.
   */
  private int counter = 0;

  /**
   * Count of data bytes not yet read, counted back from the end of the data, so the next read
   * starts at 16 + dataLength - unread.
   */
  private int unread = 0;

  // /////////////////////////////////////////////////////////////////////////
  // Constructors
  // /////////////////////////////////////////////////////////////////////////
  /**
   * Creates a new segment with the given buffer size, at least the header size.
   */
  public SSTCPDataSegment(int bufferSize, int proto) {
    super();

    // Raising small sizes to 16 keeps every fixed header access in bounds. Such a segment has no
    // room for data.
    if (bufferSize < SSTCP_HEADER_SIZE) {
      bufferSize = SSTCP_HEADER_SIZE;
    }

    this.buffer = new byte[bufferSize];
    // The high nibble holds 1 and the low nibble the protocol masked to four bits, so protocol 3
    // gives 0x13.
    buffer[0] = (byte) (0x10 | (proto & 0xf)); // sstcp version 1 (0b0001) |
    // proto
  }

  // /////////////////////////////////////////////////////////////////////////
  // Methods
  // /////////////////////////////////////////////////////////////////////////
  /**
   * Clears the length, data length and flags for reuse of object.
   */
  public final void reset() {
    // Header bytes 4-15 (ports, sequence numbers, checksum, window) keep their old values and must
    // be rewritten by the caller.
    counter = 0;
    dataLength = 0;
    buffer[1] = 0; // clear flags
    buffer[2] = 0;
    buffer[3] = 0; // clear length
  }

  /**
   * Clears all flags.
   */
  public final void clearFlags() {
    buffer[1] = 0;
  }

  /**
   * Gets the protocol type.
   */
  public final int getProto() {
    return (buffer[0] & 0xf); // get proto
  }

  /**
   * Gets the current version of the SSTCP protocol.
   */
  public final int getVersion() {
    return ((buffer[0] >> 4) & 0xf); // get version
  }

  /**
   * Gets the ACK flag.
   */
  public final boolean isAckFlag() {
    if ((buffer[1] & 0x10) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Sets the ACK flag.
   */
  public final void setAckFlag(boolean state) {
    if (state) {
      buffer[1] |= 0x10;
    } else {
      buffer[1] &= ~0x10;
    }
  }

  /**
   * Gets the PSH flag.
   */
  public final boolean isPshFlag() {
    if ((buffer[1] & 0x08) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Sets the PSH flag.
   */
  public final void setPshFlag(boolean state) {
    if (state) {
      buffer[1] |= 0x08;
    } else {
      buffer[1] &= ~0x08;
    }
  }

  /**
   * Gets the RST flag.
   */
  public final boolean isRstFlag() {
    if ((buffer[1] & 0x04) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Sets the RST flag.
   */
  public final void setRstFlag(boolean state) {
    if (state) {
      buffer[1] |= 0x04;
    } else {
      buffer[1] &= ~0x04;
    }
  }

  /**
   * Gets the SYN flag.
   */
  public final boolean isSynFlag() {
    if ((buffer[1] & 0x02) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Sets the SYN flag.
   */
  public final void setSynFlag(boolean state) {
    if (state) {
      buffer[1] |= 0x02;
    } else {
      buffer[1] &= ~0x02;
    }
  }

  /**
   * Gets the FIN flag.
   */
  public final boolean isFinFlag() {
    if ((buffer[1] & 0x01) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Sets the FIN flag.
   */
  public final void setFinFlag(boolean state) {
    if (state) {
      buffer[1] |= 0x01;
    } else {
      buffer[1] &= ~0x01;
    }
  }

  /**
   * Gets the internal buffer.
   * 
   * @return this segments byte buffer.
   */
  public final byte[] getBuffer() {
    return buffer;
  }

  /**
   * Returns the total length of the segment.
   * 
   * @return the total length of this segment.
   */
  public final int getLength() {
    // The length field is 12 bits: the low nibble of byte 2 and all of byte 3. Bytes 0x01, 0x3C
    // read as 316.
    int len = ((buffer[2] & 0xf) << 8) | ((buffer[3]) & 0xff);
    return len;
  }

  /**
   * Sets the total length of the segment from the header size and the current data length.
   */
  public final void setLength() {
    // Bits above the twelfth are dropped, so totals over 4095 wrap. For example, 16 + 300 = 316 =
    // 0x13C stores 0x01 in byte 2 and 0x3C in byte 3.
    int len = SSTCPDataSegment.SSTCP_HEADER_SIZE + dataLength;
    buffer[2] = (byte) ((len >> 8) & 0xf);
    buffer[3] = (byte) (len & 0xff);
  }

  /**
   * Gets the segments data length.
   * 
   * @return the length of this segments data field.
   */
  public final int getDataLength() {
    return dataLength;
  }

  /**
   * Gets the remaining buffer space for inserting more data.
   * 
   * @return space available for data insertion.
   */
  public final int getRemainingSpace() {
    return buffer.length - SSTCP_HEADER_SIZE - dataLength;
  }

  /**
   * Updated the data length to comply with buffer data.
   */
  public final void syncDataLength() {
    // Use after the buffer was filled from outside, so that the data length follows the received
    // length field.
    this.dataLength = this.getLength() - SSTCP_HEADER_SIZE;
  }

  /**
   * Sets the unread data length.
   * 
   * @param unread the length of the unread data.
   */
  public final void setUnread(int unread) {
    this.unread = unread;
  }

  /**
   * Gets the unread data length.
   * 
   * @return the unread length of this segments data field.
   */
  public final int getUnread() {
    return this.unread;
  }

  /**
   * Reads the next unread byte of the data field.
   * 
   * @return the next unread byte in the data field of this segment.
   */
  public final int readByte() {
    // Returns -1 when nothing is unread, otherwise a value from 0 to 255. With dataLength 10 and
    // unread 10 the first byte comes from index 16.
    if (unread > 0 && dataLength > 0) {
      int value = (buffer[(SSTCP_HEADER_SIZE + dataLength) - unread] & 0x00ff);
      unread--;
      return value;
    } else {
      return -1;
    }
  }

  /**
   * Reads a sequence of unread bytes of the data field.
   * 
   * @param data destination byte buffer
   * @param start offset in destination buffer
   * @param length the number of bytes to read.
   * @return the number of bytes still unread, or -1 if not enough data is available.
   */
  public final int readBytes(byte[] data, final int start, final int length) {
    // All or nothing: if fewer than length bytes are unread, nothing is copied. A return of 0
    // means the data is fully consumed, not a failure.
    if (unread >= length && dataLength > 0) {
      int off = (SSTCP_HEADER_SIZE + dataLength) - unread;
      for (int i = 0; i < length; i++) {
        data[start + i] = buffer[off];
        off++;
      }
      unread -= length;
      return unread;
    } else {
      return -1;
    }
  }

  /**
   * Add one byte at the end of the segment.
   * 
   * @param byteToInsert data to insert.
   * @return space available for data insertion.
   */
  public final int insertDataByte(final int byteToInsert) {
    // A full buffer raises an Error rather than an IOException. The header length field is not
    // updated here, so call setLength() before sending.
    if (dataLength + 1 <= buffer.length - SSTCP_HEADER_SIZE) {
      buffer[SSTCP_HEADER_SIZE + dataLength] = (byte) byteToInsert;
      dataLength += 1;
    } else {
      throw new Error("SSTCPDataSegment.insertDataByte() over run!");
    }

    return buffer.length - SSTCP_HEADER_SIZE - dataLength;
  }

  /**
   * Inserts a sequence of bytes at the end of the segment.
   * 
   * @param blob buffer of data to insert.
   * @param offset into <code>blob</code> to insert.
   * @param length of data to insert.
   * @return space available for data insertion.
   */
  public final int insertDataBytes(byte[] blob, final int offset, final int length) {
    // Room is checked before copying, so an oversized insert leaves the data unchanged.
    if (dataLength + length <= buffer.length - SSTCP_HEADER_SIZE) {
      for (int i = 0; i < length; i++) {
        buffer[SSTCP_HEADER_SIZE + dataLength] = blob[offset + i];
        dataLength += 1;
      }
    } else {
      throw new Error("SSTCPDataSegment.insertDataBytes() over run!");
    }

    return buffer.length - SSTCP_HEADER_SIZE - dataLength;
  }

  // ----------------------------------------------------------------------
  // Header elements
  // ----------------------------------------------------------------------
  /**
   * The source port.
   * 
   * @return the source port used for this segment.
   */
  public final int getSrcPort() {
    // Ports, sequence numbers, ack and checksum are 16-bit big-endian fields. The setters drop
    // bits above 16.
    int port = ((buffer[4] & 0xff) << 8) | ((buffer[5]) & 0xff);
    return port;
  }

  /**
   * Sets the source port.
   * 
   * @param port the source port used for this segment.
   */
  public final void setSrcPort(final int port) {
    buffer[4] = (byte) ((port >> 8) & 0xff);
    buffer[5] = (byte) (port & 0xff);
  }

  /**
   * Gets the destination port.
   * 
   * @return the destination port used for this segment.
   */
  public final int getDstPort() {
    int port = ((buffer[6] & 0xff) << 8) | ((buffer[7]) & 0xff);
    return port;
  }

  /**
   * Sets the destination port.
   * 
   * @param port the destination port used for this segment.
   */
  public final void setDstPort(final int port) {
    buffer[6] = (byte) ((port >> 8) & 0xff);
    buffer[7] = (byte) (port & 0xff);
  }

  /**
   * Gets the sequence number.
   * 
   * @return the sequence number used for this segment.
   */
  public final int getSeq() {
    int seq = ((buffer[8] & 0xff) << 8) | ((buffer[9]) & 0xff);
    return seq;
  }

  /**
   * Sets the sequence number.
   * 
   * @param seq the sequence number used for this segment.
   */
  public final void setSeq(final int seq) {
    buffer[8] = (byte) ((seq >> 8) & 0xff);
    buffer[9] = (byte) (seq & 0xff);
  }

  /**
   * Gets the ACK sequence number.
   * 
   * @return the acknowledgement sequence number used for this segment.
   */
  public final int getAck() {
    int ack = ((buffer[10] & 0xff) << 8) | ((buffer[11]) & 0xff);
    return ack;
  }

  /**
   * Sets the ack sequence number.
   * 
   * @param ackSeq the ack sequence number used for this segment.
   */
  public final void setAck(final int ackSeq) {
    buffer[10] = (byte) ((ackSeq >> 8) & 0xff);
    buffer[11] = (byte) (ackSeq & 0xff);
  }

  /**
   * Gets the checksum of segment.
   */
  public final int getChecksum() {
    int checksum = ((buffer[12] & 0xff) << 8) | ((buffer[13]) & 0xff);
    return checksum;
  }

  /**
   * Sets the checksum of the segment.
   * 
   * @param checksum the checksum for this segment.
   */
  public final void setChecksum(final int checksum) {
    buffer[12] = (byte) ((checksum >> 8) & 0xff);
    buffer[13] = (byte) (checksum & 0xff);
  }

  /**
   * Gets the window size set by the receiver. Used by the sender to throttle transmission.
   */
  public final int getWindow() {
    // The window is 15 bits. The top bit of byte 14 is masked off, so the maximum is 32767.
    int window = ((buffer[14] & 0x7f) << 8) | ((buffer[15]) & 0xff);
    return window;
  }

  /**
   * Sets the current window size.
   * 
   * @param window the current window size.
   */
  public final void setWindow(final int window) {
    buffer[14] = (byte) ((window >> 8) & 0x7f);
    buffer[15] = (byte) (window & 0xff);
  }

  // ----------------------------------------------------------------------
  // Control elements
  // ----------------------------------------------------------------------
  /**
   * Gets the start time of this segment.
   * 
   * @return the start time of this segment.
   */
  public final long getStartTime() {
    return startTime;
  }

  /**
   * Sets the start time for this segment.
   * 
   * @param time the start time for this segment.
   */
  public final void setStartTime(final long time) {
    this.startTime = time;
  }

  /**
   * Sets the finish time for this segment.
   * 
   * @param time the finished time for this segment.
   */
  public final void setEndTime(final long time) {
    this.endTime = time;
  }

  /**
   * Gets the time between start and end time.
   */
  public final long getDuration() {
    // Meaningful only after both times were set. The unit is whatever the caller passed in.
    return this.endTime - this.startTime;
  }

  /**
   * Increment retransmission counter.
   */
  public final void incrementCounter() {
    counter++;
  }

  /**
   * Reset the retransmission counter.
   */
  public final void resetCounter() {
    this.counter = 0;
  }

  /**
   * Gets the retransmission counter.
   * 
   * @return the current number of retransmissions for this segment.
   */
  public final int getCounter() {
    return counter;
  }

  // ----------------------------------------------------------------------
  // Misc elements
  // ----------------------------------------------------------------------
  /**
   * Computes the checksum for the current segment.
   * 
   * @return the computed checksum value
   */
  public final int computeChecksum() {
    int checksum = 0, c1, c2, s1, s2, val, totLen;

    // Covers header and data, including the checksum field in bytes 12-13, so its current content
    // takes part in the result.
    totLen = SSTCP_HEADER_SIZE + dataLength;

    for (int i = 0; i < totLen; i += 2) {
      s1 = buffer[i];
      // An odd total length pads the last word with a zero low byte.
      if (i + 1 >= totLen) {
        s2 = (byte) 0;
      } else {
        s2 = buffer[i + 1];
      }

      // Bytes 0x12, 0x34 form the word 0x1234. The masks drop the sign extension of negative bytes
      // before the words are XORed together.
      c1 = (s1 << 8) & 0xFF00;
      c2 = ((c1 | s2) & 0xFF);
      val = c1 | c2;
      checksum ^= val;
    }
    return checksum & 0xffff;
  }

  /**
   * Dumps data to a PrintStream.
   * 
   * @param headText the string that is output first.
   * @param out the PrintStream that the segment data will be written to.
   * @param dumpData if <code>true</code> all bytes will be written to the PrintStream, if <code>false</code> only the
   *          segment header will be printed.
   */
  public final void dump(final String headText, final PrintStream out, final boolean dumpData) {
    //
    // Information
    //
    out.println();
    out.print(headText + " t=" + System.currentTimeMillis() + " Proto=" + getProto() + " ACK=" + (isAckFlag() ? "1" : "0")
            + " FIN=" + (isFinFlag() ? "1" : "0") + " PSH=" + (isPshFlag() ? "1" : "0") + " RST=" + (isRstFlag() ? "1" : "0")
            + " SYN=" + (isSynFlag() ? "1" : "0"));

    //
    // Header information
    //
    out.print("; LEN=" + getLength() + " SRC=" + getSrcPort() + " DST=" + getDstPort() + " CHKSUM=" + getChecksum());
    out.print("; SEQ=" + getSeq() + " ACK=" + getAck() + " WIN=" + getWindow());

    //
    // Data information
    //
    if (dumpData) {
      // Walks the length from the header, printing 16 bytes per row with a space after every 4.
      for (int i = 0; i < this.getLength(); i++) {
        String str = null;

        if ((i % 16) == 0) {
          out.println("");
          out.print(" [");
          // Adding 10000 and dropping the first digit zero-pads the offset to four digits, so 32
          // becomes "0032".
          str = Integer.toString(i + 10000);
          str = str.substring(1);
          out.print(str);
          out.print("]: ");
        }

        // Adding 256 and dropping the first digit gives exactly two hex digits, so 0x0A becomes
        // "0a".
        str = Integer.toHexString((buffer[i] & 0xff) + 256).substring(1);
        out.print(str);
        if ((i % 4) == 3) {
          out.print(" ");
        }
        if ((i % 16) == (16 - 1)) {
          // Each full row is followed by its bytes as text, decoded with the platform default
          // charset.
          str = new String(buffer, i - (16 - 1), 16);
          out.print("   " + str);
        }
      }

      // A partial last row gets its text part here.
      if ((this.getLength() % 16) != 0) {
        String str = new String(buffer, this.getLength() - (this.getLength() % 16), (this.getLength() % 16));
        out.print("       " + str);
      }
    }
    out.println("");
  }
}
