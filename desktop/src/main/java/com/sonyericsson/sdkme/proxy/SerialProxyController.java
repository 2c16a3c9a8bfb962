/*
 * Listens on a loopback TCP port with a backlog of one and serves the commands on a daemon thread.
 * The thread accepts one connection at a time, reads a single text line, matches it against the
 * command constants and applies it to the SerialProxy given to the constructor. Query commands get
 * a short text reply before the socket is closed. The constructor decides whether the port could
 * be bound: if binding fails, isProxyAlreadyRunning reports true and no thread is started.
 * SHUTDOWN terminates the whole process.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Accepts single-line text commands on a control port and applies them to the {@link SerialProxy} instance.
 */

public class SerialProxyController implements Runnable {
	public final static String SCAN = "SCAN";

	public final static String STATUS = "STATUS";

	public final static String CONNECT = "CONNECT";

	public final static String PHONE = "PHONE";

	public final static String SENDING = "SENDING";

	public final static String RECEIVING = "RECEIVING";

	public final static String SHUTDOWN = "SHUTDOWN";

	public final static String DISCONNECT = "DISCONNECT";

	public final static String LAST_RECV = "LASTRECV";

	public final static String LAST_SENT = "LASTSENT";

	/**
	 * Reply to PHONE when no phone name is known.
	 */
	public final static String NO_PHONE = "NONE";

	public final static String APP_STARTED = "APPSTARTED";
	public final static String AUTO_CONNECT = "AUTOCONNECT";

	private int port;
	private Logger logger;
	private ServerSocket controlServerSocket;
	/**
	 * Starts as true and becomes false only once the constructor has bound the port, so every
	 * early return leaves it true.
	 */
	private boolean proxyAlreadyRunning = true;
	private Thread myThread;
	private SerialProxy myProxy;
	
	SerialProxyController(SerialProxy proxy, int port, Logger logger){
		
		this.myProxy = proxy;
		this.port = port;
		this.logger = logger;

		logger.log("SerialProxyController: Constructing... port=" + port, 1);
		try {
			// Passing null to getByName yields the loopback address, so only local clients can
			// connect, and a backlog of one limits queued connections.
			controlServerSocket = new ServerSocket(port, 1, InetAddress.getByName(null));
		} catch (IOException e) {
			// port already taken: another proxy instance owns it
			proxyAlreadyRunning = true;
			return;
		}
		
		try {
			// A timeout of zero makes accept block indefinitely; failing to set it is ignored
			// because blocking is the default anyway.
			controlServerSocket.setSoTimeout(0);
		} catch (SocketException e) {
		}		
		
		proxyAlreadyRunning = false;
		myThread = new Thread(this, "Proxy Controller");
		try {
			// Daemon status keeps this thread from holding the JVM open once other threads finish.
			myThread.setDaemon(true);
			myThread.start();
		} catch (Exception e) {
		}
	}

	boolean isProxyAlreadyRunning(){
		return proxyAlreadyRunning;
	}
	
	/**
	 * Serves one command per accepted connection until an error occurs.
	 */
	@Override
	public void run() {
		try{
			while(true){
				Socket s = controlServerSocket.accept();				
				logger.log("SerialProxyController: socket accepted on port: " + port, 2);
				try{
				// The line is read with the platform default charset; only the first line of each
				// connection is used.
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				
				String command;
				
				// A client that closes without sending a line gets null here and is simply
				// disconnected. An unrecognised command gets no reply either.
				if((command = in.readLine()) != null){
					logger.log("SerialProxyController: Command '" + command + "'", 2);
					if(STATUS.equals(command)){
						SerialProxy.ConnectionStatus connectionState = myProxy.getConnectionState();
						// The reply is the enum constant's string form, for example DISCONNECTED.
						sendData(s, connectionState.toString());
					}
					else if(PHONE.equals(command) )
					{						
								
						// Reads the shared static phone name rather than asking the proxy
						// instance.
						String phone = (SerialProxy.phoneName == null) ? NO_PHONE : SerialProxy.phoneName;
						sendData(s, phone);
					}
					else if(SENDING.equals(command) ) 
					{
						// SENDING and RECEIVING only change the proxy state and send no reply, so
						// the client sees the socket close without data.
						myProxy.setConnectionState(SerialProxy.ConnectionStatus.SENDING);
					}
					else if(RECEIVING.equals(command) )
					{
						myProxy.setConnectionState(SerialProxy.ConnectionStatus.RECEIVING);
					}
					else if(CONNECT.equals(command) ) 
					{
							// The reply is OK even when no connect is attempted because the proxy
							// was not in the DISCONNECTED state.
							popUpProxyAndConnect();							
							sendData(s, "OK");
					}
					else if(DISCONNECT.equals(command) ) 
					{
						myProxy.disconnect(false);
						sendData(s, "OK");
					}
					else if(LAST_RECV.equals(command))
					{						
								long timestamp = myProxy.getLastReceivedTimestamp();
								sendData(s, Long.toString(timestamp));
					}
					else if(LAST_SENT.equals(command))
					{						
							long timestamp = myProxy.getLastSentTimestamp();
							sendData(s, Long.toString(timestamp));
					}
					else if(SHUTDOWN.equals(command)){
						// The command socket is closed before shutdown, so the client receives no
						// reply. The process exits with status 1 if shutdown throws, or 0
						// otherwise.
						try{
							logger.log("SerialProxyController: Closing socket " + s,-1);
							s.close();
							myProxy.shutdown();
						}
						catch(Exception ex){
							logger.log("Exception on shutdown: " + ex,3);

							System.exit(1);
						}
						System.exit(0);
					}
				else if(command.startsWith(SCAN)){
						int index = command.indexOf(' ');
						
						if (index != -1){
							String arguments = command.substring(index);

							logger.log("Scanning ports " + arguments,-1);
							String portName = myProxy.scan(InterfaceList.parse(arguments).getPreferredInterfaces(), true);
							sendData(s, "OK " + ((portName == null) ? "-" : ("+ " + portName)));
						}
						else
							sendData(s, "OK -");
					}
					else if(APP_STARTED.equals(command))
					{
						sendData(s, "" + myProxy.programStatus());
					}
				else if (AUTO_CONNECT.equals(command))
				{
					sendData(s, "" + myProxy.shouldAutoConnectProperties());
				}
				}
				
				// After sendData the socket is already closed through its output stream; this
				// close covers the commands that send no reply.
				s.close();
				logger.log("SerialProxyController: socket closed on port: "  + port, 2);
				}
				catch(IOException ex){
					logger.log("SerialProxyController: command connection failed: " + ex, 3);
					Util.closeQuietly(s);
				}
			}
		}
		catch(Exception ex){
			// Any other exception ends the loop, so no further commands are served by this thread.
			logger.log("Exception in SerialProxyController.run(): " + ex, 0);
		}
	}
	
	/**
	 * Closing the socket's output stream also closes the socket, so each connection can carry at
	 * most one reply. The bytes use the platform default charset with no line terminator.
	 */
	private void sendData(Socket s, String data) throws IOException{
		BufferedOutputStream os = new BufferedOutputStream(s.getOutputStream());
		
		os.write(data.getBytes());
		
		os.flush();
		os.close();
	}

	private void popUpProxyAndConnect(){
		// Connecting only from DISCONNECTED avoids restarting a connection that is already in
		// progress or established.
		if (myProxy.getConnectionState().equals(SerialProxy.ConnectionStatus.DISCONNECTED))
			myProxy.connect(false, true);
	}
}
