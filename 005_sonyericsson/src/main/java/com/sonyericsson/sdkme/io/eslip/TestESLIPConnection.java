/*
 * Exercises an ESLIP link between two serial ports, presumed to be wired to each other, first with
 * fixed data and then with an endless stream of random segments. The main routine opens s1 on COM1
 * and s2 on COM2 with the same settings. It sends four fixed 128-byte buffers from s1, reads each
 * back on s2 and compares it byte by byte. For the random test, a loopback thread echoes on s2
 * what arrives there, a producer thread sends random segments on s1, and main reads the echoes
 * from s1 and checks each against the producer's oldest unchecked buffer. The test runs until a
 * mismatch or an exception, then stops both threads and closes both ports.
 */
package com.sonyericsson.sdkme.io.eslip;

import com.sonyericsson.sdkme.common.SerialParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Unit test program for ESLIP Connection.
 */
public class TestESLIPConnection
{
    /**
     * Main routine.
     */
    public static void main(String args[])
    {
        // This instance is used only as the first argument of the two helper thread constructors.
        TestESLIPConnection test = new TestESLIPConnection();

        // Configure a serial port.
        SerialParameters params = new SerialParameters();
        // COM1 runs at 57600 baud with 8 data bits, no parity, 1 stop bit and no flow control, and
        // the same parameter object is reused for COM2.
        params.setInterfaceName("COM1");
        params.parseBaudRate("57600");
        params.parseFlowControlIn("None");
        params.parseFlowControlOut("None");
        params.parseParity("None");
        params.parseDataBits("8");
        params.parseStopBits("1");

        // Threads to exercise the link.
        ESLIPConnection s1 = null;
        ESLIPConnection s2 = null;
        LoopbackSegmentThread loopback = null;
        RandomProducerThread producer = null;
        // Every fixed buffer and the receive buffer use this size, and the random producer also
        // sends 128-byte segments.
        final int bufsize = 128;
        byte[] wbuf = new byte[bufsize];
        byte[] wbuf2 = new byte[bufsize];
        byte[] wbuf3 = new byte[bufsize];
        byte[] wbuf4 = new byte[bufsize];
        byte[] rbuf = new byte[bufsize];
        byte[] pat1 = { (byte) 0xc0, (byte) 0xdb };
        byte[] pat2 = { (byte) 0xc0, (byte) 0xdb, (byte) 0xdc, (byte) 0xdd, '!', (byte) 0xde };
        int i;

        // Initialize all test buffers.
        System.out.println("Initializing buffers for fixed test.");
        for (i = 0; i < wbuf.length; i++)
        {
            wbuf[i] = (byte) i; // values 0x0-0x7f
        }
        for (i = 0; i < wbuf2.length; i++)
        {
            wbuf2[i] = (byte) (i + 0x80); // values 0x80-0xff
        }
        for (i = 0; i < wbuf3.length; i++)
        {
            // Index i takes pat1[i % 2], so the 128 bytes alternate 0xc0, 0xdb.
            wbuf3[i] = pat1[i%pat1.length];
        }
        for (i = 0; i < wbuf4.length; i++)
        {
            // pat2 repeats with a period of 6, so index 7 gives pat2[1] = 0xdb and index 127 gives
            // pat2[1] as well.
            wbuf4[i] = pat2[i%pat2.length];
        }

        try
        {
            // open a connection
            s1 = new ESLIPConnection(params);
            // s2 gets the same settings as s1 except for the interface name, which is set only
            // after s1 has been built from COM1.
            params.setInterfaceName("COM2");
            s2 = new ESLIPConnection(params);

            s1.startSstcpMode("");
            s2.startSstcpMode("");

            // send some known data in various patterns. 
            s1.sendSegment(wbuf, wbuf.length);
            s1.sendSegment(wbuf2, wbuf2.length);
            // Both segments are sent before either is read, so s2 must deliver them in send order,
            // and the returned length becomes the length that is compared.
            i = s2.receiveSegment(rbuf);
            if (!buffersMatch(wbuf, wbuf.length, rbuf, i))
            {
                System.out.println("Error sending buffer 1!");
                printBuffer(rbuf, i);
            }

            i = s2.receiveSegment(rbuf);
            if (!buffersMatch(wbuf2, wbuf2.length, rbuf, i))
            {
                System.out.println("Error sending buffer 2!");
                printBuffer(rbuf, i);
            }
            
            s1.sendSegment(wbuf3, wbuf3.length);
            s1.sendSegment(wbuf4, wbuf4.length);
            i = s2.receiveSegment(rbuf);
            if (!buffersMatch(wbuf3, wbuf3.length, rbuf, i))
            {
                System.out.println("Error sending buffer 3!");
                printBuffer(rbuf, i);
            }

            i = s2.receiveSegment(rbuf);
            if (!buffersMatch(wbuf4, wbuf4.length, rbuf, i))
            {
                System.out.println("Error sending buffer 1!");
                printBuffer(rbuf, i);
            }
            
            System.out.println("Fixed test complete.");
            // count counts the verified echoes and bytecount the bytes in them, and both feed the
            // progress output below.
            int count = 0;
            long bytecount = 0;
            long start = System.currentTimeMillis();
            System.out.println("Running random test ...");
            // Set up a segment loopback thread and a segment producer thread
            loopback = new LoopbackSegmentThread(test, s2);
            loopback.start();
            Random r = new Random();
            // The producer writes id 1 into byte 0 of every segment and keeps each one in a queue
            // until main takes it.
            producer = new RandomProducerThread(test, s1, 1, r);
            producer.start();
            while (true)
            {
                // Echoes arrive in send order, so each segment read from s1 here pairs with the
                // oldest buffer still held by the producer.
                int n = s1.receiveSegment(rbuf);
                // The producer queues a buffer before sending it, so by the time its echo is read
                // the buffer is already there to take.
                byte[] buf = producer.getNextBuf();
                if (!buffersMatch(buf, buf.length, rbuf, n))
                {
                    System.out.println("Receive Error! - Stopping");
                    System.out.println("*** The following buffer was sent ***");
                    printBuffer(buf, buf.length);
                    System.out.println("*** And this buffer was received ***");
                    printBuffer(rbuf, n);
                    break;
                }
                count++;
                bytecount += n;

                // Print something now and again to convince user things are running 
                if (count % 50 == 0)
                {
                    System.out.print(".");
                }
                if (count % 2000 == 0)
                {
                    // The rate is whole bytes per whole second, for example 2000 segments of 128
                    // bytes is 256000 bytes, which over 20 seconds gives 12800.
                    long now = System.currentTimeMillis();
                    Date d = new Date(now);
                    long delta = (now - start) / 1000;
                    long rate = bytecount/delta;
                    System.out.println("\n" + d + "   count=" + count + " bytes=" + bytecount + " rate=" + rate + " bytes/sec");
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println("Caught Exception: " + ex);
            ex.printStackTrace();
        }

        // Be neat ... 
        if (producer != null)
        {
            // The code reaches this point after a data mismatch breaks the loop or after any
            // exception, and the null checks skip threads or connections that were never created.
            producer.stop();
        }
        if (loopback != null)
        {
            loopback.stop();
        }

        // Close both connections.
        if (s1 != null)
        {
            // Closing both ports releases them whether the fixed test, the random test or the
            // opening of a port failed.
            s1.closeCommPort();
        }
        if (s2 != null)
        {
            s2.closeCommPort();
        }
        System.out.println("Test Exiting. Done!");
    }

    /**
     * Print a buffer to stdout.
     */
    private static void printBuffer(byte[] buf, int n)
    {
        // printBuffer prints only the first n bytes, which lets a partly filled receive buffer be
        // shown at its real length.
        System.out.println("Buffer with " + n + " bytes of data:");
        for (int i = 0; i < n; i++)
        {
            // Masking with 0xff prints the byte as unsigned, so (byte) 0x80, which Java holds as
            // -128, prints as 0x80 and not as a negative number.
            System.out.print(" 0x" + Integer.toHexString(buf[i] & 0xff));
            // A line break after every index that leaves a remainder of 15 when divided by 16
            // gives rows of 16 bytes.
            if (i % 16 == 15)
            {
                System.out.println("");
            }
        }
        System.out.println("");
    }
    
    /**
     * Check if two buffers match.
     */
    private static boolean buffersMatch(byte[] b1, int n1, byte[] b2, int n2)
    {
        // The lengths are compared first so that the loop below never reads past the shorter
        // buffer, and only the first differing index is reported.
        if (n1 != n2)
        {
            System.out.println("ERROR - length mismatch! " + n1 + " != " + n2);
            return false;
        }
        for (int i = 0; i < n1; i++)
        {
            if (b1[i] != b2[i])
            {
                System.out.println("ERROR - data mismatch at index " + i);
                return false;                
            }                
        }
        return true;
    }
    
    /**
     * Helper class for testing loopback connections.
     */
    class LoopbackThread extends Thread
    {
        private ESLIPConnection conn;
        private byte buf[] = new byte[1024];
        private int segmentCount;
        
        public LoopbackThread(ESLIPConnection conn)
        {
            this.conn = conn;
            segmentCount = 0;
        }
        
        @Override
        public void run()
        {
            try
            {
                while (true)
                {
                    int numBytes = 0;
                    numBytes = conn.receiveSegment(buf);
                    if (numBytes > 0)
                    {
                        conn.sendSegment(buf, numBytes);
                        segmentCount++;
                    }
                }
            }
            catch (IOException ioex)
            {
                System.out.println("Caught exception in loopback: " +
                                   ioex);
                ioex.printStackTrace();
            }
        }
    }

    /**
     * Helper that sends with random data.
     */
    class ProducerThread extends Thread
    {
        private ESLIPConnection conn;
        private List buffers = new ArrayList();
        private int id;
        private Random r = null;

        public ProducerThread(ESLIPConnection conn, int id, Random r)
        {
            this.conn = conn;
            this.id = id;
            this.r = r;
        }

        @Override
        public void run()
        {
            int count = 0;
            try
            {
                while (true)
                {
                    byte[] buf = new byte[128];
                    r.nextBytes(buf);
                    buf[0] = (byte) id;
                    buffers.add(buf);
                    conn.sendSegment(buf, buf.length);
                    count++;
                    // Pause briefly every 100 segments.
                    if (count % 100 == 0)
                    {
                        try { Thread.sleep(10); }
                        catch (Exception ex) {}
                    }
                }
            }
            catch (IOException ioex)
            {
                System.out.println("Caught exception in producer-" +
                                   id + ": " + ioex);
                ioex.printStackTrace();
            }
        }

        public byte[] getNextBuf()
        {
            return (byte[]) buffers.remove(0);
        }
    }
}
