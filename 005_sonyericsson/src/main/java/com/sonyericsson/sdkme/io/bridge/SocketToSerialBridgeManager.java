package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.common.XmlNode;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController2;
import com.sonyericsson.sdkme.proxy.ConnectionState;
import com.sonyericsson.sdkme.proxy.ProxyException;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Collaborates with a ServerSocket and a SerialProxy to establish bridges
 * bet a server socket and the SSTCP port on the phone:
 * <p>
 * 1) listens on a specified TCP/IP port for incoming local socket connections
 * </p>
 * <p>
 * 2) opens a bridge for each accepted socket so that data flowing on that
 * socket goes out and comes in on the SSTCP port on the phone.
 * </p>
 */
public class SocketToSerialBridgeManager implements BridgeHost,  Runnable {

    // allows control of connections to phone
    private SerialProxy proxy;

    // address of port to listen on
    int port;

    // address of resources on phone
    int sstcpPort;

    // open bridges, with value being the incoming socket at the other end of
    // the bridge
    Map bridges = null;

    /**
     * Null until open(), so getSstcpHost() must not be called before open().
     */
    private SstcpConnectionManager settings;

    // string to prepend to log messages to help identify bridge
    String logPrefix;

    private ServerSocket serverSocket = null;

    boolean listening = false;

    Thread listenerThread;

    // maps port numbers to locks used to keep at most one active connection per port
    //      keys are remote port numbers (Integers) of connections, values are arbitrary objects
/* package */    Map portLocks;

    // buffer size to use for transfers bet tool and device
    int bufferSize = 1024;

    /**
     * constructor
     * @param  proxy the SerialProxy instance that is controlling this bridge
     */
    public SocketToSerialBridgeManager(int port, int sstcpPort, SerialProxy proxy)
                                                throws IOException {

        // save the proxy
        this.proxy = proxy;

        // save port numbers
        this.port = port;
        this.sstcpPort = sstcpPort;

        // collection of bridges
        bridges = new HashMap();

        // collection of locks for endpoints (to prevent simultaneous connections to phone)
        portLocks = new HashMap();

        // open server socket to listen for incoming connections
        try {
            // Bound in the constructor, before open() starts listening. A bind failure is rethrown
            // with the port prefixed, for example "Port 2800 Address already in use".
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            throw new IOException("Port " + port + " " + e.getMessage());
        }

    }

    /**
     * getter for SerialProxy being run by this manager
     * @return the proxy
     */
    @Override
    public final SerialProxy getProxy() {
        return proxy;
    }

    /**
     * getter for ServerSocket being managed by this bridge manager
     * @return the server socket
     */
    public final ServerSocket getServerSocket() {
        return serverSocket;
    }

    public void open() {

        // Throws ClassCastException if the singleton is not an SstcpConnectionManager.
        settings = (SstcpConnectionManager) ConnectionManager.getInstance();
        // For port 2800 and sstcpPort 5 this gives "[Local host:2800->SSTCP:5]  ".
        logPrefix = "[" + "Local host" + ":" + port + "->" + "SSTCP:" + sstcpPort + "]" + "  ";

        log("server socket opened on port " + serverSocket.getLocalPort(), 2);

        log("new Local host -> SSTCP bridge manager created from " + port + " to " + sstcpPort, 2);

        // loop and process incoming connections spawning bridges to serial ports
        // on the device
        startListening(logPrefix);
    }

