package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.io.sstcp.SerialServerSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridge manager for KDWP debugging connections.
 * <p>
 * It waits for a signal from the KVM on a serial socket port,
 * then listens on a local TCP/IP port for a tool connection
 * and opens a socket-to-serial bridge around the accepted socket.
 * Only connections from the local host are accepted.
 * </p>
 */
public class KdwpBridgeManager implements BridgeManager, Runnable {

    /** The serial proxy this manager belongs to. */
    SerialProxy proxy;
    /** The TCP/IP port number to listen on. */
    int tcpipPort;
    /** The SSTCP port number to wait for the KVM signal on. */
    int sstcpPort;
    /** Prefix for log messages relating to this manager. */
    String logPrefix;
    /** All bridges managed by this class. */
    Map<SocketToSerialBridge, Socket> bridges = null;
    /** The manager providing SerialSocketControllers. */
    private SSTCPConnectionManager conManager;
    /** Listening server socket. */
    private ServerSocket serverSocket;

    /** the server socket that is listening on the serial socket port */
    private SerialServerSocket serialServerSocket;
    /** Signal that its time to listen. */
    volatile boolean listening = false;
    /** Thread this manager is running in. */
    Thread thread;
    /** For accepted bridges, the buffer size. */
    int bufferSize = 1024;

    /**
     * Create a new KdwpBridgeManager, which will listen for tool connections
     * on the specified <code>tcpipPort</code>
     * after a signal from the KVM on <code>sstcpOnPort</code>.
     * The listener thread is started immediately.
     *
     * @param tcpipPort the tool side TCP port to listen on
     * @param sstcpOnPort the serial socket port to wait for the KVM signal on
     * @param proxy the owning proxy
     * @param conManager the manager providing the serial socket controller
     */
    public KdwpBridgeManager(int tcpipPort, int sstcpOnPort,
            SerialProxy proxy, SSTCPConnectionManager conManager) {
        this.proxy = proxy;
        this.conManager = conManager;
        this.tcpipPort = tcpipPort;
        this.sstcpPort = sstcpOnPort;
        this.logPrefix = "[TCP:" + tcpipPort + "->SSTCP:" + sstcpOnPort + "]  ";

        this.bridges = Collections.synchronizedMap(new HashMap<SocketToSerialBridge, Socket>());

        log("new KDWP bridge manager created from " + tcpipPort
                + " to " + sstcpOnPort, 2);

        // The listener thread starts here, after every field it reads has been set, so nothing
        // should be assigned after this call.
        startListening();
    }

