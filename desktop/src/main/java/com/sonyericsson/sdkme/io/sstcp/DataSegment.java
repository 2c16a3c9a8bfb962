package com.sonyericsson.sdkme.io.sstcp;

import java.io.PrintStream;

/**
 * A data segment: a fixed 16 byte header followed by the payload.
 * 
 * <p>
 * The 16 bytes header contains the following fields <br>
 * <br> byte0: Protocol (upper nibble) and header length (lower nibble) <br>
 * byte1: Flags (ACK / PSH / RST / SYN / FIN) <br> byte2-3: length of segment
 * including the header (12 bits) <br> byte4: Source Port MSB <br> byte5:
 * Source Port LSB <br> byte6: Destination Port MSB <br> byte7: Destination
 * Port LSB <br> byte8: Sequence number MSB <br> byte9: Sequence number LSB
 * <br> byte10: Acknumber number MSB <br> byte11: Acknumber number LSB <br>
 * byte12: CkSum MSB <br> byte13: CkSum LSB <br> byte14: Window MSB (7 bits)
 * <br> byte15: Window LSB <br>
 * 
 */
public final class DataSegment {

    private long endTime;

    private long startTime; // start+endtime when we've sent this, used to

    // compute RTT

    private int retryCount; // number of retries

    private byte[] buffer; // the data buffer

    private int dataLength; // the length of the payload

    /**
     * The next byte read is at 16 + dataLength - unreadCount. Setting unreadCount to dataLength
     * starts reading at the first payload byte.
     */
    private int unreadCount; // the number of unread bytes in the payload

    /**
     * Allocate a new segment.
     * 
     * @param length
     *            The maximum length of the segment (at least 16).
     * @param headerLength
     *            The value stored in the lower nibble of the first byte.
     */
    public DataSegment(
            final int length,
            final int headerLength) {

        // Byte 0 gets 1 in the upper nibble and the low nibble of headerLength. A headerLength of 1
        // gives 0x11.
        retryCount = 0;
        dataLength = 0;
        unreadCount = 0;

        // A length below 16 still allocates the full header, leaving no payload room.
        if (length < 16) {
            buffer = new byte[16];
        } else {
            buffer = new byte[length];
        }

        // First byte: 1 in the upper nibble, the given value in the lower
        // nibble
        buffer[0] = (byte) (0x10 | (headerLength & 0x0F));

        // leave the rest to the caller
    }

    /**
     * Clears all flags, and length, and makes ready for re-transmission.
     */
    public void reset() {
        // Only the flags and length bytes and the counters shown are cleared. Ports, numbers,
        // window, checksum and unreadCount stay as they were, and dataLength 0 makes the next
        // append start at offset 16.
        retryCount = 0;
        dataLength = 0;
        buffer[1] = 0;
        buffer[2] = 0;
        buffer[3] = 0;
    }

    /**
     * Clear all flags.
     */
    public void clearFlags() {
        buffer[1] = 0;
    }

    /**
     * Get the protocol to which this segment belongs.
     * 
     * @return The present protocol version (0-15).
     */
    public int getProtocol() {
        // The mask undoes sign extension: byte 0x91 shifts to -7, and & 0x0F gives 9.
        return (buffer[0] >> 4) & 0x0F;
    }

    /**
     * Extract the header length field of the protocol.
     * 
     * @return The lower nibble of the first byte (0-15).
     */
    public int getHeaderLength() {
        return (buffer[0] & 0x0F);
    }

    /**
     * This is an ACK segment.
     */
    public boolean isAck() {
        if ((buffer[1] & 0x10) != 0) {
            return true;
        }
        return false;
    }

    /**
     * This is an ACK segment.
     */
    public void setAck(
            final boolean state) {
        if (state) {
            buffer[1] |= 0x10;
        } else {
            // 0xEF clears only the ACK bit, 0x10. The other flag bits are PSH 0x08, RST 0x04, SYN
            // 0x02 and FIN 0x01.
            buffer[1] &= 0xEF;
        }
    }

    /**
     * This is a PUSH segment.
     */
    public boolean isPsh() {
        if ((buffer[1] & 0x08) != 0) {
            return true;
        }
        return false;
    }

    /**
     * This is a PUSH segment.
     */
    public void setPsh(
            final boolean state) {
        if (state) {
            buffer[1] |= 0x08;
        } else {
            buffer[1] &= 0xF7;
        }
    }

