package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.common.XmlNode;
import com.sonyericsson.sdkme.io.sstcp.SerialServerSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * serial to socket bridge manager.
 * manages an individual bridge
 *
 */
public final class SstcpBridgeManager implements BridgeHost, Runnable {
    /**
     * prefix for this bridge, which identifies it for logging purposes.
     */
    private String prefix;

    /**
     * the parent that owns this bridge manager.
     */
    private SerialProxy proxy;   
    
    /**
     * the source of data for this bridge (serial).
     */
    private SerialServerSocket serverSocket;

    /**
     * the source of data for this bridge (serial local listening port).
     */
    private int localPort;

    /**
     * the sstcp port to map to the port above.
     */
    private int remotePort;

    /**
     * a map of open bridges, key=bridge, value=serial socket.
     */
    private Map bridges = null;

    /**
     * are we listening for new connections?.
     */
    private boolean listening = false;
    
    /**
     * the listener loop thread.
     */
    private Thread listenerThread;

    /**
     * buffer size to start the serial ports with.
     */
    private int bufferSize = 1024;
 
    /**
     * sstcp connection manager.
     */
    private SstcpConnectionManager manager;
    
    /**
     * Constructor.
     * @param localPort the serial port to listen on
     * @param remotePort remote tcp port we are bridging to
     * @param proxy parent proxy we came from
     * @param manager serial connection manager
     * @throws IOException if we can't create a serial server socket
     */
    public SstcpBridgeManager(final int localPort, final int remotePort, 
    		final SerialProxy proxy, final SstcpConnectionManager manager) throws IOException {
        this.proxy = proxy;
        this.manager = manager;
        this.remotePort = remotePort;
        this.localPort = localPort;
        // The prefix starts every log line this manager and its bridges write.
        this.prefix = "[SSTCP:" + localPort + "->TCP:" + remotePort + "]  ";

        bridges = new HashMap();
        // Requires manager.sstcpControl to be set already, which means the SSTCP connect has run.
        this.serverSocket = new SerialServerSocket(this.manager.sstcpControl, localPort);
        
        log("serial server socket opened on port " + localPort, 2);
        log("new SSTCP -> TCP bridge manager created from " + localPort + " to " + remotePort, 2);
        // The listener thread starts inside the constructor, so the manager accepts connections
        // before the constructor returns. No separate open() is needed.
        startListening(); 
    }       
    
    private void startListening() {
		log("starting listen loop", 0);
        listening = true;
        listenerThread = new Thread(this, "SerialToSocketBridgeManager Listener");
        // Daemon, so a listener blocked in accept does not keep the JVM alive.
        listenerThread.setDaemon(true);
		listenerThread.start();
	}
	
	@Override
	public void stopListening() {
		log("stopping listen loop", 0);
	    listening = false;
	    	    
	 	// listening is cleared before the interrupt so run() treats any resulting IOException as
	 	// shutdown and leaves the loop.
	 	listenerThread.interrupt();
	}
    
    /**
     * currently do nothing on CM disconnect.
     */
    @Override
    public void notifyDisconnected() {
        // Intentionally does nothing; bridges close only through closeAllBridges.
        log("ODCLBM: notifyDisconnected", 3);
    }

    /**
     * close all active bridges we are currently managing.
     */
    @Override
    public synchronized void closeAllBridges() {
        log("ODCLBM: closing all bridges", 2);

        // iterate over a copy, closeBridge removes entries from the map
        for (Iterator i = new ArrayList(bridges.keySet()).iterator(); i.hasNext();) {
            SerialToSocketBridge bridge = (SerialToSocketBridge) i.next();
            closeBridge(bridge);
        }
        log("ODCLBM: all bridges closed", 0);
    }

