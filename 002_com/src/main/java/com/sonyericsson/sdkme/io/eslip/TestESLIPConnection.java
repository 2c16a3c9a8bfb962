/*
 * Tests two EslipConnection endpoints opened on COM1 and COM2, which are expected to be wired to
 * each other. runTest first sends four fixed 128-byte frames from conn1 and checks that each one
 * arrives intact as a single read on conn2. It then starts a loopback thread that echoes every
 * frame conn2 receives, and a producer thread that writes tagged random frames on conn1 while
 * queueing copies. The main loop reads each echo on conn1, takes the oldest queued frame and
 * compares the two, printing progress and throughput. This continues until a mismatch or
 * exception, after which both threads are stopped and both connections closed.
 */
package com.sonyericsson.sdkme.io.eslip;

import com.sonyericsson.sdkme.common.SerialParameters;

import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

/**
 * Program test an EslipConnection class using a virtual RS232 port pair (ie com1 and com2).
 */
public class TestESLIPConnection
{
    public static void main(String[] args)
    {
        TestESLIPConnection test;

        // Run the test
        test = new TestESLIPConnection();
        test.runTest();
    }


    public final void runTest()
    {
        SerialParameters connectParams;
        EslipConnection conn1 = null;
        EslipConnection conn2 = null;
        Thread producer = null;
        Thread loopback = null;

        connectParams = new SerialParameters();

        // The second connection is built from this same object with only the port name changed, so
        // both ends use 57600 baud, 8 data bits, no parity, 1 stop bit and no flow control.
        connectParams.setPortName("COM1");
        connectParams.setBaudRate("57600");
        connectParams.setFlowControlIn("None");
        connectParams.setFlowControlOut("None");
        connectParams.setParity("None");
        connectParams.setDatabits("8");
        connectParams.setStopbits("1");

        byte[] buffer1 = new byte[128];
        byte[] buffer2 = new byte[128];
        byte[] buffer3 = new byte[128];
        byte[] buffer4 = new byte[128];
        byte[] readBuffer = new byte[128];

        byte[] pattern1 = { (byte)0xC0, (byte)-37 };
        // buffer3 alternates the two values of pattern1, while buffer4 cycles through these six;
        // 128 = 21*6+2, so buffer4 ends with one partial pattern of 0xC0 and -37.
        byte[] pattern2 = { (byte)0xC0, (byte)-37, (byte)-36, (byte)-35, (byte)33, (byte)-34 };
        int readLen;

        System.out.println ("Initializing buffers for fixed test.");
        // Initialize our buffers
        // The first two hold the sequences 0x00 to 0x7F and 0x80 to 0xFF, the
        // last two repeat the two patterns.
        for (int i=0; i<buffer1.length; i++)
            buffer1[i] = (byte)i;

        // The cast wraps i+128 into the negative byte range, so index 0 holds -128 (0x80) and
        // index 127 holds -1 (0xFF).
        for (int i=0; i<buffer2.length; i++)
            buffer2[i] = (byte)(i+128);

        for (int i=0; i<buffer3.length; i++)
            buffer3[i] = pattern1[i % pattern1.length];

        for (int i=0; i<buffer4.length; i++)
            buffer4[i] = pattern2[i % pattern2.length];
        
        try
        {
            conn1 = new EslipConnection (connectParams);

            connectParams.setPortName("COM2");
            conn2 = new EslipConnection (connectParams);

            conn1.open();
            conn2.open();

            // Both frames are written before any read, so conn2 must keep them as separate frames
            // in order; a read returning anything other than 128 bytes fails the length check in
            // compareBuffers.
            conn1.write(buffer1, buffer1.length);
            conn1.write(buffer2, buffer2.length);

            readLen = conn2.read(readBuffer);
            if (!compareBuffers (buffer1, buffer1.length, readBuffer, readLen))
            {
                System.out.println("Error sending buffer 1!");
                printBuffer (readBuffer, readLen);
            }

            readLen = conn2.read(readBuffer);
            if (!compareBuffers (buffer2, buffer2.length, readBuffer, readLen))
            {
                System.out.println("Error sending buffer 2!");
                printBuffer (readBuffer, readLen);
            }

            conn1.write(buffer3, buffer3.length);
            conn1.write(buffer4, buffer4.length);

            readLen = conn2.read(readBuffer);
            if (!compareBuffers (buffer3, buffer3.length, readBuffer, readLen))
            {
                System.out.println("Error sending buffer 3!");
                printBuffer (readBuffer, readLen);
            }

            readLen = conn2.read(readBuffer);
            if (!compareBuffers (buffer4, buffer4.length, readBuffer, readLen))
            {
                System.out.println("Error sending buffer 4!");
                printBuffer (readBuffer, readLen);
            }

            System.out.println("Fixed test complete.");

            // Run the random test
            int total = 0;
            long bytes = 0;
            int len;
            byte buffer[];
            long startTime;
            long endTime;
            long bps;

            startTime = System.currentTimeMillis();
            System.out.println("Running random test ...");

            // conn2 is assigned more than once, so it cannot be captured by the anonymous class;
            // this final copy is what the thread uses.
            final EslipConnection loopbackConn = conn2;
            loopback = new Thread ()
            {
                private EslipConnection conn = loopbackConn;
                private byte[] buffer = new byte[1024];
                private int total = 0;

                public final void run ()
                {
                    try
                    {
                        int len;
                        while (true)
                        {
                            len = conn.read(buffer);
                            if (len > 0)
                            {
                                // Each received frame is written back unchanged on the same
                                // connection, so every frame the producer sends should return to
                                // conn1 in the same order.
                                conn.write (buffer, len);
                                total++;
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        System.out.println("Caught exception in loopback: " + e);
                        e.printStackTrace();
                    }
                }
            };
            loopback.start();

            final Random randomSource = new Random ();
            final EslipConnection writeConn = conn1;
            // Declaring with var keeps the anonymous subclass type, which is what lets the main
            // loop call takeBuffer; the Thread-typed producer variable alone would hide that
            // method.
            final var producerThread = new Thread ()
            {
                private EslipConnection conn = writeConn;
                private Random random = randomSource;
                private Vector buffers = new Vector();
                private byte buffer[];
                int count = 0;
                int tag = 1;

                public final void run ()
                {
                    try
                    {
                        while (true)
                        {
                            // A fresh array is needed on each pass because the queued reference
                            // must stay unchanged until it is compared; reusing one array would
                            // overwrite frames still waiting in the queue.
                            buffer = new byte[128];
                            random.nextBytes (buffer);
                            buffer[0] = (byte)tag;
                            // The frame is queued before it is written, so it is already in the
                            // queue when its echo can come back.
                            buffers.add(buffer);
                            conn.write (buffer, buffer.length);

                            count++;

                            // The producer pauses 10 ms after every hundredth frame, for example
                            // after frames 100 and 200.
                            if ((count % 100) == 0)
                            {
                                try {Thread.sleep(10);} catch (Exception e){}
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        System.out.println("Caught exception in producer-"+tag+": " + e);
                        e.printStackTrace();
                    }
                }

                public final byte[] takeBuffer()
                {
                    // This removes the oldest entry, so the check relies on echoes returning in
                    // the order the frames were sent; Vector's synchronized methods let the
                    // producer add while the main thread removes.
                    return (byte[])buffers.remove(0);
                }
            };
            producer = producerThread;
            producer.start();

            while (true)
            {
                len = conn1.read(readBuffer);

                buffer = producerThread.takeBuffer();
                if (compareBuffers (buffer, buffer.length, readBuffer, len))
                {
                    total++;
                    bytes += (long) len;

                    // A dot is printed every 50 matched frames, and a status line every 2000.
                    if ((total % 50) == 0)
                        System.out.print(".");

                    if ((total % 2000) == 0)
                    {
                        endTime = System.currentTimeMillis();
                        Date end = new Date (endTime);
                        // Elapsed milliseconds are cut to whole seconds before dividing, e.g.
                        // 256000 bytes over 4500 ms gives 4 s and a rate of 64000 bytes/sec.
                        bps = bytes / ((endTime - startTime) / 1000L);
                        System.out.println("\n" + end + "   count=" + total + " bytes=" + bytes + " rate=" + bps + " bytes/sec");
                    }
                }
                else
                {
                    System.out.println ("Receive Error! - Stopping");
                    System.out.println ("*** The following buffer was sent ***");
                    printBuffer (buffer, buffer.length);

                    System.out.println ("*** And this buffer was received ***");
                    printBuffer (readBuffer, len);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println ("Caught Exception: " + e);
            e.printStackTrace();
        }

        // This cleanup runs after the mismatch break or any caught exception; both threads are
        // stopped before the connections they use are closed.
        if (producer != null)
        {
            producer.stop();
        }

        if (loopback != null)
        {
            loopback.stop();
        }

        if (conn1 != null)
        {
            conn1.close();
        }
        if (conn2 != null)
        {
            conn2.close();
        }

        System.out.println("Test Exiting. Done!");
    }


    // Private methods
    private static final void printBuffer (byte[] buffer, int count)
    {
        System.out.println ("Buffer with " + count + " bytes of data:");
        for (int i=0; i < count; i++)
        {
            // Masking with 0xFF maps the signed byte to 0..255, so -1 prints as 0xff instead of a
            // sign-extended value.
            System.out.print(" 0x" + Integer.toHexString(buffer[i] & 0xFF));
            // A line break follows every sixteenth byte (i = 15, 31, ...), giving rows of 16
            // values.
            if (i % 16 == 15)
                System.out.println ("");
        }
        System.out.println ("");
    }


    private static final boolean compareBuffers (byte[] buffer1, int len1, byte[] buffer2, int len2)
    {
        // Lengths are checked first so the loop never indexes past the shorter data; the method
        // stops at the first differing byte and logs its index.
        if (len1 != len2)
        {
            System.out.println ("ERROR - length mismatch! " + len1 + " != " + len2);
            return false;
        }

        for (int i=0; i < len1; i++)
        {
            if (buffer1[i] != buffer2[i])
            {
                System.out.println ("ERROR - data mismatch at index " + i);
                return false;
            }
        }

        return true;
    }
}
