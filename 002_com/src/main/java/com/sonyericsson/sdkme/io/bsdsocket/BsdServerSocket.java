/*
 * Bridges one SSTCP connection from the phone to an outbound TCP socket on the PC, with one
 * DataTransferThread for each direction. run() accepts on the server socket opened by the
 * constructor. It then polls until createSocket, called from another thread with a connect
 * request, has opened the TCP socket and set connected. Each copy thread's listener feeds byte
 * counts to the SerialProxy. Any setup failure ends in shutdown(), which stops both copy threads
 * before closing the sockets.
 */
package com.sonyericsson.sdkme.io.bsdsocket;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.io.sstcp.SstcpConnection;
import com.sonyericsson.sdkme.io.sstcp.SstcpServerSocket;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class BsdServerSocket extends Thread {
	
	private int connectionId;
	private Logger logger;
	private SstcpServerSocket serverSocket = null;
	private SstcpConnection connection = null;
	private boolean connected = false;
	private String tag;
	private DataTransferThread fromPhoneThread = null;
    private DataTransferThread toPhoneThread = null;
    private Socket socket = null;
	private SerialProxy proxy;
	private boolean closed = false;

	public BsdServerSocket(SerialSocketController ssc,
			               int proxyPort,
			               Logger logger,
			               SerialProxy proxy) {
		this.setDaemon(true);
		// Each instance takes the current nextId and advances it, so ids run 1, 2, 3 in creation
		// order and mark every log line.
		this.connectionId = BsdServerSocket.nextId++;
		this.tag =  "BSD[" + connectionId + "] - ";
		this.logger = logger;
		this.proxy = proxy;

		try {
			// If this fails, serverSocket stays null, and run() turns that into an immediate
			// shutdown.
			serverSocket = new SstcpServerSocket(ssc, proxyPort, 1, 0);
			logger.log(tag + "BsdServerSocket() - created server socket: " + this, 0); 
		} catch (IOException e) {
			logger.log(tag + "BsdServerSocket() - unhandled exception: " + e.getMessage(), 3); 
		}

	}
	
	public final int getConnectionId(){
		return connectionId;
	}
	
	/**
	 * Increased for every new connection
	 */
	private static int nextId = 1;

	public final void run() {
		logger.log(this.tag + "BsdServerSocket.run() - called " + this, 0);

	    if (this.serverSocket == null) {
	      logger.log(this.tag + "BsdServerSocket.run() - null server socket ", 3);
	      shutdown();
	      return;
	    }

	    try {
	      // Blocks until the phone side connects; if accept throws, connection stays null and the
	      // null check below ends the bridge.
	      connection = this.serverSocket.accept();
	    } catch(IOException e) {
	      logger.log(this.tag + "BsdServerSocket.run() - unhandled exception (accept): " + e.getMessage(), 3); 
	    }

		try{
			// createSocket does not notify, so the loop rechecks the flag every 50 ms until it is
			// set; an interrupt leaves the loop early and falls through to the null check.
			synchronized(this) {
				while (this.connected == false) {
					wait(50L);
					logger.log(this.tag + "BsdServerSocket.run() - Wait for tcpConnection to be true: ", 0);
				}
			}
		} catch(InterruptedException e) {}
				
		// Reached when accept failed, when the request was invalid or when the TCP connect failed,
		// because createSocket sets connected in each of those cases.
		if (connection == null || socket == null) {
			logger.log(tag + "BsdServerSocket.run() - null sockets ", 3); 
			shutdown();
			return;
		}
		try {
			InputStream in1 = connection.getInputStream();
			OutputStream out1 = connection.getOutputStream();
			InputStream in2 = socket.getInputStream();
			OutputStream out2 = socket.getOutputStream();
			
			DataListener dataListenerFromPhone = new DataListener() {
				@Override
				public void onBytesTransferred(int bytes) {
					BsdServerSocket.this.proxy.addBytesFromPhone(bytes);
					BsdServerSocket.this.proxy.updateFromPhone();
				}
			};
			
			// Copies phone input to the PC socket and counts it as bytes from the phone; the
			// second thread below does the reverse and counts bytes to the phone.
			fromPhoneThread = new DataTransferThread(in1, out2, logger,
					"BSD[" + connectionId + "]Phone->PC [Write]" , this, dataListenerFromPhone);

			DataListener dataListenerToPhone = new DataListener() {
				@Override
				public void onBytesTransferred(int bytes) {
					BsdServerSocket.this.proxy.addBytesToPhone(bytes);
					BsdServerSocket.this.proxy.updateToPhone();
				}
			};

			toPhoneThread = new DataTransferThread(in2, out1, logger,
					"BSD[" + connectionId + "]PC->Phone [Read] " , this, dataListenerToPhone);
			fromPhoneThread.start();
			toPhoneThread.start();
		} catch (IOException e) {
			logger.log(tag + "BsdServerSocket.run() - unhandled exception (setup): " + e.getMessage(), 3);
		}
		logger.log(tag + "BsdServerSocket.run() - return ", 0); 
	}



	public final void createSocket(byte[] buf) {
		logger.log(tag + "BsdServerSocket.createSocket() - called ", 3); 
		
		if (this.closed) {
			logger.log(tag + "BsdServerSocket.createSocket() - return (shutdown) ", 0); 
			return;
		}
		
		int hostIndex = 7;
		// The request must hold at least 7 bytes, and its length byte buf[1] must lie between 7
		// and the array length; bytes are signed, so values above 127 read as negative and are
		// rejected.
		if (buf == null || buf.length < hostIndex || buf[1] < hostIndex || buf[1] > buf.length) {
			logger.log(tag + "BsdServerSocket.createSocket() - invalid request length", 3);
		} else {
			int portIdx1 = buf[4] & 0xFF;
			int portIdx2 = buf[5] & 0xFF;
			// The port is little-endian in bytes 4 and 5: buf[4]=0x34 and buf[5]=0x12 give 0x1234.
			int port = portIdx2 << 8 | portIdx1;
		
			// The host name fills the rest of the declared length from index 7, so buf[1]=16 gives
			// a 9-byte host.
			int l = (buf[1]-7);
			byte[] hostTmp = new byte[l];
			for (int k = 0; k < l; k++) {
				hostTmp[k] = buf[(hostIndex + k)];
			}
			try {
				String host = new String(hostTmp);
				logger.log("Bsd Server Socket, tcp/ip host="+host+" port="+port, 2);
				
				socket = new Socket(host, port);
				
			} catch (IOException e) {
				logger.log(tag + "BsdServerSocket.createSocket() - unhandled exception: " + e.getMessage(), 3);
			}
		}
		// Set even after an invalid request or a failed connect, so run() stops waiting and shuts
		// down on the null socket.
		synchronized (this) {
			this.connected = true;
		}

		logger.log(tag + "BsdServerSocket.createSocket() - return ", 0);
	}

	public final void shutdown() {
		logger.log(tag + "BsdServerSocket.shutdown() - called ", 2);
		
		this.closed = true;

		if (toPhoneThread != null) {
			logger.log(tag + "dataTransferToPhone Stop() - called ", 0);
			toPhoneThread.logCount();
			toPhoneThread.stop();
			toPhoneThread = null;
		
		}
		if (fromPhoneThread != null) {
			logger.log(this.tag + "dataTransferFromPhone Stop() - called ", 0);
			fromPhoneThread.logCount();
			fromPhoneThread.stop();
			fromPhoneThread = null;
		}
		
		// Pauses the calling thread for 200 ms after stopping the copy threads and before closing
		// the sockets they used.
		try {
			this.sleep(200L);
		}catch(Exception e){}
		
		if (socket != null) {
			try {
				logger.log(tag + "tcp.shutdown() - called ", 3);
				socket.close();
			} catch (IOException e) {}
			socket = null;
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {}
			connection = null;
		}
		if (serverSocket != null) {
			//Not listening any more!
			try {
				serverSocket.close();
			} catch (IOException e) {}
			connection = null;
		}
		logger.log(this.tag + "BsdServerSocket.shutdown() - return ", 0); 
		
		stop();
	}

}
