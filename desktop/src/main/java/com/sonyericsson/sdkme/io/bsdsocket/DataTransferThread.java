/*
 * Copies bytes from one stream to another on its own daemon thread, in chunks of up to BUF_SIZE
 * bytes, reporting each chunk's size to a TrafficTracker before writing it. End of input closes
 * only the output stream, while a read or write failure leaves the loop and closes both streams
 * through shutdown. The owning BsdServerSocket is used only for its id in log lines.
 */
package com.sonyericsson.sdkme.io.bsdsocket;

import com.sonyericsson.sdkme.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DataTransferThread, handles data transfers over Socket
 * This class transfers data between two streams and is unaware of the destination. 
 * Simple data forwarding.  
 */
class DataTransferThread extends Thread {

  private boolean keepRunning = true;
  private TrafficTracker tracker;
  private InputStream inputStream; 
  private OutputStream outputStream; 
  private static final int BUF_SIZE = 1000; 
  private byte[] dataBuf; 
  private Logger logger; 
  private String debugLabel;
  private BsdServerSocket myBsdServerSocket;
  /**
   * Counts instances ever created across all owners; it is never decremented and is reported by
   * printCount.
   */
  private static int count = 0;
  
  public DataTransferThread(InputStream is, OutputStream os, Logger logger, String label, BsdServerSocket server,
      TrafficTracker tracker){
    setDaemon(true); 
    this.logger = logger;
    this.tracker = tracker;
    debugLabel = label; 
    myBsdServerSocket = server;
    
    outputStream = os; 
    inputStream = is; 
    dataBuf = new byte[BUF_SIZE];
    count++;
    logger.log(debugLabel + "DataTransferThread() - created ", 0);
  }
  
  public void run () {
    logger.log(debugLabel + "DataTransferThread.run() - called ", 0);
    
    int offset = 0; 
    int readBytes = 0; 
    
    while (keepRunning){
      offset = 0; 
      readBytes = 0; 
      try{ 
        // Blocks until 1 to 1000 bytes arrive, the stream ends with -1, or an error occurs.
        readBytes = inputStream.read(dataBuf, offset, BUF_SIZE);
        if (readBytes == -1){
          logger.log(debugLabel + "DataTransfer read -1, closing sockets ...", 2); 
          // Closing only the output passes end of stream on to the far side; the return skips
          // shutdown, leaving the input open.
          outputStream.close();
          logger.log(debugLabel + "DataTransferThread.run() - return ", 0);
          return; 
        }
      } catch (IOException ex){
        logger.log("socket id " + myBsdServerSocket.getId() + "read Datatransfer Exception " +ex, 3);
        break; 
      }
      // Counted before the write, so traffic includes chunks whose write then fails.
      tracker.registerTraffic(readBytes); 
      try {  
        logger.log(debugLabel + "DataTransfer read " + readBytes + " bytes", 1); 
        // Only the first readBytes bytes are new; flushing each chunk forwards short messages at
        // once.
        outputStream.write(dataBuf, 0, readBytes);
        outputStream.flush();
        // Decoded with the default charset, so binary data logs as garbled text.
        logger.log(debugLabel + "DataTransfer wrote: " + new String(dataBuf, 0, readBytes), 1); 
      } catch (IOException ex){
        logger.log(debugLabel + "DataTransferThread() - unhandled exception: " + ex.getMessage(), 3); 
        try {
          // The input is closed before the break, and shutdown then closes both streams anyway.
          inputStream.close();
        } catch (Exception closeEx) {
          logger.log("socket id " + myBsdServerSocket.getId() + " write Datatransfer Exception " +closeEx, 3);
        }
      break; 
      }
    }    
    shutdown(); 
    logger.log(debugLabel + "DataTransferThread.run() - return ", 0);
  }
  
  public void printCount() {
    logger.log("DataTransferThread count "+ count, 0);
  }
  
  /**
   * Nulling each stream makes repeat calls skip it. keepRunning is checked only between chunks, so
   * clearing it alone does not end a blocked read.
   */
  public void shutdown() {
    if (inputStream != null) {
      try { 
        inputStream.close(); 
      } catch (IOException ex){
      }
      inputStream = null; 
    }
    
    if (outputStream != null) {
      try { 
        outputStream.close(); 
      } catch (IOException ex) {
      }
      outputStream = null; 
    }
    keepRunning = false; 
  }
}