    /**
     * This is a RESET segment.
     */
    public boolean isRst() {
        if ((buffer[1] & 0x04) != 0) {
            return true;
        }
        return false;
    }

    /**
     * This is a RESET segment.
     */
    public void setRst(
            final boolean state) {
        if (state) {
            buffer[1] |= 0x04;
        } else {
            buffer[1] &= 0xFB;
        }
    }

    /**
     * This is a SYN segment.
     */
    public boolean isSyn() {
        if ((buffer[1] & 0x02) != 0) {
            return true;
        }
        return false;
    }

    /**
     * This is a SYN segment.
     */
    public void setSyn(
            final boolean state) {
        if (state) {
            buffer[1] |= 0x02;
        } else {
            buffer[1] &= 0xFD;
        }
    }

    /**
     * This is a FIN segment.
     */
    public boolean isFin() {
        if ((buffer[1] & 0x01) != 0) {
            return true;
        }
        return false;
    }

    /**
     * This is a FIN segment.
     */
    public void setFin(
            final boolean state) {
        if (state) {
            buffer[1] |= 0x01;
        } else {
            buffer[1] &= 0xFE;
        }
    }

    /**
     * Get direct access to the internal data buffer, header included.
     * 
     */
    public byte[] getBuffer() {
        // The field itself is returned, not a copy. The receiver reads straight into it, and ping
        // sends it unchanged.
        return buffer;
    }

    /**
     * Get the total segment length.
     * 
     * @return The length of the segment, including header.
     */
    public int getTotalLength() {
        // A 12 bit value, at most 4095. For example, bytes 0x01 and 0x2C give 300.
        return ((buffer[2] & 0x0F) << 8) | (buffer[3] & 0x00FF);
    }

    /**
     * Update the total segment length based on the payload length.
     */
    public void updateLength() {
        // A payload of 284 gives 300, stored as 0x01 and 0x2C. Totals above 4095 lose their high
        // bits.
        int length = (16 + dataLength);
        buffer[2] = (byte) ((length >> 8) & 0x0F);
        buffer[3] = (byte) length;
    }

    /**
     * Get the length of the payload.
     * 
     * @return The number of bytes in the payload field.
     */
    public int getDataLength() {
        return dataLength;
    }

    /**
     * Get the number of free bytes in the segment.
     * 
     * @return The number of bytes that can still be added to the payload
     *         field.
     */
    public int getFreeSpace() {
        return buffer.length - 16 - dataLength;
    }

    /**
     * Set the length of the payload based on the total length.
     */
    public void syncDataLength() {
        // This is the inverse of updateLength. A received total below 16 gives a negative
        // dataLength, which the read methods treat as empty.
        dataLength = getTotalLength() - 16;
    }

    /**
     * Set the number of unread bytes.
     * 
     * @param count
     *            The number of unread bytes.
     */
    public void setUnreadCount(
            final int count) {
        unreadCount = count;
    }

    /**
     * Get the number of unread bytes.
     * 
     * @return The number of unread bytes.
     */
    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Read a byte from the payload.
     * 
     * @return The read byte, or -1 if nothing is left to read.
     */
    public int readByte() {
        // Nothing is readable until setUnreadCount has been called for the payload.
        if (unreadCount <= 0 || dataLength <= 0) {
            return -1;
        }
        int result = (int) buffer[16 + dataLength - unreadCount] & 0xFF;
        unreadCount--;
        return result;
    }

    /**
     * Read a number of bytes from the payload.
     * 
     * @param dest
     *            The array to store the read data in.
     * @param offset
     *            The index into the dest array to start storing data.
     * @param len
     *            The number of bytes to read.
     * @return The number of bytes still unread, or -1 if fewer than
     *         <code>len</code> bytes are available.
     */
    public int readBytes(
            final byte dest[],
            final int offset,
            final int len) {

        // All or nothing: asking for more than is unread copies nothing and returns -1. dest must
        // have room for len bytes from offset.
        if (unreadCount < len || dataLength <= 0) {
            return -1;
        }
        int src = 16 + dataLength - unreadCount;
        int dst = offset;
        for (int i = 0; i < len; i++) {
            dest[dst++] = buffer[src++];
        }
        unreadCount -= len;
        return unreadCount;
    }

