/*
 * Test that pushes a fixed byte pattern through an SSTCP connection on one serial port while
 * writing ESLIP trace messages onto the same port between data buffers, then reads data from the
 * connection and checks it byte for byte. A producer thread writes the buffers and trace messages
 * while the main thread reads and compares, and the two share the output and input streams of a
 * single SstcpConnection. The iteration count, buffer size and delay live in static fields that
 * parseArgs sets, and they must be set before an instance exists because the buffers are sized
 * when the instance is built.
 */
package com.sonyericsson.sdkme.io.sstcp;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialParameters;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Test_SLIP_InjectTraceMsg {

    private SerialParameters serialParams; 
    private SerialSocketController controller;
    private SstcpConnection sstcpLayer;
    private OutputStream outStream = null;
    private InputStream inStream = null;
    /**
     * Defaults, each of which parseArgs can replace from the command line.
     */
    static int iterations = 20;
    int errorCount = 0;
    int iteration = 0;
    static int bufferSize = 4096;
    /**
     * The three buffers take their length from bufferSize when the instance is created, so a later
     * change to bufferSize does not resize them.
     */
    byte[] sendBuffer = new byte[bufferSize];
    byte[] readBuffer = new byte[bufferSize];
    byte[] expectedBuffer = new byte[bufferSize];
    static int delayMs = 500;

    public static void main(String args[]) {
		
        // parseArgs must run before the constructor so that a buffer size given on the command
        // line reaches the buffer fields.
        parseArgs(args);
        
        Test_SLIP_InjectTraceMsg t = new Test_SLIP_InjectTraceMsg();
        t.runTest();
        return;
    }

    /**
     * Each argument is parsed on its own, and a missing or non-numeric one leaves its default in
     * place; for example, args {"5","abc"} give 5 iterations and keep the 4096-byte buffer.
     */
    public static final void parseArgs(String args[]) {
        if(args == null) return;
        try {
            if(args.length > 0) iterations = (new Integer(args[0])).intValue();
        } catch(Exception e) { }       
        try {
            if(args.length > 1) bufferSize = (new Integer(args[1])).intValue();
        } catch(Exception e) { }       
        try {
            if(args.length > 2) delayMs = (new Integer(args[2])).intValue();
        } catch(Exception e) { }       
    }
    
    public final void runTest() {
        System.out.println("The SerialProxy should NOT be running.");
        Logger log = new Logger("c:\\tmp_java\\SLIP_InjectTraceMsg.log", 0, 3, 10000000);
        serialParams = SerialParameters.getInstance();
        serialParams.setPortName("COM2");
        serialParams.setSubName("");
        serialParams.setPortId(0);

        // Byte i holds the low 8 bits of i, so the pattern repeats every 256 bytes; index 300
        // holds 44. Every buffer read back must match this same pattern.
        for (int i = 0; i < bufferSize; i++) {
            sendBuffer[i] = (byte) i;
            expectedBuffer[i] = (byte) i;
        }

        try {
            System.out.println("\n\n");
            System.out.println("*******************************************");
            System.out.println("* Testcase: SLIP_InjectTraceMsg");
            System.out.println("* Description: Inject SLIP trace messages and delays while sending");
            System.out.println("*              raw data segments through the SSTCP layer. This test");
            System.out.println("*              opens COM1 and COM2 which must be connected with a cable.");
            System.out.println("* ");
            System.out.println("* SerialParameters: " + serialParams);
            System.out.println("* Number Iterations: " + iterations);
            System.out.println("* Buffer Size: " + bufferSize);
            System.out.println("* Message Delay Time: " + delayMs + " (milliseconds)");
            System.out.println("* ");
            System.out.println("*******************************************");
            System.out.println("\n\n");

            System.out.println("Opening COM2 ...");
            // Passing true starts the controller at once (sync, worker and ping thread), so the
            // connection built below can use it straight away.
            controller = SerialSocketController.open(serialParams, true, log);
            System.out.println("SegSize = " + controller.getPortId());

            sstcpLayer = new SstcpConnection(controller, 8);
            outStream = sstcpLayer.getOutputStream();
            inStream = sstcpLayer.getInputStream();

            // Create a thread to write data.
            Thread producer = new Thread("MyProducer") {
                OutputStream out;
                
                {
                    // Daemon, so a stalled producer does not keep the JVM alive after the reader
                    // has finished.
                    setDaemon(true);
                    out = outStream;
                }

                public final void run() {
                    try {
                        System.out.println("Producer running for " + iterations + " iterations!");
                        System.out.flush();
                        
                        for (int j = 0; j < iterations; j++) {
                            out.write(sendBuffer);
                            System.out.println("Producer wrote buffer " + (j + 1) + 
                                    " (total bytes = " + (sendBuffer.length * (j + 1)) + ")");
                            out.flush();
                            
                            try { Thread.sleep(Test_SLIP_InjectTraceMsg.delayMs); } catch(InterruptedException e) {}
                            
                           // The trace message goes straight to the ESLIP port and bypasses the
                           // SSTCP connection, so it falls between data segments; the reader must
                           // still see only the data pattern.
                           Test_SLIP_InjectTraceMsg.getController(Test_SLIP_InjectTraceMsg.this).getEslipPort().sendTraceMessage("TRACE: 0xxxxxxxx1xxxxxxxxx2xxxxxxxxx3xxxxxxxxx4xxxxxxxxx5xxxxxxxxx6xxxxxxxxx7xxxxxxxxx8xxxxxxxxx9xxxxxxxx10xxxxxxxx11");
                            
                            try { Thread.sleep(Test_SLIP_InjectTraceMsg.delayMs); } catch(InterruptedException e) {}
                        }

                        out.flush();
                        System.out.println("***Producer Done writting data!");
                        System.out.flush();
                    } catch (IOException e) {
                        System.out.println("MyProducer exception: " + e);
                        e.printStackTrace();
                    }
                }
            };
            
            // Now, start the producer.
            producer.start();
            try { Thread.sleep(0); } catch(InterruptedException e) {}    // Give it a chance to run ...

            try {
                // iteration is a field so the EOF handler below can tell how many buffers were
                // read.
                for (iteration = 0; iteration < iterations; iteration++) {
                    int rc = readFully(inStream, readBuffer, bufferSize);
                    // A count below bufferSize means the stream ended partway through a buffer.
                    if (rc != bufferSize) {
                        System.out.println("Error rc = " + rc + " expected: " + bufferSize);
                        throw new IOException("readBytes returned: " + rc);
                    }

                    for (int i = 0; i < bufferSize; i++) {
                        // Only the first mismatch in each buffer is reported and counted.
                        if (expectedBuffer[i] != readBuffer[i]) {
                            System.out.println("Error (j = " + iteration + ") at byte " + i
                                    + " expected " + expectedBuffer[i] + " found " + readBuffer[i]);
                            errorCount++;
                            break;
                        }
                    }
                }
            } 
            catch (EOFException e) {
                // EOF is accepted only if every expected buffer was read; otherwise it becomes an
                // IOException for the outer handler.
                if (iteration != iterations) {
                    throw new IOException("Reached EOF at iteration " + iteration);
                }
            }
        } 
        catch (Exception t) {
            System.out.println("Caught exception: " + t);
            t.printStackTrace();
        }

        // Cleanup runs whether or not the test failed. The controller comes last because
        // closeCommPort stops all SSTCP activity and closes the serial port.
        if (inStream != null) try { inStream.close(); } catch(IOException e) { }
        if (outStream != null) try { outStream.close(); } catch(IOException e) { }
        if (sstcpLayer != null) try { sstcpLayer.close(); } catch(IOException e) { }
        if (controller != null) controller.closeCommPort();
        System.out.println("Done!");
        System.out.flush();
    }    
   
    /**
     * Keeps reading until len bytes have arrived. If the stream ends after some bytes it returns
     * the partial count, and if it ends before any it throws EOFException; with len 4096, 1000
     * bytes followed by EOF returns 1000.
     */
    private static final int readFully(InputStream in, byte buffer[], int len) throws IOException {
        int offset = 0;
        while (offset < len) {
            int rc = in.read(buffer, offset, len - offset);
            if (rc == -1) {
                if(offset > 0) return offset;
                else throw new EOFException("Reached EOF!");
            }
            offset += rc;
        }
        return offset;
    }
    
   /**
    * Accessor the anonymous producer uses to reach the controller.
    */
   static final SerialSocketController getController( Test_SLIP_InjectTraceMsg x)  {
        return x.controller;
    }
}
