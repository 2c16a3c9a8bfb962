/*
 * Manual round-trip test of ESLIPConnection between COM1 and COM2, where data sent on one port is
 * read on the other, so the two ports must be linked. A fixed phase sends four 128-byte buffers,
 * two of them made of reserved codes, and checks each against what arrives. A random phase then
 * runs three threads: a producer records and sends random buffers on COM1, a loopback thread
 * echoes every COM2 segment back, and the main loop reads COM1 and compares each echo with the
 * oldest recorded buffer. It runs until a mismatch or an exception, then stops both threads and
 * closes both ports.
 */
package com.sonyericsson.sdkme.io.eslip;

import com.sonyericsson.sdkme.common.SerialParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class TestESLIPConnection {

  public static void main(String[] args) {
    TestESLIPConnection test = new TestESLIPConnection();
    test.runTest();
  }

  public void runTest() {

    ESLIPConnection com1 = null;
    ESLIPConnection com2 = null;
    LoopbackThread loopback = null;
    ProducerThread producer = null;

    SerialParameters parameters = new SerialParameters();
    parameters.setInterfaceName("COM1");
    parameters.setBaudRate("57600");
    parameters.setFlowControlIn("None");
    parameters.setFlowControlOut("None");
    parameters.setParity("None");
    parameters.setDatabits("8");
    parameters.setStopbits("1");

    byte[] buf1 = new byte[128];
    byte[] buf2 = new byte[128];
    byte[] buf3 = new byte[128];
    byte[] buf4 = new byte[128];
    byte[] rcvBuf = new byte[128];

    // Reserved byte codes
    byte[] reservedCodes1 = { (byte) 0xc0, (byte) 0xdb };
    byte[] reservedCodes2 = { (byte) 0xc0, (byte) 0xdb, (byte) 0xdc, (byte) 0xdd, 0x21, (byte) 0xde };

    System.out.println("Initializing buffers for fixed test.");

    // buf1 holds 0..127 and buf2 holds 128..255 (stored as bytes -128..-1), so together they carry
    // every byte value once.
    for (int i = 0; i < buf1.length; i++) {
      buf1[i] = (byte) i;
    }
    for (int i = 0; i < buf2.length; i++) {
      buf2[i] = (byte) (i + 128);
    }
    for (int i = 0; i < buf3.length; i++) {
      // Cycling through the code arrays by index modulo length; buf3 alternates two values, and in
      // buf4 index 7 takes reservedCodes2[1].
      buf3[i] = reservedCodes1[i % reservedCodes1.length];
    }
    for (int i = 0; i < buf4.length; i++) {
      buf4[i] = reservedCodes2[i % reservedCodes2.length];
    }

    try {
      com1 = new ESLIPConnection(parameters);

      // The same parameters object is reused, with only the interface name switched before the
      // second connection is built.
      parameters.setInterfaceName("COM2");
      com2 = new ESLIPConnection(parameters);

      com1.openConnection();
      com2.openConnection();

      int len;

      // Test first set of known buffers
      com1.sendSegment(buf1, buf1.length);
      com1.sendSegment(buf2, buf2.length);

      // receiveSegment's return value is the received length, which compareBuf checks before
      // comparing content.
      len = com2.receiveSegment(rcvBuf);
      if (!compareBuf(buf1, buf1.length, rcvBuf, len)) {
        System.out.println("Error sending buffer 1!");
        printBuf(rcvBuf, len);
      }
      len = com2.receiveSegment(rcvBuf);
      if (!compareBuf(buf2, buf2.length, rcvBuf, len)) {
        System.out.println("Error sending buffer 2!");
        printBuf(rcvBuf, len);
      }

      // Test buffers with reserved byte codes

      com1.sendSegment(buf3, buf3.length);
      com1.sendSegment(buf4, buf4.length);

      len = com2.receiveSegment(rcvBuf);
      if (!compareBuf(buf3, buf3.length, rcvBuf, len)) {
        System.out.println("Error sending buffer 3!");
        printBuf(rcvBuf, len);
      }
      len = com2.receiveSegment(rcvBuf);
      if (!compareBuf(buf4, buf4.length, rcvBuf, len)) {
        System.out.println("Error sending buffer 4!");
        printBuf(rcvBuf, len);
      }
      System.out.println("Fixed test complete.");

      // Now run random test
      int count = 0;
      int errorCount = 0;
      long totalNumBytes = 0;
      long curTime;
      long startTime = System.currentTimeMillis();

      System.out.println("Running random test ...");
      // Echoing on COM2 makes every segment the producer sends on COM1 come back to COM1 for this
      // thread to read.
      loopback = new LoopbackThread(com2);
      loopback.start();

      Random r = new Random();
      producer = new ProducerThread(com1, 1, r);
      producer.start();

      // The loop has no count limit; it ends only at the first mismatch or when an exception
      // leaves the try block.
      while (true) {
        len = com1.receiveSegment(rcvBuf);
        // Matching relies on segments returning in send order, since each echo is compared with
        // the oldest buffer not yet checked.
        byte sendBuf[] = producer.getNextBuf();

        if (!compareBuf(sendBuf, sendBuf.length, rcvBuf, len)) {
          System.out.println("Receive Error! - Stopping");
          System.out.println("*** The following buffer was sent ***");
          printBuf(sendBuf, sendBuf.length);
          System.out.println("*** And this buffer was received ***");
          printBuf(rcvBuf, len);
          errorCount++;
          break;
        } else {
          count++;
          totalNumBytes += len;

          // A dot every 50 good segments, and a timestamped total every 2000; for example, count
          // 4000 prints both.
          if (count % 50 == 0) {
            System.out.print(".");
          }
          if (count % 2000 == 0) {
            curTime = System.currentTimeMillis();
            Date d = new Date(curTime);

            // Milliseconds elapsed; e.g. 2000 segments of 128 bytes is 256000 bytes, which over
            // 10000 ms gives 25600 bytes/sec.
            long byteRate = totalNumBytes * 1000 / (curTime - startTime);
            System.out
                .println("\n" + d + "   count=" + count + " bytes=" + totalNumBytes + " rate=" + byteRate + " bytes/sec");
          }
        }
      }

    } catch (Exception e) {
      System.out.println("Caught Exception: " + e);
      e.printStackTrace();
    }

    // After the loop ends, both helper threads are stopped before the ports are closed.
    if (producer != null) {
      producer.stop();
    }
    if (loopback != null) {
      loopback.stop();
    }

    com1.closeConnection();
    com2.closeConnection();
    System.out.println("Test Exiting. Done!");
  }

  /**
   * Prints bytes in hex without zero padding, 16 per line; for example, 0x05 prints as " 0x5".
   */
  private static void printBuf(byte[] buf, int len) {

    System.out.println("Buffer with " + len + " bytes of data:");
    for (int i = 0; i < len; i++) {
      System.out.print(" 0x" + Integer.toHexString(buf[i] & 0xff));
      if (i % 16 == 15) {
        System.out.println("");
      }
    }
    System.out.println("");
  }

  /**
   * Lengths are compared first, then bytes up to len1; only the first mismatch index is reported,
   * and bytes past the lengths are ignored.
   */
  private static boolean compareBuf(byte[] buf1, int len1, byte[] buf2, int len2) {
    if (len1 != len2) {
      System.out.println("ERROR - length mismatch! " + len1 + " != " + len2);
      return false;
    }

    for (int i = 0; i < len1; i++) {
      if (buf1[i] != buf2[i]) {
        System.out.println("ERROR - data mismatch at index " + i);
        return false;
      }
    }
    return true;
  }

  /**
   * Echo thread; its 1024-byte buffer is larger than the 128-byte segments the test sends.
   */
  class LoopbackThread extends Thread {
    private ESLIPConnection c;
    private byte[] buf = new byte[1024];
    private int segmentCount;

    public LoopbackThread(ESLIPConnection c) {
      this.c = c;
      this.segmentCount = 0;
    }

    @Override
    public void run() {
      try {
        while (true) {
          int len = this.c.receiveSegment(this.buf);
          // Zero-length receives are not echoed, so the main loop waits only for real segments.
          if (len > 0) {
            c.sendSegment(this.buf, len);
            segmentCount++;
          }
        }
      } catch (IOException e) {
        System.out.println("Caught exception in loopback: " + e);
        e.printStackTrace();
      }
    }

  }

  /**
   * Random segment source; buffers lists every segment sent and not yet checked, oldest first.
   */
  class ProducerThread extends Thread {
    private ESLIPConnection c;
    // The producer adds while runTest removes, so the list is shared between two threads.
    private List<byte[]> buffers = Collections.synchronizedList(new ArrayList<byte[]>());
    private int id;
    private Random r;

    public ProducerThread(ESLIPConnection c, int id, Random r) {
      this.c = c;
      this.id = id;
      this.r = r;
    }

    @Override
    public void run() {
      int i = 0;
      try {
        while (true) {
          // A fresh array each round is required because the list keeps references; reusing one
          // array would change buffers already recorded.
          byte buf[] = new byte[128];

          this.r.nextBytes(buf);
          buf[0] = (byte) this.id;
          // Recording before sending ensures the buffer is in the list by the time its echo can
          // reach getNextBuf.
          this.buffers.add(buf);

          this.c.sendSegment(buf, buf.length);
          i++;
          // Pauses 10 ms after every 100 segments, so 1000 segments give ten pauses, about 100 ms
          // in all.
          if (i % 100 == 0) {
            try {
              Thread.sleep(10);
            } catch (Exception e) {
            }
          }
        }
      } catch (IOException e) {
        System.out.println("Caught exception in producer-" + id + ": " + e);
        e.printStackTrace();
      }
    }

    /**
     * remove(0) throws IndexOutOfBoundsException if the list is empty.
     */
    public byte[] getNextBuf() {
      return this.buffers.remove(0);
    }
  }
}