    /**
     * close this server socket.
     */
    @Override
    public void closeServerSocket() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            log("error closing SSTCP server socket on port " + localPort, 3);
            log(e.toString(), 3);
        }
    }
    
    /**
     * process connections on this socket.
     */
    @Override
    public void run() {
        SerialSocket ss = null;
        while (listening) {
            try {
                // Reset each pass so the catch closes only a socket accepted in this iteration.
                ss = null;
                ss = serverSocket.accept();
				log("SerialToSocketBridgeManager connection received from KVM." + this.localPort, 3);
                openBridge(ss);
            } catch (IOException e) {
                if (ss != null) {
                    try {
                        ss.close();
                    } catch (IOException ie) {
                        // might already be closed
                    }
                }
                if (listening) {
                    log("IOException in SerialToSocketBridgeManager.run()", 3);
                    log(e.toString(), 3);
                } else {
                    log("socket closed in shutdown, exiting listen loop", 0);
                    break;
                }
            }
        }
		// The server socket is closed on every loop exit, even if closeServerSocket already closed
		// it.
		if (serverSocket != null) {
             try {
                 serverSocket.close();
             } catch (IOException ie) {
	            // might already be closed
	         }
        }
        log("SerialToSocketBridgeManager run() done!", 0);
    }

    /**
     * open a bridge around this serial socket.
     * @param socket socket to create a bridge around
     */
    private void openBridge(SerialSocket socket) {
        log("SerialToSocketBridgeManager openBridge() around " + socket.toString(), 2);

        SerialToSocketBridge bridge = null;
        try {
        	// If construction fails, the socket is closed and never added to the map.
        	bridge = new SerialToSocketBridge(socket, this.bufferSize, this);
            log("SerialToSocketBridgeManager bridge created", 0);
        } catch (BridgeException e) {
            try {
                socket.close();
            } catch (IOException ie) {
                log("error closing socket on unconstructed bridge", 3);
                log(ie.toString(), 3);
            }
            // closing socket
            bridge = null;
            return;
        }
        // Key is the bridge, value is its socket; closeBridge looks up and removes entries by
        // bridge.
        synchronized (this) {
            bridges.put(bridge, socket);
        }
    }

    /**
     * log a message.
     *  
     * @param message the message to log
     * @param level the level to log it at
     */
    @Override
    public void log(final String message, final int level) {
        proxy.log(prefix + message, level);
    }

    /**
     * are we logging at this level, yet? ;).
     * @param level level to check
     * @return true if we are
     */
    @Override
    public boolean acceptsLog(final int level) {
        return proxy.acceptsLog(level);
    }

    /**
     * close a bridge we created.
     * @param b bridge to close
     */
    @Override
    public synchronized void closeBridge(AbstractBridge b) {
        log("SerialToSocketBridgeManager closing bridge: " + b.hashCode(), 2);
        // Streams are closed even for a bridge not in the map. In that case the socket close and
        // the removal are skipped.
        b.closeStreams();
        SerialSocket socket = (SerialSocket) bridges.get(b);
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                log("SerialToSocketBridgeManager error closing socket on bridge " + b.hashCode(), 3);
                log(e.toString(), 3);
            }
            bridges.remove(b);
        }
    }

    /**
     * send error message from device.
     * the message is only logged, not sent.
     * @param os OutputStream to use
     * @param code code to send
     * @param info optional error information
     */
    @Override
    public void sendErrorMessage(final OutputStream os, final String code, final String info) {
        // The status node is built only for the log line; os is never written.
        XmlNode msg = new XmlNode("status");
        msg.setAttribute("code", code);
        if (info != null) {
            msg.setAttribute("info", info);
        }
        log("SerialToSocketBridgeManager ignoring request to send error message: " + msg, 3);
    }

    /**
     * notify that we sent bytes through this bridge host.
     * @param bytes number of bytes sent
     */
    @Override
    public synchronized void addSentBytes(int bytes) {
        // Synchronized so the two lanes of a bridge report counts one at a time.
        proxy.incrementBytesSent(bytes);
    }

    /**
     * notify that we received bytes through this bridge host.
     * @param bytes number of bytes received
     */
    @Override
    public synchronized void addReceivedBytes(int bytes) {
        proxy.incrementBytesReceived(bytes);
    }

    /**
     * get the sstcp port we are bridging to.
     * @return the sstcp port we are bridging to
     */
    @Override
    public int getRemotePort() {
        return remotePort;
    }

    /**
     * mark the gui ready.
     */
    @Override
    public void eventSending() {
        proxy.eventSending();
 	}
	
	/**
	 * mark the gui busy.
	 */
	@Override
	public void eventReceiving() {
        proxy.eventReceiving();
    }
	
	/**
	 * get the connection proxy.
	 * @return the proxy we were constructed from
	 */
	@Override
	public SerialProxy getProxy() {
        return proxy;
    }

	/**
	 * getter for sstcpControl.
	 * @return the sstcpControl
	 */
	@Override
	public SerialSocketController getSstcpControl() {
        // Read on each call, so it returns null once the SSTCP connection manager has released its
        // controller.
        return manager.sstcpControl;
    }
}
