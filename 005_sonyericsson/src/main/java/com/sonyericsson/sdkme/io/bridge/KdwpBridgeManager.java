package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.common.XmlNode;
import com.sonyericsson.sdkme.io.sstcp.SerialServerSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocket2;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController2;
import com.sonyericsson.sdkme.proxy.ConnectionState;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Waits for the KVM to signal on an SSTCP serial port, then opens a TCP/IP
 * server socket on the tool port and opens a bridge around the accepted local
 * connection, to bridge TCP/IP data and SSTCP data for the port.
 */
public final class KdwpBridgeManager implements BridgeHost, Runnable {

    // allows control of connections to phone
    private SerialProxy proxy;

    // address of port to listen on
    private int tcpPort;

    // address of resources on phone
    private int sstcpPort;

    // open bridges, with value being the incoming socket at the other end of
    // the bridge
    private Map bridges = null;

    /**
     * Supplies the SSTCP controller used to open the serial server socket, and handed to bridges
     * through getSstcpHost().
     */
    private SstcpConnectionManager settings;

    // string to prepend to log messages to help identify bridge
    private String logPrefix;

    private ServerSocket serverSocket;

    private SerialServerSocket sstcpServer;

    /**
     * Cleared by stopListening(). It is checked between passes of the loop, and after an IOException to
     * tell a shutdown close apart from a real error.
     */
    private volatile boolean running = false;

    private Thread listenerThread;

    // buffer size to use for transfers bet tool and device
    private int bufferSize = 1024;

    /**
     * constructor
     */
    public KdwpBridgeManager(int tcpPort, int sstcpPort, SerialProxy proxy,
            SstcpConnectionManager settings) {

        this.proxy = proxy;
        this.settings = settings;
        this.tcpPort = tcpPort;
        this.sstcpPort = sstcpPort;
        // For tcpPort 2800 and sstcpPort 5 the prefix is "[TCP:2800->SSTCP:5]  ".
        logPrefix = "[" + "TCP:" + tcpPort + "->" + "SSTCP:" + sstcpPort + "]" + "  ";
        bridges = Collections.synchronizedMap(new HashMap());

        log("new KDWP bridge manager created from " + tcpPort + " to " + sstcpPort, 2);

        log("starting listen loop", 0);
        // Set before the thread starts, otherwise run() could see false and exit at once.
        running = true;
        listenerThread = new Thread(this, "KdwpBridgeManager listener");
        // Daemon, so a listener still blocked in accept does not keep the JVM alive.
        listenerThread.setDaemon(true);
        listenerThread.start();

    }

    @Override
    public final void stopListening() {
        log("stopping listen loop", 0);
        running = false;
        // The interrupt ends a pending 50 ms sleep in run(). A blocked ServerSocket.accept() is
        // not woken by an interrupt, only by closing the socket through closeServerSocket().
        listenerThread.interrupt();
    }

    /**
     * only logs the notification
     */
    @Override
    public final void notifyDisconnected() {
        log("KDWPBM: notifyDisconnected", 3);
    }

    /**
     * close all active bridges
     */
    @Override
    public synchronized final void closeAllBridges() {
        log("KDWPBM: closing all bridges", 2);
        // iterate over a copy since closing a bridge removes it from the map
        for (Iterator i = new ArrayList(bridges.keySet()).iterator(); i.hasNext();) {
            // Keys are the bridges. Only SocketToSerialBridge instances are put in by
            // openBridge().
            SocketToSerialBridge b = (SocketToSerialBridge) i.next();
            closeBridge(b);
        }
        log("KDWPBM: all bridges closed", 2);
    }

    @Override
    public final void closeServerSocket() {
        try {
            if (serverSocket != null) {
                log("KdwpBridgeManager close of TCP/IP server socket on port " + tcpPort, 3);
                serverSocket.close();
            }
        } catch (IOException e) {
            log("error closing TCP/IP server socket on port " + tcpPort, 3);
            log(e.toString(), 3);
        }
    }

