/*
 * Daemon producer thread that, xmtCount times, writes and flushes traceMsg.xmtBuf to the given
 * stream and then injects a fixed trace text into the eSLIP connection. It sleeps SLEEP_TIME after
 * each step. The first IOException ends the loop and is printed.
 */
package com.sonyericsson.sdkme.io.sstcp;

import java.io.IOException;
import java.io.OutputStream;

final class TraceProducerThread extends Thread {
  private Test_SLIP_InjectTraceMsg traceMsg;
  private OutputStream output;

  TraceProducerThread(Test_SLIP_InjectTraceMsg msgObj,
    OutputStream out) {
    super("MyProducer");
    traceMsg = msgObj;
    // As a daemon, this thread does not keep the JVM running once other threads finish.
    this.setDaemon(true);
    this.output = out;
  }
  
  @Override
  public final void run() {
    String testTrace = null;
    try {
      System.out.println("Producer running for "
        + Test_SLIP_InjectTraceMsg.xmtCount + " iterations!");
      System.out.flush();
      for(int i = 0; i < Test_SLIP_InjectTraceMsg.xmtCount; i++) {
        output.write(traceMsg.xmtBuf);
        // The total is a running product: with a 100-byte buffer, the third pass prints 300.
        System.out.println("Producer wrote buffer " + (i+1)
        + " (total bytes = "+ traceMsg.xmtBuf.length*(i+1) +")");
        output.flush();
        try { Thread.sleep(Test_SLIP_InjectTraceMsg.SLEEP_TIME); }
        catch(InterruptedException e) { } //interrupted
        testTrace = "TRACE: 0xxxxxxxx1xxxxxxxxx2xxxxxxxxx"
           + "3xxxxxxxxx4xxxxxxxxx5xxxxxxxxx6xxxxxxxxx7xxxxxxxxx"
           + "8xxxxxxxxx9xxxxxxxx10xxxxxxxx11";
        // The trace text goes straight to the connection through injectData rather than through
        // output.
        traceMsg.ssctrl.getESLIPConnection().injectData(testTrace.getBytes());
        try { Thread.sleep(Test_SLIP_InjectTraceMsg.SLEEP_TIME); }
        catch(InterruptedException e) { } //interrupted
      }
      output.flush();
      System.out.println("***Producer Done writting data!");
      System.out.flush();
    
    } catch(IOException x) {
      System.out.println("MyProducer exception: " + x);
      x.printStackTrace();
    }
  }
}
