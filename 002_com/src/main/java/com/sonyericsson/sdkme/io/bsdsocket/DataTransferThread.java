/*
 * Copies bytes from one stream to another on a daemon thread, in chunks of up to 1000 bytes. Each
 * chunk's size goes to a DataListener before the chunk is written. End of input closes the output
 * and ends the thread. A read error closes both streams, and a write error closes the input.
 */
package com.sonyericsson.sdkme.io.bsdsocket;

import com.sonyericsson.sdkme.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class DataTransferThread
  extends Thread {
	
	private InputStream input;
	private OutputStream output;
	private Logger logger;
	private String tag;
	private BsdServerSocket owner;
	private DataListener listener;
	private byte buffer[];
	private boolean running = true;
	
	/**
	 * Counts every instance ever constructed and is never decremented; logCount reports it.
	 */
	private static int count = 0;

	public DataTransferThread(InputStream in, OutputStream out, Logger log, String tg, BsdServerSocket _owner, DataListener _listener) {
		this.setDaemon(true);
		this.logger = log;
		this.listener = _listener;
		this.tag = tg;
		this.owner = _owner;
		this.output = out;
		this.input = in;
		this.buffer = new byte[1000];
		count++;
		logger.log(tag +
		                               "DataTransferThread() - created " , 0);
	}

	public final void run() {
		
		int n = 0;
		this.logger.log(this.tag + "DataTransferThread.run() - called ", 0);
		while (running) {
		try{
			// Blocks until at least one byte arrives or the stream ends.
			n = this.input.read(this.buffer, 0, buffer.length);
			// End of input is passed on by closing the output, so the receiving side also sees the
			// stream end.
			if(n == -1) {
				logger.log(tag + "DataTransfer" +" read -1, closing sockets ...", 2);
				this.output.close();
				this.logger.log(this.tag + "DataTransferThread.run() - return ", 0);
				return;
			}
		}catch(IOException e) {
			 logger.log("socket id " + owner.getConnectionId() + "read Datatransfer Exception " +  e, 3);
			 break;
			
		}
            try{
            	
			
            	// The listener hears about the bytes before the write, so the counts include a
            	// chunk whose write then fails.
            	listener.onBytesTransferred(n);
			    this.logger.log(this.tag + "DataTransfer" +" read "+n+" bytes", 1);
                this.output.write(this.buffer, 0, n);
                this.output.flush();
                this.logger.log(this.tag + "DataTransfer" + " wrote: " + (new String(buffer, 0, n)), 1);
			}catch(IOException e) {
                this.logger.log(this.tag +
                		                               "DataTransferThread() - unhandled exception: " +
                                                       e.getMessage(), 3);
                 try {
                	// After a failed write, the input is closed so no more data is read from that
                	// side.
                	this.input.close();
              	 }catch(Exception ee) {
              		logger.log("socket id " + owner.getConnectionId() + " write Datatransfer Exception " +  ee, 3);
              		
              	}
               	return;
            }

		}
	    closeStreams();
	    this.logger.log(this.tag + "DataTransferThread.run() - return ", 0);
	}
	
	public final void logCount() {
		this.logger.log("DataTransferThread count " + DataTransferThread.count, 0);
	}

	/**
	 * Closes whichever streams are still open and nulls them so repeated calls skip them, then
	 * stops this thread.
	 */
	public final void closeStreams() {
	   if(this.input != null) {
	          try { this.input.close(); } catch(IOException e) { };
	          this.input = null;
	   }
	
	   if(this.output != null) {
	         try { this.output.close(); } catch(IOException e) { };
	         this.output = null;
	   }
	   this.stop();
	}
		
}
