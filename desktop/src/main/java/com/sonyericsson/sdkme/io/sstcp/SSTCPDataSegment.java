package com.sonyericsson.sdkme.io.sstcp;

import java.io.PrintStream;

/**
 * The SSTCPDataSegment class represents a SSTCP packet: a 16 byte header
 * followed by the payload data.
 * <p>
 * reset() and resetFlags() clear all flags.
 *
 */
public class SSTCPDataSegment {

  /**
   * Kept in the high 4 bits of header byte 0. Header layout is byte 0 version/max size, byte 1
   * flags, bytes 2-3 total length, 4-5 source port, 6-7 destination port, 8-9 sequence, 10-11
   * acknowledge, 12-13 checksum, 14-15 window, all big-endian.
   */
  private static final int PROTOCOL_VERSION = 1;

  /**
   * The bytesAvailable field keeps track of the bytes remaining inside the
   * packet when the data is being read out of the packet.
   */
  private int bytesAvailable = 0;

  /**
   * The numPayloadBytes field keeps track of the bytes already inserted into the
   * packet buffer.
   */
  private int numPayloadBytes = 0;

  /**
   * The byte buffer can contain two essential types of data: Header and Payload
   * data. The header data is typically accessed by the set and get routines for
   * the specific field to update the header contents. The payload data is
   * updated with the insert and read routines specifically for the payload
   * data.
   */
  private byte buf[];

  /**
   * The byte offset to the beginning of the payload data. The first 16 bytes of
   * the buffer are the header data.
   */
  private static final int BYTE_OFFSET_TO_DATA = 16;

  /**
   * Local bookkeeping only; these times are never written into buf.
   */
  private long xmtTime;
  private long ackTime;
  private int xmtCount = 0;

  /**
   * Standard SSTCPDataSegment constuctor.
   *
   * @param bufferSize
   *            the size of the buffer to allocate, this affects the maximum
   *            payload data size
   * @param maxSizeField
   *            the maximum size field stored in the low 4 bits of the first
   *            header byte
   */
  public SSTCPDataSegment(int bufferSize, int maxSizeField) {
    // The buffer is never smaller than the header, so header accessors stay in bounds; the payload
    // capacity may still be zero.
    if (bufferSize < BYTE_OFFSET_TO_DATA) {
      bufferSize = BYTE_OFFSET_TO_DATA;
    }
    buf = new byte[bufferSize];
    // E.g. maxSizeField 5 gives byte 0 = 0x15; values above 15 keep only their low 4 bits.
    buf[0] = (byte) ((PROTOCOL_VERSION << 4) | (maxSizeField & 0xf));
  }

  /**
   * Reset the SSTCPDataSegment object for reuse. This clears the payload data,
   * the flags, the total length and the xmtCount.
   * <p>
   * This does not clear the data already in the buffer, although the data that
   * belongs to the payload is no longer accessible with the previous methods
   * until it is overwritten with insertDataByte methods.
   */
  public void reset() {
    // Byte 0, ports, sequence, acknowledge, checksum, window, bytesAvailable and both times are
    // left as they were.
    xmtCount = 0;
    numPayloadBytes = 0;
    buf[1] = 0;
    buf[2] = 0;
    buf[3] = 0;
  }

  /**
   * Clears the 8 feature flag bits.
   */
  public void resetFlags() {
    buf[1] = 0;
  }

  /**
   * The getProtocol method returns an integer 0-15 and indicates the version of
   * SSTCP. Segments built by this class use protocol version 1.
   *
   * @return the protocol version encoded in the header
   */
  public int getProtocol() {
    // The byte sign-extends when shifted, so the mask is needed; e.g. 0x95 yields 9, not a
    // negative number.
    return (buf[0] >> 4) & 0xf;
  }

  /**
   * The getMaximumSize method returns the maximum size field stored in the low
   * 4 bits of the first header byte.
   *
   * @return the maximum size identifier encoded in the header of the packet.
   */
  public int getMaximumSize() {
    return (buf[0]) & 0xf;
  }

  /**
   * The isACK method indicates whether the header field includes a well formed
   * acknowledge number.
   */
  public boolean isACK() {
    return (buf[1] & 0x10) != 0;
  }

