/*
 * Listens on a local TCP port and wraps each accepted connection in a SocketToSerialBridge that
 * carries the traffic through a SerialProxy, with this class as the bridge's manager. The
 * constructor binds the server socket, and init() must then run: it sets the connection manager
 * and log prefix and starts a listener thread that loops in run(). Each accepted socket is
 * screened by serverSocketAccept() for a local source address and a usable proxy state, then
 * handed to openBridge(). The bridges and portLocks maps are shared between the listener thread
 * and the close methods, and every change to them happens while holding the portLocks monitor.
 */
package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.proxy.SerialProxy;
import com.sonyericsson.sdkme.proxy.SerialProxyException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SocketToSerialBridgeManager implements BridgeManager, Runnable {
    SerialProxy proxy;
    
    int localPort, remotePort;
    String logPrefix;
    
    /**
     * Each open bridge mapped to its accepted socket; closeBridge uses it to find the socket to
     * close, and closeAllBridges enumerates its keys.
     */
    Map<SocketToPhoneBridge, Socket> bridges = null;
    private SSTCPConnectionManager conManager;
    private ServerSocket serverSocket = null;
    
    /**
     * Volatile so the listener thread sees the false written by stopListening() on another thread.
     */
    volatile boolean listening = false;
    Thread thread;
    
    /**
     * Keyed by the client's source port; an entry means a bridge for that port is still open. The
     * map itself is both the lock and the wait/notify monitor, and only the presence of a value
     * matters.
     */
    Map<Integer,Object> portLocks;
    
    /**
     * Buffer size handed to every new SocketToSerialBridge.
     */
    int bufferSize = 1024;
    
    public SocketToSerialBridgeManager(int localPort, int remotePort, SerialProxy proxy) throws IOException {
        this.proxy = proxy;
        this.localPort = localPort;
        this.remotePort = remotePort;
        bridges = new HashMap<SocketToPhoneBridge, Socket>();
        portLocks = new HashMap<Integer,Object>();
        
        try {
            serverSocket = new ServerSocket(localPort);
        } catch (IOException ioe) {
            // Rethrows with the port number prepended; only the original message is kept, not the
            // exception as a cause.
            throw new IOException("Port " + localPort + " " + ioe.getMessage());
        }
    	
    }
    
    @Override
    public SerialProxy getProxy() {
        return proxy;
    }
    
    public ServerSocket getServerSocket() {
        return serverSocket;
    }
    
    public void init() {
        
        // The cast throws ClassCastException unless the shared instance is an
        // SSTCPConnectionManager; getSerialSocketController() relies on this field, so it cannot
        // be used before init().
        conManager = (SSTCPConnectionManager) ConnectionManager.getInstance();
        // The prefix is set only here, so any log call made before init() begins with the text
        // "null".
        logPrefix = "[Local host:" + localPort + "->SSTCP:" + remotePort + "]  ";
        
        log("server socket opened on port " + serverSocket.getLocalPort(), 2);
        log("new Local host -> SSTCP bridge manager created from " + localPort + " to " + remotePort, 2);
        
        startListening(logPrefix);
        
    }
    
    
    /**
     * Wait for new connection on the server socket.
     * @return Socket which accepted new connection.
     * @throws IOException In case that socket
     *         sees problematic connection.
     */
    Socket serverSocketAccept() throws IOException, SerialProxyException {
        Socket socket = serverSocket.accept();
        // reject any connections from IPs other than 127.0.0.1
        InetAddress addr = socket.getInetAddress();
        if(!addr.equals(InetAddress.getLocalHost()) && !addr.equals(InetAddress.getByName("127.0.0.1"))) {
            socket.close();
            String msg = "external connection from " + addr + " rejected";
            log(msg, 3);
            throw new SerialProxyException(msg);
        } else {
            // don't allow incoming connections unless the proxy is connected
            if (proxy.getConnectionState().equals(SerialProxy.ConnectionStatus.DISCONNECTED) || proxy.getConnectionState().equals(SerialProxy.ConnectionStatus.DISCONNECTING)) {
                String msg = "Returning error b/c not connected";
                log(msg, 3);
                // Code "6" goes to the client as a status element, and the overload taking a
                // Socket then closes the socket.
                sendErrorMessage(socket, "6", null);
                throw new SerialProxyException(msg);
            } else if(proxy.getConnectionState().equals(SerialProxy.ConnectionStatus.CONNECTING)) {
                // wait until the connection is safe to use or has dropped
                while(!proxy.isStartupSafe() && !proxy.getConnectionState().equals(SerialProxy.ConnectionStatus.DISCONNECTED)) {
                    try {
                        Thread.sleep(50);
                    } catch(InterruptedException ie) {
                        log("Interrupted while waiting for startup connection", 3);
                    }
                }
                // After the wait, only DISCONNECTED is refused; any other state lets the
                // connection through.
                if (proxy.getConnectionState().equals(SerialProxy.ConnectionStatus.DISCONNECTED)) {
                    String msg = "Returning error b/c not connected";
                    log(msg, 3);
                    sendErrorMessage(socket, "6", null);
                    throw new SerialProxyException(msg);
                }
            }
        }
        return socket;
    }
    
    public void startListening(String connId) {
        log("starting listen loop", 0);
        listening = true;
        thread = new Thread(this, "SocketToSerialBridgeManagerListener: " + connId);
        thread.start();
        
    }
    
    @Override
    public void stopListening() {
        log("stopping listen loop", 0);
        listening = false;
        // Interrupting does not unblock ServerSocket.accept(); the loop ends when accept() returns
        // or throws, for example after closeServerSocket(), whose IOException run() then logs as a
        // shutdown because listening is already false.
        thread.interrupt();
        
    }
    
    @Override
    public void notifyDisconnected() {
    }
    
    @Override
    public synchronized void closeAllBridges() {
        log("closing all bridges", 2);
        // iterate over a copy since closeBridge removes entries from the map
        ArrayList<SocketToPhoneBridge> copy;
        // Copies the keys under the lock because closeBridge() removes map entries while this loop
        // runs.
        synchronized (portLocks) {
            copy = new ArrayList<SocketToPhoneBridge>(bridges.keySet());
        }
        for (Bridge bridge : copy) {
            closeBridge(bridge);
        }
        log("all bridges closed", 0);
    }
    
    @Override
    public void closeServerSocket() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ioe) {
                log("error closing TCP/IP server socket on port " + localPort, 3);
                log(ioe.toString(), 3);
            }
        }
        
    }
    
    @Override
    public void run() {
        while (listening) {
            try {
                Socket socket = serverSocketAccept();
                
                log("new connection accepted on " + socket.toString(), 3);
                // openBridge runs on this listener thread, so while it waits for a busy port no
                // further connections are accepted.
                openBridge(socket);
                
            } catch (SerialProxyException spe) {
                //the serversocketaccept will log it
            } catch (IOException ioe) {
                // With listening still true, an IOException is a real accept or setup error; with
                // it false, it is the expected result of closing the server socket.
                if (listening) {
                    log("IOException in SocketToSerialBridgeManager.run()", 3);
                    log(ioe.toString(), 3);
                } else {
                    log("SocketToSerialBridgeManager socket closed in shutdown, exiting listen loop", 2);
                }
            }
        }
    }
    
    
    @Override
    public void log(String msg, int priority) {
        proxy.log(logPrefix + msg, priority);
    }
    
    @Override
    public boolean acceptsLog(int priority) {
        return proxy.acceptsLog(priority);
    }
    
    /**
     * Has to be called when new socket connection is established.
     * It will open a bridge to this socket.
     * @param socket the newly accepted connection
     */
    private void openBridge(Socket socket) {
        log("openBridge() around " + socket.toString(), 2);
        SocketToSerialBridge bridge;
        // Keyed by the remote (client) port, not the local listening port.
        Integer portInt = new Integer(socket.getPort());
        synchronized(portLocks) {
            Object socketLock = portLocks.get(portInt);
            if(socketLock!=null) {
                // wait() releases the portLocks monitor so closeBridge() can remove the entry and
                // call notifyAll(); the 1000 ms timeout re-checks the map even without a
                // notification, and the nested synchronized block simply re-enters the monitor
                // already held.
                while(socketLock!=null) {
                    synchronized(portLocks) {
                        try {
                            log("openBridge() locking, port busy " + portInt, 3);
                            portLocks.wait(1000);	
                        } catch (InterruptedException ie) {
                            // do nothing
                        }
                    } 
                    socketLock = portLocks.get(portInt);
                }
                //if we get here it means the old bridge has went down after all
                log("openBridge() unlocked, grabbing port " + portInt, 3);
            }
            //obtain the lock on the port
            try {
                // If the constructor or setupBridge() throws BridgeException, the socket is closed
                // and neither map is changed.
                bridge = new SocketToSerialBridge(socket, bufferSize, this);
                bridge.setupBridge();
                log("bridge created", 2);
                bridges.put(bridge, socket);
                // Registering the port marks it busy, so a later connection from the same client
                // port waits in the loop above until this bridge closes.
                portLocks.put(portInt, new Object()); 
            } catch (BridgeException be) {
                try {
                    socket.close();
                } catch (IOException ioe) {
                    log("error closing socket on unconstructed bridge", 1);
                    log(ioe.toString(), 1);
                }
            }
        }
    }
    
    
    /** Close resources for a single bridge */
    @Override
    public void closeBridge(Bridge bridge) {
        synchronized(portLocks) {
            log("SocketToSerialBridgeManager closing bridge: " + bridge.hashCode(), 2);
            // cleanUp() runs even for a bridge that is not in the map, so a repeated close only
            // repeats cleanUp().
            bridge.cleanUp();
            Socket socket = bridges.get(bridge);
            if (socket != null) {
                // Removing the port entry and notifying wakes any openBridge() call waiting for
                // that port.
                Integer portInt = new Integer(socket.getPort());
                Object socketLock = portLocks.get(portInt);
                if(socketLock!=null) {
                    log("closeBridge() port " + portInt + " closed, notifying lock", 2);
                    portLocks.remove(portInt);
                    portLocks.notifyAll();
                }
                try {
                    socket.close();
                } catch (IOException ioe) {
                    log("error closing socket on bridge " + bridge.hashCode(), 3);
                    log(ioe.toString(), 3);
                }
                // Removed last, so a second closeBridge() for the same bridge finds no socket and
                // skips the port and socket steps.
                bridges.remove(bridge);
            }
        }
    }
    
    /**
     * The socket is closed after the message is written, or at once when its output stream
     * cannot be obtained.
     */
    protected void sendErrorMessage(Socket socket, String code, 
            String info) {
        OutputStream os = null;
        try {
            os = socket.getOutputStream();
        } catch (IOException ioe) {
            log("error getting stream to tool for proxy error message", 3);
            log("code was: " + code, 0);
            log("info was: " + info, 0);
            log(ioe.toString(), 3);
            try {
                socket.close();
            } catch (IOException iioe) {
                log("error closing socket on error message", 3);
                log(iioe.toString(), 3);
            }
            // Returns without sending anything when the stream cannot be obtained.
            return;	
        }
        
        // The socket is closed afterwards even if writing failed, since the OutputStream overload
        // catches its own IOException.
        sendErrorMessage(os, code, info);
        try {
            socket.close();
        } catch (IOException ioe) {
            log("error closing socket on error message", 3);
            log(ioe.toString(), 3);
        }
    }
    
    
    @Override
    public void sendErrorMessage(OutputStream os, String code, 
            String info) {
        // The reply is a "status" node with a "code" attribute and an "info" attribute only when
        // info is not null.
        SimpleNode response = new SimpleNode("status");
        response.addAttribute("code", code);
        if (info != null) {
            response.addAttribute("info", info);
        }
        
        log("sending error message: " + response, 2);
        try {
            os.write(response.toXML());
            // Flushes so the status reaches the client before the caller closes the socket.
            os.flush();
        } catch (IOException ioe) {
            log("IOException returning error code to tool. Exception=" + ioe, 2);
            log("Error would have been: " + response, 0);
        } 
    }
    
    @Override
    public synchronized void incrementBytesSent(int bytes) {
        proxy.incrementBytesSent(bytes);
    }
    
    @Override
    public synchronized void incrementBytesReceived(int bytes) {
        proxy.incrementBytesReceived(bytes);
    }
    
    @Override
    public void eventSending() {
        proxy.eventSending();
    }
    
    @Override
    public void eventReceiving() {
        proxy.eventReceiving();
    }
    
    @Override
    public int getFromPort() {
        return localPort;
    }
    
    @Override
    public int getToPort() {
        return remotePort;
    }
    
    @Override
    public SerialSocketController getSerialSocketController() {
        return conManager.getSerialSocketController();
    }
    
}
