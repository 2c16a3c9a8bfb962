/*
 * Checks that trace messages injected into the ESLIP connection of the serial link do not disturb
 * data carried through an SSTCP serial socket on COM2. A daemon producer thread writes the same
 * counting-pattern buffer xmtCount times and injects one trace message after each buffer, with a
 * SLEEP_TIME pause before and after it. Meanwhile doTest reads BUF_SIZE bytes per iteration and
 * compares them with compareBuf. Both sides share xmtBuf, xmtCount, SLEEP_TIME and the controller,
 * so handleArgs must run before the instance is built. The streams, socket and port are closed
 * after the read loop ends or fails.
 */
package com.sonyericsson.sdkme.io.sstcp;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialParameters;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Test_SLIP_InjectTraceMsg {
    private SerialParameters parameters;
    SerialSocketController ssctrl;
    private SerialSocket ssocket;
    private OutputStream ssout;
    private InputStream ssin;

    /**
     * Number of buffers the producer writes and the reader expects; the first argument overrides
     * it.
     */
    static int xmtCount = 20;
    int totalNumErrors = 0;
    int iteration = 0;
  
    /**
     * Sets the length of all three arrays when the instance is built; changing it after
     * construction would leave the arrays at the old size.
     */
    static int BUF_SIZE = 4096;
    byte[] xmtBuf = new byte[BUF_SIZE];
    byte[] rcvBuf = new byte[BUF_SIZE];
    byte[] compareBuf = new byte[BUF_SIZE];
    static int SLEEP_TIME = 500;
    long startTime, stopTime;
	
    public static void main(String[] args) {
        handleArgs(args);
        Test_SLIP_InjectTraceMsg p = new Test_SLIP_InjectTraceMsg();
        p.doTest();
    }

    public static void handleArgs(String[] args) {
        if (args == null) return;

        // An argument that does not parse as an integer is ignored and the default stays, e.g.
        // "abc" keeps xmtCount at 20.
        if (args.length > 0) { try {xmtCount=new Integer(args[0]).intValue();} catch (Exception e) {} }
        if (args.length > 1) { try {BUF_SIZE=new Integer(args[1]).intValue();} catch (Exception e) {} }
        if (args.length > 2) { try {SLEEP_TIME=new Integer(args[2]).intValue();} catch (Exception e) {} }
    }


    public void doTest() {
	System.out.println("The Connection Proxy should NOT be running.");
        Logger logger = Logger.getLogger();
	
        // Setup the serial parameters
	parameters = SerialParameters.getDefaultSerialParameters();
	parameters.setInterfaceName("COM2");
	parameters.setATCommand("");
	parameters.setPingIntervalSSTCP(0); // disable pinging

	// Generate a start buffer
	for (int i = 0; i < BUF_SIZE; i++) { xmtBuf[i] = (byte)i; compareBuf[i] = (byte)i; }
	
	try {
	    System.out.println("\n\n");
	    System.out.println("*******************************************");
	    System.out.println("* Testcase: SLIP_InjectTraceMsg");
	    System.out.println("* Description: Inject SLIP trace messages and delays while sending");
	    System.out.println("*              raw data segments through the SSTCP layer. This test");
	    System.out.println("*              opens COM1 and COM2 which must be connected with a cable.");
	    System.out.println("* ");
	    System.out.println("* SerialParameters: " + parameters);
	    System.out.println("* Number Iterations: " + xmtCount);
	    System.out.println("* Buffer Size: " + BUF_SIZE);
	    System.out.println("* Message Delay Time: " + SLEEP_TIME + " (milliseconds)");
	    System.out.println("* ");
	    System.out.println("*******************************************");
	    System.out.println("\n\n");
	    System.out.println("Opening COM2 ...");
	    
	    // Create and open the SerialSocketController
	    ssctrl = SerialSocketController.getSerialSocketController(parameters, true, logger);
	    System.out.println("SegSize = " + ssctrl.getMaximumSegmentSize());
	    
	    // create serial socket
	    ssocket = new SerialSocket(ssctrl, 8);
	    
	    // setup output and input streams for serial socket
	    ssout = ssocket.getOutputStream();
	    ssin = ssocket.getInputStream();

	    MyProducer prod = new MyProducer(ssout);
	    startTime = System.currentTimeMillis();
	    prod.start();
	    try {Thread.sleep(0);} catch (InterruptedException e) {}

	    try { 
		for (iteration = 0; iteration < xmtCount; iteration++ ) {

		    // Read next buffer
		    int rc = readBytes(ssin, rcvBuf, BUF_SIZE);

		    // Check buffer
		    if (rc != BUF_SIZE) {
			System.out.println("Error rc = " + rc + " expected: " + BUF_SIZE);
			throw new IOException("readBytes returned: " + rc);
		    } else {
			boolean err = false;
			int i;
			// The loop stops at the first mismatching byte, so totalNumErrors counts bad buffers,
			// not bad bytes. Injected trace data that reached the socket stream would show up here
			// as a mismatch.
			for (i = 0; i < BUF_SIZE && !err; i++) {
			    if (compareBuf[i] != rcvBuf[i]) {
				System.out.println("Error (j = " + iteration + ") at byte " + i + " expected " + compareBuf[i] + " found " + rcvBuf[i]);
				totalNumErrors++;
				err = true;
			    }
			}
		    }
		}
	    } catch (EOFException e) {
		if (iteration != xmtCount) throw new IOException("Reached EOF at iteration " + iteration);
	    }
	} catch (Exception e) {
	    System.out.println("Caught exception: " + e);
	    e.printStackTrace();
	}
	
	// Streams are closed before the socket, and the comm port last. Fields that were never set are
	// skipped, so cleanup also runs when setup failed part way.
	if (ssin != null) try { ssin.close(); } catch (IOException e) {}
	if (ssout != null) try { ssout.close(); } catch (IOException e) {}
	if (ssocket != null) try { ssocket.close(); } catch (IOException e) {}
	if (ssctrl != null) ssctrl.closeCommPort();
	System.out.println("Done!");
	System.out.flush();
    }
	
    /**
     * Loops until num bytes arrive, because one read may return fewer. At end of stream it returns
     * the partial count, e.g. 1000 of 4096, which doTest reports as an error. If nothing was read,
     * it throws EOFException instead.
     */
    private static int readBytes(InputStream in, byte[] buf, int num) throws IOException {
	int len = 0;
	while (len < num) {
	    // will return -1 on EOF
	    int rc = in.read(buf, len, num - len);
	    if (rc == -1) {
		if (len > 0) {
		    // Return fewer bytes than requested at EOF
		    return len;
		} else {
		    throw new EOFException ("Reached EOF!");
		}
	    }
	    len += rc;
	}
	// Return the exact number requested
	return len;
    }
	
    class MyProducer extends Thread {
	OutputStream out;
		
	MyProducer(OutputStream out) {
	    super("MyProducer");
	    // As a daemon, the producer cannot keep the JVM alive after doTest returns, even if it is
	    // still sleeping.
	    setDaemon(true);
	    this.out = out;
	}
		
	@Override
	public void run() {
	    try {
		System.out.println("Producer running for " + xmtCount + " iterations!");
		System.out.flush();
		for (int i = 0; i < xmtCount; i++) {
		    out.write(xmtBuf);
		    // The running total is buffer length times buffers written, e.g. 3 buffers of 4096
		    // bytes give 12288.
		    System.out.println("Producer wrote buffer " + (i+1) + " (total bytes = " + (xmtBuf.length * (i+1)) + ")");
		    out.flush();
		    
		    // The sleeps before and after the injected trace message keep it apart from the data
		    // writes; with the default 500 ms, each cycle takes about one second.
		    try {Thread.sleep(SLEEP_TIME);} catch (InterruptedException e) {}

                    // send trace message
                    ssctrl.getESLIPConnection().injectData("TRACE: 0xxxxxxxx1xxxxxxxxx2xxxxxxxxx3xxxxxxxxx4xxxxxxxxx5xxxxxxxxx6xxxxxxxxx7xxxxxxxxx8xxxxxxxxx9xxxxxxxx10xxxxxxxx11");
                    
		    try {Thread.sleep(SLEEP_TIME);} catch (InterruptedException e) {}
		}
		out.flush();
		System.out.println("***Producer Done writting data!");
		System.out.flush();
	    } catch (IOException e) {
		System.out.println("MyProducer exception: " + e);
		e.printStackTrace();
	    }
	}
    }
}