    /**
     * Start the run loop in a new thread.
     * This method is called by the constructor,
     * so there should be no reason to call it manually.
     *
     * Creates a new daemon listener thread and calls its <tt>start()</tt> method.
     *
     * @see #run()
     */
    public void startListening() {
        log("starting listen loop", 0);
        listening = true;
        thread = new Thread(this, "KdwpBridgeManager listener");
        // A daemon thread, so a listener still blocked in accept does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stop the listen loop and interrupt the listener thread.
     */
    public void stopListening() {
        log("stopping listen loop", 0);
        listening = false;
        // The interrupt only reaches the 50 ms sleep in the startup wait. A blocked accept ends
        // when closeServerSocket closes the socket; run() then sees listening false and leaves the
        // loop.
        thread.interrupt();
    }

    /**
     * Part of the BridgeManager interface; only logs the event.
     */
    public void notifyDisconnected() {
        log("KDWPBM: notifyDisconnected", 3);
    }

    /**
     * Close all bridge instances managed by this instance.
     */
    public synchronized void closeAllBridges() {
        log("KDWPBM: closing all bridges", 2);

        // copy the keys, closeBridge removes entries from the map
        for (SocketToSerialBridge b : new ArrayList<SocketToSerialBridge>(bridges.keySet())) {
            closeBridge(b);
        }

        log("KDWPBM: all bridges closed", 2);
    }

    /**
     * Close the server socket.
     */
    public void closeServerSocket() {
        try {
            if (serverSocket != null) {
                log("KdwpBridgeManager close of TCP/IP server "
                        + "socket on port " + tcpipPort, 3);
                serverSocket.close();
            }
        } catch (IOException e) {
            log("error closing TCP/IP server socket on port " + tcpipPort, 3);
            log(e.toString(), 3);
        }
    }

    /**
     * Wait for a signal from the KVM on the SSTCP port,
     * then listen for a tool connection on the TCP/IP port.
     *
     * Connections from other hosts, or arriving while the proxy
     * is disconnected, are closed. Otherwise a bridge is created
     * around the accepted TCP socket.
     * The loop exits if the SSTCP port cannot be opened.
     */
    public void run() {
        while (listening) {
            // Reset each round so the finally block closes only what this round opened.
            serialServerSocket = null;
            SerialSocket signalSocket = null;
            try {
                log("KdwpBridgeManager waiting for signal from "
                        + "KVM on port " + sstcpPort + " ...", 3);
                serialServerSocket = new SerialServerSocket(
                        getSerialSocketController(), sstcpPort);
                // The accepted serial socket is only a signal that the KVM wants a tool; it is
                // closed straight away in the finally block.
                signalSocket = serialServerSocket.accept();
                log("KdwpBridgeManager signal received from KVM."
                        + sstcpPort, 3);
            } catch (IOException e) {
                log("KdwpBridgeManager[1] caught exception: " + e, 3);
                log("KdwpBridgeManager failed to open SSTCP port: "
                        + sstcpPort + ". Exiting run loop.", 3);
                // Any SSTCP failure ends the listener for good, with no retry. The finally block
                // still runs before the return.
                return;
            } finally {
                if (signalSocket != null) {
                    try {
                        signalSocket.close();
                    } catch (IOException e) {
                    }
                }
                if (serialServerSocket != null) {
                    try {
                        serialServerSocket.close();
                    } catch (IOException e) {
                    }
                }
            }

            // A field rather than a local so that closeServerSocket, called from another thread,
            // can close it and unblock accept.
            serverSocket = null;
            Socket socketToTool = null;
            try {
                log("KdwpBridgeManager creating TCP/IP server socket on port "
                        + tcpipPort + " ...", 0);
                // A new server socket is opened for each KVM signal and closed in the finally
                // block below, so one signal admits at most one tool connection.
                serverSocket = new ServerSocket(tcpipPort);
                log("KdwpBridgeManager TCP/IP server socket opened on "
                        + "port " + serverSocket.getLocalPort(), 3);
            } catch (IOException e) {
                log("KdwpBridgeManager[2] caught exception: " + e, 3);
                // Goes back to waiting for a new KVM signal, not to a second bind attempt.
                continue;
            }
            try {
                socketToTool = serverSocket.accept();
                InetAddress connectingAddr = socketToTool.getInetAddress();
                if (!connectingAddr.equals(
                        InetAddress.getLocalHost())
                        && !connectingAddr.equals(
                                InetAddress.getByName("127.0.0.1"))) {
                    // The loop then waits for the next KVM signal; the finally block closes the
                    // server socket again, which is harmless.
                    socketToTool.close();
                    serverSocket.close();
                    log("external connection from " + connectingAddr
                            + " rejected", 3);
                } else if (proxy.getConnectionState().equals(
                        SerialProxy.ConnectionStatus.DISCONNECTED)
                        || proxy.getConnectionState().equals(
                                SerialProxy.ConnectionStatus.DISCONNECTING)) {
                    socketToTool.close();
                    serverSocket.close();
                    log("KdwpBridgeManager closing connection from "
                            + connectingAddr
                            + ", proxy state = DISCONNECTED.", 3);
                    continue;
                } else {
                    if (proxy.getConnectionState().equals(
                            SerialProxy.ConnectionStatus.CONNECTING)) {
                        // This polls every 50 ms with no timeout. An interrupt is only logged and
                        // the polling goes on. Only DISCONNECTED ends the wait early.
                        while (!proxy.isStartupSafe()
                                && !proxy.getConnectionState().equals(
                                        SerialProxy.ConnectionStatus
                                                .DISCONNECTED)) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                log("Interrupted while waiting for "
                                        + "startup connection", 3);
                            }
                        }
                        if (proxy.getConnectionState().equals(
                                SerialProxy.ConnectionStatus.DISCONNECTED)) {
                            socketToTool.close();
                            serverSocket.close();
                            log("KdwpBridgeManager closing connection from "
                                    + connectingAddr + ", proxy state = "
                                    + "DISCONNECTED.", 3);
                            continue;
                        }
                    }
                    log("KdwpBridgeManager new bridge created around "
                            + socketToTool.toString(), 2);
                    // The tool socket now belongs to the bridge map and stays open, while the
                    // server socket is still closed in the finally block.
                    this.openBridge(socketToTool);
                }
            } catch (IOException e) {
                // Closes only the tool socket; the finally block below takes care of the server
                // socket.
                if (socketToTool != null) {
                    try {
                        socketToTool.close();
                    } catch (IOException ex) {
                        //ignore
                    }
                }
                // If listening is false, the exception came from a shutdown closing the server
                // socket, so the loop ends. Otherwise the error is logged and the loop waits for a
                // new signal.
                if (this.listening) {
                    log("IOException in KdwpBridgeManager.run()", 3);
                    log(e.toString(), 3);
                } else {
                    log("socket closed in shutdown, exiting listen loop", 0);
                    break;
                }
            } finally {
                // This always runs, including on continue and break, so the TCP port is never held
                // between rounds.
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        log("KdwpBridgeManager run() done!", 0);
    }

    /**
     * Send a log message through our owning proxy.
     *
     * @param msg the message
     * @param priority the level of this message
     * @see SerialProxy#log(String, int)
     * @see SerialProxy#acceptsLog(int)
     */
    public void log(String msg, int priority) {
        proxy.log(logPrefix + msg, priority);
    }

    /**
     * Check the proxy log level.
     *
     * @param priority the desired priority
     * @return whether the current log level can show this priority
     * @see SerialProxy#log(String, int)
     * @see SerialProxy#acceptsLog(int)
     */
    public boolean acceptsLog(int priority) {
        return proxy.acceptsLog(priority);
    }

    /**
     * Open a new bridge from the provided socket.
     *
     * @param s the socket to create a bridge around
     */
    private void openBridge(Socket s) {
        log("KdwpBridgeManager openBridge() around " + s.toString(), 3);
        SocketToSerialBridge bridge;
        try {
            // The bridge enters the map only when setupBridge succeeds. A failed bridge is never
            // tracked, and its socket is closed below.
            bridge = new SocketToSerialBridge(s, this.bufferSize, this);
            bridge.setupBridge();
            log("KdwpBridgeManager bridge created", 0);
            this.bridges.put(bridge, s);
        } catch (BridgeException e) {
            //the bridge SHOULD have done its own cleanup
            try {
                s.close();
            } catch (IOException ex) {
                log("error closing socket on unconstructed bridge", 3);
                log(ex.toString(), 3);
            }
        }
    }

    /**
     * Close the passed bridge and its connections.
     *
     * @param bridge the bridge to close
     */
    public void closeBridge(Bridge bridge) {
        log("KdwpBridgeManager closing bridge: " + bridge.hashCode(), 3);
        //this SHOULD close all streams on this bridge
        bridge.cleanUp();
        // Only bridges found in the map have their socket closed and their entry removed. For any
        // other bridge, cleanUp is the only effect.
        Socket s = this.bridges.get(bridge);
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                log("KdwpBridgeManager error closing socket on bridge "
                        + bridge.hashCode(), 3);
                log(e.toString(), 3);
            }
            this.bridges.remove(bridge);
        }
    }

    /**
     * Build the XML error message
     * <code>&lt;status code="" info=""&gt;</code>
     * and log it; nothing is sent on the stream.
     *
     * @param os the stream the message was requested for
     * @param code the code of the error
     * @param message the description of the error, or null
     * @see com.sonyericsson.sdkme.common.SimpleNode
     */
    public void sendErrorMessage(OutputStream os, String code, String message) {
        // The output stream is never written. The message is built only for the log line.
        SimpleNode response = new SimpleNode("status");
        response.addAttribute("code", code);
        if (message != null) {
            response.addAttribute("info", message);
        }
        log("KdwpBridgeManager ignoring request to send "
                + "error message: " + response, 1);
    }

    /**
     * Increment the total number of bytes sent
     * by all managers owned by our proxy.
     *
     * @param toAdd the number of bytes to add
     * @see SerialProxy#incrementBytesSent(int)
     * @see Bridge.BridgeLane#run()
     */
    public synchronized void incrementBytesSent(int toAdd) {
        this.proxy.incrementBytesSent(toAdd);
    }

    /**
     * Increment the total number of bytes received
     * by all managers owned by our proxy.
     *
     * @param toAdd the number of bytes to add
     * @see SerialProxy#incrementBytesReceived(int)
     * @see Bridge.BridgeLane#run()
     */
    public synchronized void incrementBytesReceived(int toAdd) {
        this.proxy.incrementBytesReceived(toAdd);
    }

    /**
     * Raise the sending trigger on our proxy.
     *
     * @see SerialProxy#eventSending()
     */
    public void eventSending() {
        this.proxy.eventSending();
    }

    /**
     * Raise the receiving trigger on our proxy.
     *
     * @see SerialProxy#eventReceiving()
     */
    public void eventReceiving() {
        this.proxy.eventReceiving();
    }

    /**
     * Get the TCP/IP port for this manager.
     *
     * @return the listening port
     */
    public int getFromPort() {
        return this.tcpipPort;
    }

    /**
     * Get the SSTCP server port for this manager.
     *
     * @return the SSTCP port
     */
    public int getToPort() {
        return this.sstcpPort;
    }

    /**
     * Gain access to our owning proxy.
     *
     * @return a reference to our proxy
     */
    public SerialProxy getProxy() {
        return proxy;
    }

    /**
     * Get the serial socket controller from our connection manager.
     *
     * @return a serial socket controller
     */
    public SerialSocketController getSerialSocketController() {
        return this.conManager.getSerialSocketController();
    }

}