    /**
     * Accepts incoming connections on localhost, checks that it's ok to
     * connect. Sends an error back to the would-be connector if there is a
     * problem.
     * 
     * @return the socket connected to the localhost if all goes well
     * @throws ProxyException if the connection is rejected or not connected
     * @throws IOException if there is a problem accepting the connection
     */
    final Socket acceptConnection() throws ProxyException, IOException {
        Socket socket;
        // Blocks until a client connects. Closing the server socket ends the wait with an
        // IOException.
        socket = this.serverSocket.accept();

        // Reject all non-localhost connections
        if (!socket.getInetAddress().equals(InetAddress.getLocalHost())
                && !socket.getInetAddress().equals(InetAddress.getByName("127.0.0.1"))) {
            // Non-local peers get no error reply. The ProxyException keeps run() looping.
            socket.close();
            String message = "external connection from " + socket.getInetAddress() + " rejected";
            log(message, 3);
            throw new ProxyException(message);
        } else {
            if (proxy.getConnectionState().equals(ConnectionState.DISCONNECTED)
                    || proxy.getConnectionState().equals(ConnectionState.DISCONNECTING)) {
                String message = "Returning error b/c not connected";
                log(message, 3);
                // Tells the tool it is not connected with status code "6" before rejecting.
                sendProxyError(socket, "6", null);
                throw new ProxyException(message);
            } else if (proxy.getConnectionState().equals(
                    ConnectionState.CONNECTING)) {
                // Poll every 50 ms with no time limit until startup is safe or the proxy is
                // DISCONNECTED. An interrupt only logs.
                while (!proxy.isStartupSafe()
                        && !proxy.getConnectionState().equals(ConnectionState.DISCONNECTED)) {
                    // Wait for connection to finalize
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        log("Interrupted while waiting for startup connection", 3);
                    }
                }
                if (proxy.getConnectionState().equals(
                        ConnectionState.DISCONNECTED)) {
                    String message = "Returning error b/c not connected";
                    log(message, 3);
                    sendProxyError(socket, "6", null);
                    throw new ProxyException(message);
                }
            }
        }
        return socket;
    }

    /**
     * loop/thread listing for connections to server socket creating bridges
     * @param bridgeID human readable id of the port that the bridge will serve
     */
    public void startListening(String bridgeID) {
        log("starting listen loop", 0);
        listening = true;
        // Unlike the KDWP listener this thread is not a daemon.
        listenerThread = new Thread(this, "SocketToSerialBridgeManagerListener: " + bridgeID);
        listenerThread.start();
    }

    @Override
    public final void stop() {
        log("stopping listen loop", 0);
        listening = false;
        // The interrupt ends a startup-wait sleep. A blocked accept() ends only when the server
        // socket is closed.
        listenerThread.interrupt();
    }

    @Override
    public final void notifyDisconnected() {
    }

    /**
     * close all active bridges
     */
    @Override
    public synchronized final void closeAllBridges() {
        log("closing all bridges", 2);
        // iterate over a copy since closing a bridge removes it from the map
        for (Iterator i = new ArrayList(bridges.keySet()).iterator(); i.hasNext();) {
            // Keys are the bridges and values their client sockets.
            AbstractBridge b = (AbstractBridge) i.next();
            closeBridge(b);
        }
        log("all bridges closed", 0);
    }

    @Override
    public final void closeServerSocket() {
        if (serverSocket != null)
            try {
                serverSocket.close();
            } catch (IOException e) {
                log("error closing TCP/IP server socket on port " + port, 3);
                log(e.toString(), 3);
            }
    }

    /**
     * loop listening for incoming connections from a tool spawning a bridge
     * between each connection and the serial port on the phone
     */
    @Override
    public void run() {

        while (listening) {
            try {
                Socket socket;

                // ProxyException marks a rejected connection that is already logged, so the loop
                // just continues.
                socket = acceptConnection();
                log("new connection accepted on " + socket.toString(), 3);

                // incoming has made contact
                openBridge2(socket);

            } catch (ProxyException e) {
                // message already printed out in method
            } catch (IOException e) {
                // listening is false when stop() caused the close, so the exception means a normal
                // exit.
                if (listening) {
                    log("IOException in SocketToSerialBridgeManager.run()", 3);
                    log(e.toString(), 3);
                } else {
                    log("SocketToSerialBridgeManager socket closed in shutdown, exiting listen loop", 2);
                }
            }
        }
    }

    @Override
    public final void log(String s, int logLevel) {
        proxy.log2(logPrefix + s, logLevel);
    }

    @Override
    public final boolean acceptsLog(int logLevel) {
        return proxy.isLogLevelEnabled(logLevel);
    }

    /**
     * create a SocketToSerialBridge for the specified incoming
     */
    private void openBridge2(Socket s) {

        log("openBridge() around " + s.toString(), 2);

        /* ================================================================
         * We serialize access here by finding the remote port that is used
         * for the connection and locking on that port, so only one
         * bridge per port can be open at once.
         * ================================================================ */
        Integer logicalPortID = new Integer(s.getPort());
        // Keyed by the remote port of the accepted socket. The same monitor guards closeBridge(),
        // so registration and release never interleave.
        synchronized (portLocks) {
            Object portLock = portLocks.get(logicalPortID);
            if (portLock != null) { // port is locked
                do {
                    synchronized (portLocks) { // waiting releases the map so closeBridge() can run
                        try {
                            log("openBridge() locking, port busy " + logicalPortID, 3);
                            // wait for closed notification, with a 1 second
                            // timeout
                            portLocks.wait(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Re-read after each notify or 1 second timeout. The loop ends once
                    // closeBridge() has removed the entry.
                    portLock = portLocks.get(logicalPortID);
                } while (portLock != null);
                log("openBridge() unlocked, grabbing port " + logicalPortID, 3);
            }

            try {
                // create a new one
                SocketToSerialBridge b = new SocketToSerialBridge(s, bufferSize, this);
                b.open();
                log("bridge created", 2);

                // register bridge in collection of open connections and port locks
                bridges.put(b, s);
                // The lock entry is added only after open() succeeds, so a failed bridge leaves no
                // entry to block later openers.
                portLocks.put(logicalPortID, new Object()); // lock phone port

            } catch (BridgeException be) {
                // the bridge could not be constructed, close client socket
                try {
                    s.close();
                } catch (IOException ioe) {
                    log("error closing socket on unconstructed bridge", 1);
                    log(ioe.toString(), 1);
                }
            }
        }

    }

    @Override
    public final void closeBridge(AbstractBridge b) {

        // Same monitor as openBridge2(), so the bridges map and portLocks change together.
        synchronized (portLocks) {

            log("SocketToSerialBridgeManager closing bridge: " + b.hashCode(), 2);

            b.closeStreams();

            // remove from collection of open ones
            Socket s = (Socket) bridges.get(b);

            if (s != null) {
                Integer logicalPortID = new Integer(s.getPort());
                Object portLock = portLocks.get(logicalPortID);
                if (portLock != null) { // there is a lock for this port
                    // release the port lock and wake up waiting openers
                    log("closeBridge() port " + logicalPortID + " closed, notifying lock", 2);
                    // Removed before notifying, so woken waiters that re-read the map find the
                    // port free.
                    portLocks.remove(logicalPortID);
                    portLocks.notifyAll();
                }

                try {
                    s.close();
                } catch (IOException e) {
                    log("error closing socket on bridge " + b.hashCode(), 3);
                    log(e.toString(), 3);
                }
                // remove from collection of open bridges
                bridges.remove(b);

            }
        }
    }

    private void sendProxyError(Socket socket, String code, String text) {
        OutputStream outputStream = null;

        try {
            // If the stream cannot be obtained, the socket is closed and no message is sent.
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            log("error getting stream to tool for proxy error message", 3);
            log("code was: " + code, 0);
            log("info was: " + text, 0);
            log(e.toString(), 3);
            try {
                socket.close();
            } catch (IOException e1) {
                log("error closing socket on error message", 3);
                log(e1.toString(), 3);
            }
            return;
        }

        sendErrorMessage(outputStream, code, null);
        try {
            socket.close();
        } catch (IOException e) {
            log("error closing socket on error message", 3);
            log(e.toString(), 3);
        }
    }

    /**
     * sends message to tool to let it know of errors
     * @param o the stream to which to send the error message
     * @param code the error code to use
     * @param text additional error info
     */
    @Override
    public final void sendErrorMessage(OutputStream o, String code, String text) {
        XmlNode statusMessage = new XmlNode("status");
        statusMessage.setAttribute("code", code);
        if (text != null) {
            statusMessage.setAttribute("info", text);
        }

        // log before trying to send so we can see data dump even if
        // connection breaks
        log("sending error message: " + statusMessage, 2);

        try {
            // Writes the serialized status, then flushes so it reaches the tool at once. A write
            // failure is only logged.
            o.write(statusMessage.serialize(false));
            o.flush();
        } catch (IOException e) {
            log("IOException returning error code to tool. Exception=" + e, 2);
            log("Error would have been: " + statusMessage, 0);
        }
    }

    /**
     * add to bytes transferred by represented port bridges
     */
    @Override
    public synchronized final void addSentBytes(int bytes) {
        // Synchronized so counts from the lanes of several bridges reach the proxy one at a time.
        proxy.addSentBytes(bytes);
    }

    /**
     * add to bytes received by represented port bridges
     */
    @Override
    public synchronized final void addReceivedBytes(int bytes) {
        proxy.addReceivedBytes(bytes);
    }

    @Override
    public final void eventSending() {
        this.proxy.guiSetReady();
    }

    @Override
    public final void eventReceiving() {
        this.proxy.guiSetBusy();
    }

    @Override
    public final int getSstcpPort() {
        return this.sstcpPort;
    }

    /**
     * gives bridges access to the SSTCP controller
     */
    @Override
    public final SerialSocketController2 getSstcpHost() {
        return settings.sstcpControl;
    }

}