  /**
   * The setACK method sets the value returned by the isACK method. The header
   * byte contains a bit for this flag.
   */
  public void setACK(boolean value) {
    if (value) {
      // Flag bits in byte 1 are ACK 0x10, PSH 0x08, RST 0x04, SYN 0x02 and FIN 0x01; the top three
      // bits are not touched by these methods.
      buf[1] |= 0x10;
    } else {
      buf[1] &= ~0x10;
    }
  }

  /**
   * The isPSH method indicates whether the push flag is set in the header.
   */
  public boolean isPSH() {
    return (buf[1] & 0x08) != 0;
  }

  /**
   * The setPSH method sets the value returned by the isPSH method. The header
   * byte contains a bit for this flag.
   */
  public void setPSH(boolean value) {
    if (value) {
      buf[1] |= 0x08;
    } else {
      buf[1] &= ~0x08;
    }
  }

  /**
   * The isRST method indicates whether the header field includes the reset flag.
   */
  public boolean isRST() {
    return (buf[1] & 0x04) != 0;
  }

  /**
   * The setRST method sets the value returned by the isRST method. The header
   * byte contains a bit for this flag.
   */
  public void setRST(boolean value) {
    if (value) {
      buf[1] |= 0x04;
    } else {
      buf[1] &= ~0x04;
    }
  }

  /**
   * The isSYN method indicates whether the header field includes the SYN flag.
   */
  public boolean isSYN() {
    return (buf[1] & 0x02) != 0;
  }

  /**
   * The setSYN method sets the value returned by the isSYN method. The header
   * byte contains a bit for this flag.
   */
  public void setSYN(boolean value) {
    if (value) {
      buf[1] |= 0x02;
    } else {
      buf[1] &= ~0x02;
    }
  }

  /**
   * The isFIN method indicates whether the header field includes the finished
   * flag.
   */
  public boolean isFIN() {
    return (buf[1] & 0x01) != 0;
  }

  /**
   * The setFIN method sets the value returned by the isFIN method. The header
   * byte contains a bit for this flag.
   */
  public void setFIN(boolean value) {
    if (value) {
      buf[1] |= 0x01;
    } else {
      buf[1] &= ~0x01;
    }
  }

  /**
   * Gets a byte array representation of the segment (this includes the header
   * data as well as payload data)
   *
   * @return the byte array representation of the packet buffer
   */
  public byte[] getData() {
    // Returns the internal array itself, so writes through it change this segment.
    return buf;
  }

  /**
   * The getTotalLength method returns the total length field of the header,
   * which covers the header and the payload.
   *
   * @return the length of header and payload in bytes
   */
  public int getTotalLength() {
    // 12-bit field, maximum 4095; e.g. buf[2]=0x01 and buf[3]=0x20 give 288.
    return (((buf[2] & 0xf) << 8) | (buf[3] & 0xff));
  }

  /**
   * Sets the total size of the segment. This is the combined sum of the header
   * and payload size.
   */
  public void setTotalLength() {
    // Inserts do not update this field, so call this after the payload is complete; e.g. 100
    // payload bytes gives 116, and totals above 4095 lose their upper bits.
    int totalLength = BYTE_OFFSET_TO_DATA + numPayloadBytes;
    buf[2] = (byte) ((totalLength >> 8) & 0xf);
    buf[3] = (byte) (totalLength & 0xff);
  }

  /**
   * The getNumPayloadBytes method returns the length of the payload data. This
   * value is updated after an insert when inserting data sequentially and must
   * be explicitly set when a parsed packet is loaded into the object using the
   * setNumPayloadBytes method.
   */
  public int getNumPayloadBytes() {
    return numPayloadBytes;
  }

  /**
   * Gets the number of bytes still free in the payload buffer
   */
  public int getRemPayloadBytes() {
    // Counts only from the insert position; bytesAvailable has no effect here.
    return buf.length - BYTE_OFFSET_TO_DATA - numPayloadBytes;
  }