    /**
     * Append a byte to the payload.
     * 
     * @param aByte
     *            The byte to append to the payload.
     * @return The number of free bytes left in the payload.
     */
    public int appendByte(
            final int aByte) throws Error {

        // The overrun is thrown as an Error, so handlers that catch only IOException or Exception
        // do not catch it.
        if (dataLength + 1 > buffer.length - 16) {
            throw new Error("SSTCPDataSegment.insertDataByte() over run!");
        }

        buffer[16 + dataLength] = (byte) aByte;
        dataLength++;

        return buffer.length - 16 - dataLength;
    }

    /**
     * Append a number of bytes to the payload.
     * 
     * @param buffer
     *            The buffer with the data to append.
     * @param offset
     *            The offset into the source array of the first byte to
     *            append.
     * @param length
     *            The number of bytes to append.
     * @return The number of free bytes left in the payload.
     */
    public int appendBytes(
            final byte[] buffer,
            final int offset,
            final int length)
            throws Error {

        // The parameter hides the field, so this.buffer is the segment. The check runs before
        // copying, so an overrun leaves the payload unchanged.
        if (dataLength + length > this.buffer.length - 16) {
            throw new Error("SSTCPDataSegment.insertDataBytes() over run!");
        }

        for (int i = 0; i < length; i++) {
            this.buffer[16 + dataLength] = buffer[offset + i];
            dataLength++;
        }

        return this.buffer.length - 16 - dataLength;
    }

    // ------------------ Access the 16 byte header below this line

    /**
     * Get the source port number of the segment.
     * 
     * @return The source port number.
     */
    public int getSrcPort() {
        // & 0xFF keeps bytes 0x80 and above positive, so 16 bit fields read back as 0 to 65535.
        int port = (buffer[4] & 0xFF) << 8;
        port |= (buffer[5] & 0xFF);
        return port;
    }

    /**
     * Set the source port number of the segment.
     * 
     * @param port
     *            The source port number.
     */
    public void setSrcPort(
            final int port) {
        // Only the low 16 bits are stored. For example, 1025 is written as 0x04, 0x01.
        buffer[4] = (byte) (port >> 8);
        buffer[5] = (byte) (port);
    }

    /**
     * Get the destination port number of the segment.
     * 
     * @return The destination port number.
     */
    public int getDstPort() {
        int port = (buffer[6] & 0xFF) << 8;
        port |= (buffer[7] & 0xFF);
        return port;
    }

    /**
     * Set the destination port number of the segment.
     * 
     * @param port
     *            The destination port number.
     */
    public void setDstPort(
            final int port) {
        buffer[6] = (byte) (port >> 8);
        buffer[7] = (byte) (port);
    }

    /**
     * Get the 16 bit sequence number.
     * 
     * @return The sequence number.
     */
    public int getSeqNumber() {
        int seq = (buffer[8] & 0xFF) << 8;
        seq |= (buffer[9] & 0xFF);
        return seq;
    }

    /**
     * Set the 16 bit sequence number.
     * 
     * @param seq
     *            The sequence number.
     */
    public void setSeqNumber(
            final int seq) {
        buffer[8] = (byte) (seq >> 8);
        buffer[9] = (byte) (seq);
    }

    /**
     * Get the 16 bit acknowledgment sequence number.
     * 
     * @return The acknowledgment sequence number.
     */
    public int getAckNumber() {
        int ackSeq = (buffer[10] & 0xFF) << 8;
        ackSeq |= (buffer[11] & 0xFF);
        return ackSeq;
    }

    /**
     * Set the 16 bit acknowledgment sequence number.
     * 
     * @param ackSeq
     *            The acknowledgment sequence number.
     */
    public void setAckNumber(
            final int ackSeq) {
        buffer[10] = (byte) (ackSeq >> 8);
        buffer[11] = (byte) (ackSeq);
    }

    /**
     * Get the checksum of the segment.
     * 
     * @return The checksum value.
     */
    public int getChecksum() {
        int cksum = (buffer[12] & 0xFF) << 8;
        cksum |= (buffer[13] & 0xFF);
        return cksum;
    }

    /**
     * Set the checksum of the segment.
     * 
     * @param cksum
     *            The checksum value.
     */
    public void setChecksum(
            final int cksum) {
        buffer[12] = (byte) (cksum >> 8);
        buffer[13] = (byte) (cksum);
    }

    /**
     * Get the current window size of the segment. Note that the maximum window
     * size is 0x7FFF because only 15 bits are used in the transmitted message.
     * 
     * @return The window size.
     */
    public int getWindow() {
        int window = (buffer[14] & 0x7F) << 8;
        window |= (buffer[15] & 0xFF);
        return window;
    }

