package com.sonyericsson.sdkme.io.bsdsocket;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.io.sstcp.SerialServerSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocket;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class BsdSocketServer extends Thread {
	private boolean running = true;
	private SerialSocketController connection;
	private SerialServerSocket serverSocket;
	private SerialSocket clientSocket;
	private OutputStream output;
	private Logger logger;
	private byte[] buffer;
	private SerialProxy serialProxy;

	/**
	 * Creates a server waiting for a client connection over which BSD socket
	 * requests are passed.
	 */
	public BsdSocketServer(SerialSocketController connection, Logger logger,
	        SerialProxy serialProxy) {
		setDaemon(true);
		buffer = new byte[512];
		this.connection = connection;
		this.logger = logger;
		this.serialProxy = serialProxy;
		try {
			serverSocket = new SerialServerSocket(connection, 16, 1, 0);
			logger.log("BsdPcCM() - created server socket: " + serverSocket, 0);
		}
		catch (IOException e) {
			logger.log("BsdPcCM() - unhandled exception: " + e.getMessage(), 3);
		}
	}

	/**
	 * Server sockets keyed by socket index.
	 */
	Hashtable sockets = new Hashtable();
	private InputStream input;

	static final SerialProxy getProxy(BsdSocketServer server) {
		return server.serialProxy;
	}

	public final void run() {
		logger.log("BsdPcCM().run - called " + this, 0);
		try {
			clientSocket = serverSocket.accept();
		}
		catch (IOException e) {
			logger.log("BsdPcCM.run(), serialServerSocket.accept() - "
			        + "unhandled exception: " + e.getMessage(), 3);
			return;
		}
		// read the input from the socket.
		while (running) {
			try {
				int error = 0;
				int len = 0;
				// wait for a message from the client socket
				input = clientSocket.getInputStream();
				output = clientSocket.getOutputStream();
				int r = input.read();
				len = input.read();
				if (r < 0 || len < 0) {
					logger.log("BsdPcCM.run(), read msg - end of stream", 3);
					break;
				}
				if (len < 2) {
					logger.log("BsdPcCM.run(), read msg - invalid message length: "
					        + len, 3);
					break;
				}
				// put the first two bytes back in the buffer
				buffer[0] = (byte) r;
				buffer[1] = (byte) len;
				// read in the message (less the two header bytes we got above).
				r = 0;
				while (r < len - 2) {
					int n = input.read(buffer, 2 + r, len - 2 - r);
					if (n < 0) {
						throw new IOException("end of stream");
					}
					r += n;
				}
				processMessage(buffer);
				DataListener receive = new DataListener() {
					public final void onBytesTransferred(int length) {
						getProxy(BsdSocketServer.this)
						        .incrementBytesReceived(length);
						getProxy(BsdSocketServer.this)
						        .eventReceiving();
					}
				};
				receive.onBytesTransferred(r + 2);
				DataListener send = new DataListener() {
					public final void onBytesTransferred(int length) {
						getProxy(BsdSocketServer.this)
						        .incrementBytesSent(length);
						getProxy(BsdSocketServer.this)
						        .eventSending();
					}
				};
				send.onBytesTransferred(r + 2);
			}
			catch (IOException e) {
				logger.log("BsdPcCM.run(), read msg - unhandled exception: " +
				        e.getMessage(), 3);
				break;
			}
		}
		logger.log("BsdPcCM.run() - TERMINATED! " + this, 0);
	}

	/**
	 * Distribute the messages to the appropriate methods, based on the type
	 */
	private void processMessage(byte[] buffer) {
		int requestId = buffer[0] & 0xff;
		switch (requestId) {
		case 1:
			setupSocket(buffer);
			break;
		case 2:
			connectSocket(buffer);
			break;
		case 3:
			shutdownSocket(buffer);
			break;
		default:
			logger.log("BsdPcCM.processMsg() - Unrecognized Request: " +
			        buffer[0], 3);
		}
	}

	/**
	 * The setup message has arrived.
	 */
	private void setupSocket(byte[] buffer) {
		logger.log("BsdPcCM.setupSocket() called. " + this, 0);
		// Create the BSD like Server Socket
		BsdServerSocket bsdSocket = new BsdServerSocket(connection, buffer[4] +
		        9000, logger, serialProxy);
		sockets.put(new Integer(buffer[5]), bsdSocket);
		bsdSocket.start();
		try {
			sleep(0);
		}
		catch (InterruptedException e) {
			logger.log("BsdPcCM().setupSocket() - unhandled exception: " +
			        e.getMessage(), 3);
		}
		// change the message type and send it back...
		buffer[0] = 11;
		// now add the result code
		buffer[3] = 100;
		try {
			output.write(buffer, 0, buffer[1] & 0xff);
			output.flush();
		}
		catch (IOException e) {
			logger.log("BsdPcCM().setupSocket() - unhandled exception: " +
			        e.getMessage(), 3);
		}
		logger.log("BsdPcCM.setupSocket() return. " + this, 0);
	}

	private void connectSocket(byte[] buffer) {
		logger.log("BsdPcCM().connectSocket() called. " +
		        "This creates TCP Socket " + this, 2);
		// find the socket index
		BsdServerSocket socket =
		        (BsdServerSocket) sockets.get(new Integer(buffer[6]));
		if (socket == null) {
			logger.log("BsdPcCM.connectSocket() - Socket is null " + this, 3);
			return;
		}
		// and have it create the socket
		socket.createSocket(buffer);
		// put on the result code & send message back to the client
		buffer[0] = 12;
		buffer[3] = 10;
		try {
			output.write(buffer, 0, buffer[1] & 0xff);
			output.flush();
		}
		catch (IOException e) {
			logger.log("BsdPcCM.connectSocket() - unhandled exception: " +
			        e.getMessage(), 3);
		}
		logger.log("BsdPcCM().connectSocket() return. " + this, 0);
	}

	/**
	 * shutdown the server socket
	 */
	private void shutdownSocket(byte[] buffer) {
		logger.log("BsdPcCM().shutdownSocket() called. " + this, 2);
		logger.log("shutdown message " + buffer[0] +
		    " [1] " + buffer[1] +
		    " [2] " + buffer[2] +
		    " [3] " + buffer[3] +
		    " [4] " + buffer[4] +
		    " [5] " + buffer[5] +
		    " [6] " + this, 2);

		// find the socket index
		BsdServerSocket socket = (BsdServerSocket) sockets.get(new Integer(
		        buffer[4]));
		if (socket == null) {
			logger.log("BsdPcCM.shutdownSocket() - Socket is null " + this, 3);
			return;
		}
		// put on the result code & send message back to the client
		buffer[0] = 13;
		buffer[3] = 10;
		try {
			output.write(buffer, 0, buffer[1] & 0xff);
			output.flush();
		}
		catch (IOException e) {
			logger.log("BsdPcCM.shutdownSocket() - unhandled exception: " +
			        e.getMessage(), 3);
		}
		// shutdown & remove the bsd socket
		socket.shutdown();
		sockets.remove(new Integer(buffer[4]));
		logger.log("BsdPcCM().shutdownSocket() return. " + this, 0);
	}

	/**
	 * shutdown the all server socket that has registered with this class
	 * closing all sockets
	 */
	public final void shutdownBSD() {
		logger.log("BsdPcCM().shutdownBSD() called. " + this, 0);
		// close ServerSocket and client socket
		if (serverSocket != null) {
			try {
				serverSocket.close();
			}
			catch (IOException e) {
			}
		}
		// close clientSocket
		if (clientSocket != null) {
			try {
				clientSocket.close();
			}
			catch (IOException e) {
			}
		}
		// close input
		if (input != null) {
			try {
				input.close();
			}
			catch (IOException e) {
			}
		}
		// close output
		if (output != null) {
			try {
				output.close();
			}
			catch (IOException e) {
			}
		}
		/*
		 * stop all threads of other socket
		 */
		if (!sockets.isEmpty()) {
			Enumeration e = sockets.elements();
			while (e.hasMoreElements()) {
				BsdServerSocket socket = (BsdServerSocket) e.nextElement();
				socket.shutdown();
			}
		}
		stop();
		logger.log("BsdPcCM().shutdownBSD() return. " + this, 0);
	}
}