  /**
   * Called after header data is set manually with getData. This sets the number
   * of payload bytes to reflect a received segment. If payload is inserted
   * sequentially with the insert methods, it is not necessary to call this
   * method.
   */
  public void setNumPayloadBytes() {
    // Taken from the header, e.g. a total length of 116 gives 100; a header value below 16 gives a
    // negative count, which the read methods treat as empty.
    numPayloadBytes = Math.min(getTotalLength(), buf.length) - BYTE_OFFSET_TO_DATA;
  }

  /**
   * Manually resets the number of payload bytes to 0 and resets the put pointer.
   * This has the effect of clearing the payload without clearing the contents of
   * the buffer.
   */
  public void zeroPayloadBytes() {
    numPayloadBytes = 0;
  }

  /**
   * The method set the number of remaining bytes to parse in the payload data.
   * This must be called after using setNumPayloadBytes to read the data.
   */
  public void setBytesAvailable(int count) {
    // Not checked against numPayloadBytes; reads start at offset 16 + numPayloadBytes - count, so
    // count normally equals getNumPayloadBytes().
    bytesAvailable = count;
  }

  /**
   * Returns the number of remaining bytes to parse in the payload data. This
   * value is decremented every time a byte is extracted from the SSTCP packet.
   */
  public int getBytesAvailable() {
    return bytesAvailable;
  }

  /**
   * Sequential method to read back one byte from the payload buffer. After
   * setNumPayloadBytes and setBytesAvailable have been called this method is
   * used to read the data back in sequence.
   *
   * @return the next byte that is available in the buffer, or -1 if none.
   */
  public int readDataByte() {
    if ((bytesAvailable > 0) && (numPayloadBytes > 0)) {
      // E.g. with 100 payload bytes and 100 available, the first read is index 16 and the last is
      // index 115.
      int rc = buf[BYTE_OFFSET_TO_DATA + numPayloadBytes - bytesAvailable] & 0xff;
      bytesAvailable--;

      return rc;
    }
    return -1;
  }

  /**
   * Sequential method to read back a block from the payload buffer.
   *
   * @param dest
   *            the pre-allocated array to populate with the data,
   * @param off
   *            the first location in the array to begin populating with data,
   * @param len
   *            the number of bytes to copy into the array.
   * @return -1 if this class could not fulfill the request seqentially,
   *         otherwise the number of bytes remaining after the read
   */
  public int readDataByte(byte[] dest, int off, int len) {
    // A request larger than bytesAvailable copies nothing and returns -1; len 0 returns
    // bytesAvailable unchanged. On success the return value is the bytes left, not the bytes
    // copied.
    if ((bytesAvailable >= len) && (numPayloadBytes > 0)) {
      int rIdx = BYTE_OFFSET_TO_DATA + numPayloadBytes - bytesAvailable;

      for (int i = 0; i < len; i++, rIdx++) {
        dest[off + i] = buf[rIdx];
      }
      bytesAvailable -= len;
      return bytesAvailable;
    }
    return -1;
  }

  /**
   * Sequential method to add one byte into the payload buffer. This maintains a
   * put pointer that will only increase as more data is added.
   *
   * @return the number of bytes still free in the payload buffer.
   */
  public int insertDataByte(int value) {
    // Throws Error rather than an Exception, so catch (Exception) blocks do not catch it.
    if ((numPayloadBytes + 1) > (buf.length - BYTE_OFFSET_TO_DATA)) {
      throw new Error("SSTCPDataSegment.insertDataByte() over run!");
    }
    // Only the low 8 bits of value are stored.
    buf[BYTE_OFFSET_TO_DATA + numPayloadBytes] = (byte) value;
    numPayloadBytes++;
    return (buf.length - BYTE_OFFSET_TO_DATA) - numPayloadBytes;
  }

  /**
   * Sequential method to add a block of bytes into the payload buffer. This
   * maintains a put pointer that will only increase as more data is added.
   *
   * @param sendBuf
   *            the buffer containing the data to add
   * @param off
   *            the location to start reading data
   * @param len
   *            the length of data to read
   * @return the number of bytes still free in the payload buffer.
   */
  public int insertDataByte(byte[] sendBuf, int off, int len) {
    // The whole block is checked before anything is copied, so an overrun leaves the payload
    // unchanged.
    if ((numPayloadBytes + len) > (buf.length - BYTE_OFFSET_TO_DATA)) {
      throw new Error("SSTCPDataSegment.insertDataBytes() over run!");
    }

    for (int i = 0; i < len; i++) {
      buf[BYTE_OFFSET_TO_DATA + numPayloadBytes] = sendBuf[off + i];
      numPayloadBytes++;
    }
    return buf.length - BYTE_OFFSET_TO_DATA - numPayloadBytes;
  }