    /**
     * Set the current window size of the segment. Note that the maximum window
     * size is 0x7FFF because only 15 bits are used in the transmitted message.
     * 
     * @param window
     *            The present window size.
     */
    public void setWindow(
            final int window) {
        buffer[14] = (byte) ((window >> 8) & 0x7F);
        buffer[15] = (byte) window;
    }

    /**
     * Get the time the segment was sent.
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Set the time the segment was sent.
     */
    public void setStartTime(
            final long startTime) {
        this.startTime = startTime;
    }

    /**
     * Set the end time to compute RTT.
     */
    public void setEndTime(
            final long endTime) {
        this.endTime = endTime;
    }

    /**
     * Gets the measured RTT time for computing the re-transmission parameter.
     * 
     * @return The number of milliseconds the last acknowledgement took.
     */
    public long getDuration() {
        // Meaningful only once both times are set for the same transmission.
        return endTime - startTime;
    }

    /**
     * Keep track of the number of retries for this frame.
     */
    public void incrementRetry() {
        retryCount++;
    }

    /**
     * Reset the retry count.
     */
    public void resetRetry() {
        retryCount = 0;
    }

    /**
     * Returns the number of previous retries for this frame.
     * 
     * @return The number of previous re-tries for this frame.
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Compute the checksum of the segment: XOR of all 16 bit words of header
     * and payload.
     * 
     * @return The calculated checksum value.
     */
    public int computeChecksum() {

        // Callers zero the checksum field first, as the receiver and the ping template do.
        // Otherwise the stored value is folded into the result.
        int cksum = 0;
        int cLen = 16 + dataLength;

        for (int i = 0; i < cLen; i = i + 2) {
            // An odd total pads the last byte with a zero low byte, so for 17 bytes the final word
            // is buffer[16] << 8.
            int word = (i + 1 >= cLen)
                    ? ((buffer[i] << 8) & 0xFF00)
                    : ((((buffer[i] << 8) & 0xFF00) | (buffer[i + 1] & 0xFF)));
            cksum = cksum ^ word;
        }

        return (cksum & 0x0000FFFF);
    }

    /**
     * Debug method to print the contents of the internal buffer.
     * 
     * @param id
     *            An identifier tag to add to the printout.
     * @param out
     *            The stream to print to (i.e. System.out).
     * @param printData
     *            If true, output the payload of the segment.
     */
    public void dump(String id, PrintStream out, boolean printData) {
        // print the header
        out.println();
        out.print(id
                + " t=" + System.currentTimeMillis()
                + " Proto=" + getProtocol()
                + " ACK=" + ((isAck()) ? "1" : "0")
                + " FIN=" + ((isFin()) ? "1" : "0")
                + " PSH=" + ((isPsh()) ? "1" : "0")
                + " RST=" + ((isRst()) ? "1" : "0")
                + " SYN=" + ((isSyn()) ? "1" : "0"));

        out.print("; LEN=" + getTotalLength()
                + " SRC=" + getSrcPort()
                + " DST=" + getDstPort()
                + " CHKSUM=" + getChecksum());

        out.print("; SEQ=" + getSeqNumber()
                + " ACK=" + getAckNumber()
                + " WIN=" + getWindow());

        // print the contents
        if (printData) {
            for (int i = 0; i < this.getTotalLength(); i++) {
                if ((i % 16) == 0) {
                    out.println("");
                    out.print(" [");
                    // Adding 10000 and dropping the first digit prints four digits, so 32 becomes
                    // 0032.
                    out.print(Integer.toString(10000 + i).substring(1));
                    out.print("]: ");
                }
                // Adding 256 and dropping the first character gives two hex digits: 10 becomes
                // 10a, then 0a.
                out.print(Integer.toHexString(256 + (buffer[i] & 0xFF)).substring(1));
                if ((i % 4) == 3) {
                    out.print(" ");
                }
                if ((i % 16) == 15) {
                    out.print("   " + (new String(buffer, i - 15, 16)));
                }
            }

            int len = this.getTotalLength();
            // A final row shorter than 16 bytes gets its text column here.
            if ((len % 16) != 0) {
                out.print("       " + (new String(buffer, len - (len % 16), (len
                        % 16))));
            }
        }
        out.println("");
    }
}