    /**
     * loop listening for connections until stopped or the SSTCP port can't
     * be opened.
     */
    @Override
    public final void run() {

        // Each pass waits for one KVM signal, opens the TCP port, accepts one connection and
        // closes the TCP port again, so every tool connection needs a new signal.
        while (running) {
            // wait for the KVM to signal on the SSTCP port
            sstcpServer = null;
            SerialSocket2 s = null;
            try {
                log("KdwpBridgeManager waiting for signal from KVM on port " + sstcpPort + " ...", 3);
                sstcpServer = new SerialServerSocket(settings.sstcpControl, sstcpPort);
                // The accepted serial socket only carries the signal. It and its server are closed
                // in the finally block and carry no data.
                s = sstcpServer.accept2();
                log("KdwpBridgeManager signal received from KVM." + sstcpPort, 3);
            } catch (IOException e) {
                log("KdwpBridgeManager[1] caught exception: " + e, 3);
                log("KdwpBridgeManager failed to open SSTCP port: " + sstcpPort
                        + ". Exiting run loop.", 3);
                // A failure on the SSTCP side ends the loop for good, while a TCP bind failure
                // below retries.
                return;
            } finally {
                try {
                    if (s != null) {
                        s.close();
                    }
                } catch (IOException e) {
                }

                try {
                    if (sstcpServer != null) {
                        sstcpServer.close();
                    }
                } catch (IOException e) {
                }
            }

            serverSocket = null;
            Socket incoming = null;

            try {
                log("KdwpBridgeManager creating TCP/IP server socket on port " + tcpPort + " ...", 0);
                // The TCP port is bound only between the KVM signal and the first accepted
                // connection.
                serverSocket = new ServerSocket(tcpPort);
                log("KdwpBridgeManager TCP/IP server socket opened on port "
                        + serverSocket.getLocalPort(), 3);
            } catch (IOException e) {
                log("KdwpBridgeManager[2] caught exception: " + e, 3);
                // Retrying means waiting for another KVM signal first.
                continue;
            }

            try {
                incoming = serverSocket.accept();

                // Reject all non-localhost connections
                if (!incoming.getInetAddress().equals(InetAddress.getLocalHost())
                        && !incoming.getInetAddress().equals(
                                InetAddress.getByName("127.0.0.1"))) {
                    incoming.close();
                    serverSocket.close();
                    String message = "external connection from " + incoming.getInetAddress()
                            + " rejected";
                    log(message, 3);
                } else if (proxy.getConnectionState().equals(ConnectionState.DISCONNECTED)
                        || proxy.getConnectionState().equals(ConnectionState.DISCONNECTING)) {
                    incoming.close();
                    serverSocket.close();
                    String message = "KdwpBridgeManager closing connection from "
                            + incoming.getInetAddress() + ", proxy state = DISCONNECTED.";
                    log(message, 3);
                } else {

                    // while connecting, wait until startup is safe or the
                    // proxy disconnects
                    boolean ok = false;
                    // While CONNECTING, poll every 50 ms until startup is safe or the proxy
                    // reaches DISCONNECTED. There is no time limit, and an interrupt only logs.
                    if (proxy.getConnectionState().equals(ConnectionState.CONNECTING)) {
                        while (!proxy.isStartupSafe()
                                && !proxy.getConnectionState().equals(
                                        ConnectionState.DISCONNECTED)) {
                            // Wait for connection to finalize
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                log("Interrupted while waiting for startup connection", 3);
                            }
                        }
                        if (proxy.getConnectionState().equals(ConnectionState.DISCONNECTED)) {
                            incoming.close();
                            serverSocket.close();
                            String message = "KdwpBridgeManager closing connection from "
                                    + incoming.getInetAddress() + ", proxy state = DISCONNECTED.";
                            log(message, 3);
                            // ok true here means the socket was already closed, so no bridge is
                            // opened below.
                            ok = true;
                        }
                    }
                    if (!ok) {
                        // new connection created
                        log("KdwpBridgeManager new bridge created around " + incoming.toString(), 2);
                        // Only the server socket is closed in the finally block. The accepted
                        // socket stays open and is owned by the bridge.
                        openBridge(incoming);
                    }
                }
            } catch (IOException e) {
                if (incoming != null) {
                    try {
                        incoming.close();
                    } catch (IOException e2) {
                    }
                }
                // running is false when stopListening() caused the close, so the exception is a normal exit
                // rather than an error.
                if (running) {
                    log("IOException in KdwpBridgeManager.run()", 3);
                    log(e.toString(), 3);
                } else {
                    log("socket closed in shutdown, exiting listen loop", 0);
                }
            } finally {
                // Always closes the TCP server socket, so a pass serves at most one tool
                // connection.
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                    }
                }
            }

        }
        log("KdwpBridgeManager run() done!", 0);
    }

    /**
     * create a SocketToSerialBridge for the specified incoming socket
     */
    private void openBridge(Socket s) {
        log("KdwpBridgeManager openBridge() around " + s.toString(), 3);
        try {
            SocketToSerialBridge b = new SocketToSerialBridge(s, bufferSize, this);
            b.open();
            log("KdwpBridgeManager bridge created", 0);
            // Registered only after open() succeeds. On BridgeException the socket is closed and
            // nothing is stored.
            bridges.put(b, s);
        } catch (BridgeException be) {
            try {
                s.close();
            } catch (IOException ioe) {
                log("error closing socket on unconstructed bridge", 3);
                log(ioe.toString(), 3);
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

    @Override
    public final void closeBridge(AbstractBridge b) {
        log("KdwpBridgeManager closing bridge: " + b.hashCode(), 3);

        // Streams close first. The socket is closed and the entry removed only when the bridge is
        // registered.
        b.closeStreams();

        // remove from collection of open ones
        Socket s = (Socket) bridges.get(b);
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                log("KdwpBridgeManager error closing socket on bridge " + b.hashCode(), 3);
                log(e.toString(), 3);
            }
            // remove from collection of open bridges
            bridges.remove(b);
        }
    }

    /**
     * logs the error message that would be sent to the tool; nothing is sent
     * @param o the stream to which to send the error message
     * @param code the error code to use
     * @param text additional error info
     */
    @Override
    public final void sendErrorMessage(OutputStream o, String code, String text) {
        // The code attribute is always set and info only when text is non-null. The stream o is
        // never written.
        XmlNode statusMessage = new XmlNode("status");
        statusMessage.setAttribute("code", code);
        if (text != null) {
            statusMessage.setAttribute("info", text);
        }

        log("KdwpBridgeManager ignoring request to send error message: " + statusMessage, 1);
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
        proxy.guiSetReady();
    }

    @Override
    public final void eventReceiving() {
        proxy.guiSetBusy();
    }

    @Override
    public final int getSstcpPort() {
        return sstcpPort;
    }

    @Override
    public final SerialProxy getProxy() {
        return proxy;
    }

    /**
     * return the SSTCP controller of the connection settings
     */
    @Override
    public final SerialSocketController2 getSstcpHost() {
        return settings.sstcpControl;
    }
}