  /**
   * Gets the source port from the packet.
   */
  public int getSourcePort() {
    return ((buf[4] & 0xff) << 8) | (buf[5] & 0xff);
  }

  /**
   * Sets the source port in the packet.
   */
  public void setSourcePort(int port) {
    // Ports are unsigned 16-bit, 0-65535; higher bits of the argument are dropped.
    buf[4] = (byte) ((port >> 8) & 0xff);
    buf[5] = (byte) (port & 0xff);
  }

  /**
   * Gets the destination port from the packet.
   */
  public int getDestinationPort() {
    return ((buf[6] & 0xff) << 8) | (buf[7] & 0xff);
  }

  /**
   * Sets the destination port in the packet.
   */
  public void setDestinationPort(int port) {
    buf[6] = (byte) ((port >> 8) & 0xff);
    buf[7] = (byte) (port & 0xff);
  }

  /**
   * Gets the sequence number from the packet.
   */
  public int getSequenceNumber() {
    return ((buf[8] & 0xff) << 8) | (buf[9] & 0xff);
  }

  /**
   * Sets the sequence number in the packet.
   */
  public void setSequenceNumber(int number) {
    // 16-bit field; e.g. 65536 is stored as 0 and 65537 as 1.
    buf[8] = (byte) ((number >> 8) & 0xff);
    buf[9] = (byte) (number & 0xff);
  }

  /**
   * Gets the acknowledge number from the packet.
   */
  public int getAcknowledgeNumber() {
    return ((buf[10] & 0xff) << 8) | (buf[11] & 0xff);
  }

  /**
   * Sets the acknowledge number in the packet.
   */
  public void setAcknowledgeNumber(int number) {
    buf[10] = (byte) ((number >> 8) & 0xff);
    buf[11] = (byte) (number & 0xff);
  }

  /**
   * Gets the check sum from the packet.
   */
  public int getCheckSum() {
    return ((buf[12] & 0xff) << 8) | (buf[13] & 0xff);
  }

  /**
   * Sets the check sum in the packet.
   */
  public void setCheckSum(int checkSum) {
    buf[12] = (byte) ((checkSum >> 8) & 0xff);
    buf[13] = (byte) (checkSum & 0xff);
  }

  /**
   * Gets the receiver window from the packet.
   */
  public int getWindow() {
    // 15-bit field; the top bit of byte 14 is masked off, so the maximum is 32767.
    return ((buf[14] & 0x7f) << 8) | (buf[15] & 0xff);
  }

  /**
   * Sets the receiver window in the packet.
   */
  public void setWindow(int window) {
    // Always clears the top bit of byte 14.
    buf[14] = (byte) ((window >> 8) & 0x7f);
    buf[15] = (byte) (window & 0xff);
  }

  /**
   * Gets the time in long format that the packet was transmitted.
   */
  public long getXmtTime() {
    return xmtTime;
  }

  /**
   * Sets the time in long format that the packet was transmitted.
   */
  public void setXmtTime(long time) {
    this.xmtTime = time;
  }

  /**
   * Gets the time in long format that the packet was acknowledged.
   */
  public long getAckTime() {
    return ackTime;
  }

  /**
   * Sets the time in long format that the packet was acknowledged.
   */
  public void setAckTime(long time) {
    this.ackTime = time;
  }

  /**
   * Gets the roundtrip time of the packet transmission.
   */
  public long getRoundTripTime() {
    // Meaningful only after both times are set; if the ack time is not set yet, the result can be
    // negative.
    return ackTime - xmtTime;
  }

  /**
   * Packet may be re-transmitted multiple times. This routine updates the
   * re-transmit counter value when a packet is re-transmitted.
   */
  public void incrementXmtCount() {
    xmtCount++;
  }

  /**
   * Packet may be re-transmitted multiple times. This routine clears the
   * re-transmit counter value.
   */
  public void resetXmtCount() {
    xmtCount = 0;
  }

  /**
   * Gets the current value of the re-transmit counter of the packet.
   */
  public int getXmtCount() {
    return xmtCount;
  }

  /**
   * Calculates the XOR check sum of 16 bit words over the header and payload.
   * The header is not modified.
   */
  public int calculateCheckSum() {
    // The checksum field itself is included, so a segment whose field holds the XOR of all other
    // words recomputes to 0.
    int myCheckSum = 0;
    int numBytes = BYTE_OFFSET_TO_DATA + numPayloadBytes;
    int twoBytes;
    for (int i = 0; i < numBytes; i += 2) {
      if ((i + 1) >= numBytes) {
        // An odd final byte is paired with a zero low byte; e.g. 0xAB alone contributes 0xAB00.
        // The 0xff00 mask drops the sign extension of a negative byte.
        twoBytes = (buf[i] << 8) & 0xff00;
      } else {
        twoBytes = ((buf[i] << 8) & 0xff00) | (buf[i + 1] & 0xff);
      }
      myCheckSum ^= twoBytes;
    }
    return myCheckSum & 0xffff;
  }

  /**
   * Prints out a text summary of the packet to the specified stream. This
   * includes a summary of the header and a list of the packet contents.
   *
   * @param label
   *            a text value to use as a tab to find this individual packet in a
   *            list of transmitted packets
   * @param out
   *            the stream to print to.
   */
  public void printSegment(String label, PrintStream out) {
    printSegment(label, out, true);
  }

  /**
   * Prints out a text summary of the packet to the specified stream. This
   * includes a summary of the header and unless includeData is set to false, a
   * list of the packet contents.
   *
   * @param label
   *            a text value to use as a tab to find this individual packet in a
   *            list of transmitted packets
   * @param out
   *            the stream to print to.
   * @param includeData
   *            use false to only print out the packet header
   */
  public void printSegment(String label, PrintStream out, boolean includeData) {

    out.println();
    // t= is the time of printing, not xmtTime.
    out.print(label + " t=" + System.currentTimeMillis() + " Proto=" + getProtocol() + " ACK=" + (isACK() ? "1" : "0") + " FIN="
        + (isFIN() ? "1" : "0") + " PSH=" + (isPSH() ? "1" : "0") + " RST=" + (isRST() ? "1" : "0") + " SYN="
        + (isSYN() ? "1" : "0"));

    out.print("; LEN=" + getTotalLength() + " SRC=" + getSourcePort() + " DST=" + getDestinationPort() + " CHKSUM="
        + getCheckSum());
    out.print("; SEQ=" + getSequenceNumber() + " ACK=" + getAcknowledgeNumber() + " WIN=" + getWindow());

    if (includeData) {

      // Display hex data in rows of 16 bytes per line
      for (int i = 0; i < getTotalLength() && i < buf.length; i++) {
        if (i % 16 == 0) {
          out.println("");
          out.print(" [");
          // Adding 10000 and cutting off the first digit zero-pads the offset to four digits, e.g.
          // 32 prints as 0032; this is enough for the 4095-byte maximum.
          out.print(Integer.toString(i + 10000).substring(1));
          out.print("]: ");
        }

        // Adding 256 and cutting off the first digit forces two hex digits, e.g. 0x0a gives "10a",
        // which prints as "0a".
        out.print(Integer.toHexString((buf[i] & 0xff) + 256).substring(1));
        if (i % 4 == 3) {
          out.print(" ");
        }

        // Display ascii characters for last 16 bytes on line
        if (i % 16 == 15) {
          // Decoded with the platform default charset, so control bytes are printed as they are.
          out.print("   " + new String(buf, i - 15, 16));
        }
      }

      // Display leftovers - if any
      int totalLength = Math.min(getTotalLength(), buf.length);
      if (totalLength % 16 != 0) {
        // The last partial row starts at totalLength minus the remainder; e.g. a total length of
        // 20 prints bytes 16-19.
        out.print("       " + new String(buf, totalLength - (totalLength % 16), (totalLength % 16)));
      }
    }

    out.println("");
  }
}
