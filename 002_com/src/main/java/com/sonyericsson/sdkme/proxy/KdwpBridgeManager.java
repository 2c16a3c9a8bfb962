package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.io.sstcp.SstcpConnection;
import com.sonyericsson.sdkme.io.sstcp.SstcpServerSocket;
import com.sonyericsson.sdkme.tools.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Runs one listen thread. Each pass waits for an SSTCP signal, then opens a TCP server for one
 * local client and bridges that client.
 */
public final class KdwpBridgeManager implements com.sonyericsson.sdkme.proxy.BridgeManager,
        Runnable {
    /**
     * The SerialProxy that created the bridge manager.
     */
    SerialProxy proxy;

    /**
     * The TCP/IP port to listen for connections on.
     */
    int port;

    /**
     * The remote port to listen for connections on.
     */
    int remotePort;

    /**
     * Prefix attached to all logging messages to help identify their
     * source.
     */
    String logPrefix;

    /**
     * A map of all bridges created by this manager. This is required so that
     * the bridge can be closed correctly.
     */
    Hashtable bridges = null;

    /**
     * TCP/IP server socket on which connections are received.
     */
    private ServerSocket serverSocket;

    /**
     * SSTCP server socket on which connections are received.
     */
    private SstcpServerSocket sstcpListener;

    /**
     * Flag set when the manager is running.
     */
    boolean running = false;

    /**
     * Thread on which the listen loop runs.
     */
    Thread listenThread;

    /**
     * Default network buffer size for bridge connections.
     */
    int bufferSize = 1024;

    /**
     * Construct a bridge manager between a TCP/IP port and an SSTCP port.
     * Once the bridge manager is constructed, the listen loop will be
     * running and it will not be necessary to call <code>start()</code>.
     *
     * @param p Parent proxy object.
     */
    public KdwpBridgeManager(final int tcpPort, final int rport,
            SerialProxy p) {
        proxy = p;
        port = tcpPort;
        remotePort = rport;
        // For example, port 8000 and remotePort 2800 give "[TCP:8000->SSTCP:2800]  ".
        logPrefix = "[TCP:" + port + "->SSTCP:" + remotePort + "]  ";
        bridges = new Hashtable();
        log("new KDWP bridge manager created from " + port + " to "
                + remotePort, 2);

        // The thread is started here. Calling start() again would run a second listen loop on the
        // same ports.
        start();
    }

    /**
     * Start listening for new connections.
     */
    public final void start() {
        log("starting listen loop", 0);
        running = true;

        listenThread = new Thread(this);
        // A daemon thread, so it does not keep the JVM alive.
        listenThread.setDaemon(true);
        listenThread.start();
    }

    /**
     * Stop listening for new connections by clearing the running flag and
     * interrupting the listen thread.
     */
    public final void stop() {
        log("stopping listen loop", 0);
        running = false;

        // The loop checks running only at the top of each pass. A blocking accept() only returns
        // when its socket is closed, for example by closeServerSocket().
        listenThread.interrupt();
    }

    /**
     * Called when the target device has been disconnected. This manager
     * only logs the notification.
     */
    public final void notifyDisconnected() {
        log("KDWPBM: notifyDisconnected", 3);
    }

    /**
     * Closes all open bridges.
     */
    public final synchronized void closeAllBridges() {
        log("KDWPBM: closing all bridges", 2);
        for (Enumeration e = bridges.keys(); e.hasMoreElements();) {
            closeBridge((KdwpBridge) e.nextElement());
        }
        log("KDWPBM: all bridges closed", 2);
    }

    /**
     * Closes the TCP/IP server socket.
     */
    public final void closeServerSocket() {
        try {
            if (serverSocket != null) {
                log("KdwpBridgeManager close of TCP/IP server socket on port "
                        + port, 3);
                serverSocket.close();
            }
        } catch (IOException e) {
            log("error closing TCP/IP server socket on port " + port,
                    3);
            log(e.toString(), 3);
        }
    }

    /**
     * Waits on both the SSTCP and TCP/IP sockets and creates a bridge on the
     * TCP/IP connection when both are active. The flow is:
     * <ul>
     * <li>Open an SSTCP connection and accept a connection.</li>
     * <li>Open a TCP/IP connection and accept a local connection.</li>
     * <li>If the serial proxy is still starting up, wait for it.</li>
     * <li>Create a new <code>KdwpBridge</code> to service communication
     * between the two connections.</li>
     * </ul>
     */
    public final void run() {
        // Each pass creates fresh SSTCP and TCP server sockets and closes both before the next
        // pass.
        while (running) {
            sstcpListener = null;
            SstcpConnection sstcpConnection = null;
            try {
                log("KdwpBridgeManager waiting for signal from KVM on port "
                        + remotePort + " ...", 3);
                sstcpListener = new SstcpServerSocket(this.getSstcpSource(),
                        remotePort);
                sstcpConnection = sstcpListener.accept();

                log("KdwpBridgeManager signal received from KVM." + remotePort,
                        3);
            } catch (IOException e) {
                log("KdwpBridgeManager[1] caught exception: " + e,
                        3);
                log("KdwpBridgeManager failed to open SSTCP port: "
                        + remotePort + ". Exiting run loop.",
                        3);
                // An SSTCP failure ends the listen thread for good. running is left true.
                return;
            } finally {
                // Close the SSTCP connection so that it can be opened
                // again without error.
                if (sstcpConnection != null) {
                    try {
                        sstcpConnection.close();
                    } catch (IOException e) {
                        // Ignore - we don't care at this point :-)
                    }
                }
                if (sstcpListener != null) {
                    try {
                        sstcpListener.close();
                    } catch (IOException e) {
                        // Ignore: can't do anything about it now.
                    }
                }
            }

            // TCP/IP Server socket from which the client connects.
            serverSocket = null;
            Socket s = null;
            try {
                log("KdwpBridgeManager creating TCP/IP server socket on port "
                        + port + " ...", 0);
                serverSocket = new ServerSocket(port);
                log("KdwpBridgeManager TCP/IP server socket opened on port "
                        + serverSocket.getLocalPort(), 3);
            } catch (IOException e1) {
                log(
                        "KdwpBridgeManager[2] caught exception: " + e1,
                        3);
                // Retries from the SSTCP wait, so another signal is needed before the TCP port is
                // tried again.
                continue;
            }
            try {
                // Address of the client.
                InetAddress clientAddr = null;

                s = serverSocket.accept();
                clientAddr = s.getInetAddress();
                if (!clientAddr.equals(InetAddress.getLocalHost())
                        && !clientAddr.equals(InetAddress.getByName(
                                "127.0.0.1"))) {
                    s.close();
                    serverSocket.close();
                    log("external connection from " + clientAddr
                            + " rejected", 3);
                    continue;
                }
                // States 0 and 3 are both reported as DISCONNECTED and refused.
                if (proxy.getState() == 0 || proxy.getState() == 3) {
                    s.close();
                    serverSocket.close();
                    log("KdwpBridgeManager closing connection from "
                            + clientAddr
                            + ", proxy state = DISCONNECTED.",
                            3);
                    continue;
                }
                if (proxy.getState() == 1) {
                    // wait until the proxy has finished starting up
                    while (!proxy.isStartupComplete() && proxy.getState() != 0) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                            log("Interrupted while waiting for startup connection",
                                    3);
                        }
                    }
                    if (proxy.getState() == 0) {
                        s.close();
                        serverSocket.close();
                        log("KdwpBridgeManager closing connection from "
                                + clientAddr
                                + ", proxy state = DISCONNECTED.",
                                3);
                        continue;
                    }
                }
                log("KdwpBridgeManager new bridge created around "
                        + s.toString(), 2);
                // The bridge keeps the accepted socket. The server socket closed in the finally
                // block below does not close it.
                openBridge2(s);
            } catch (IOException e) {
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException e1) {
                        // Ignore. Who cares?
                    }
                }
                // A false running flag means the socket was closed during shutdown, so this is not
                // treated as an error.
                if (running) {
                    log("IOException in KdwpBridgeManager.run()",
                            3);
                    log(e.toString(), 3);
                } else {
                    log(
                            "socket closed in shutdown, exiting listen loop",
                            0);
                }
            } finally {
                // Runs on every path, including the continue statements above, so each pass
                // releases the TCP port.
                if (this.serverSocket != null) {
                    try {
                        this.serverSocket.close();
                    } catch (IOException e1) {
                        // Um... we can't exactly do anything about it!
                    }
                }
            }
        }
        log("KdwpBridgeManager run() done!", 0);
    }

    /**
     * Log a message at the specified level, prefixing it with the port
     * numbers.
     *
     * @param message Message to log.
     * @param level   Logging level for this message.
     */
    public final void log(String message, int level) {
        proxy.log(logPrefix + message, level);
    }

    /**
     * Creates a new bridge around the socket and records it. If the bridge
     * cannot be created the socket is closed. No exceptions are thrown.
     */
    private final void openBridge2(Socket s) {
        log("KdwpBridgeManager openBridge() around " + s.toString(),
                3);
        try {
            KdwpBridge kdwpBridge = new KdwpBridge(s, bufferSize,
                    this);
            log("KdwpBridgeManager bridge created", 0);
            // The bridge is mapped to its socket so that closeBridge() can close the socket as
            // well.
            bridges.put(kdwpBridge, s);

        } catch (BridgeCreationException e) {
            // Bridge creation failed: close the socket and
            // carry on.
            try {
                s.close();
            } catch (IOException e1) {
                // Um. Not our problem:
                log("error closing socket on unconstructed "
                        + "bridge", 3);
                log(e1.toString(), 3);
            }
        }
    }

    /**
     * Closes the specified bridge.
     *
     * @param b The bridge to close.
     */
    public final void closeBridge(Bridge b) {
        log("KdwpBridgeManager closing bridge: " + b.hashCode(),
                3);
        b.close();
        // For a bridge not in the map, only b.close() takes effect.
        Socket s = (Socket) bridges.get(b);
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                log("KdwpBridgeManager error closing socket on bridge "
                        + b.hashCode(), 3);
                log(e.toString(), 3);
            }
            bridges.remove(b);
        }
    }

    /**
     * Ignores any requests to send an error message via the bridge manager
     * exit stream; the message is only logged.
     */
    public final void sendErrorMessage(OutputStream exitStream,
            String code, String errorInformation) {
        // The response is built only so it can be logged. exitStream is never written.
        Response response = new Response("status");
        response.addAttribute("code", code);
        if (errorInformation != null) {
            response.addAttribute("info", errorInformation);
        }
        log("KdwpBridgeManager ignoring request to send error message: "
                + response, 1);
    }

    /**
     * Passes control to the serial proxy to set the state of the specified
     * pin.
     *
     * @param pin ID of the pin to set.
     */
    public final synchronized void setPinState(int pin) {
        proxy.setPinState(pin);
    }

    /**
     * Passes control to the serial proxy to clear the state of the specified
     * pin.
     *
     * @param pin ID of the pin to clear.
     */
    public final synchronized void clearPinState(int pin) {
        proxy.clearPinState(pin);
    }

    final public void flushStream() {
        this.proxy.flush();
    }

    final public void resetConnection() {
        this.proxy.resetConnection();
    }

    public final int getRemotePort() {
        return remotePort;
    }

    /**
     * Get the socket controller of the proxy controlling this manager.
     *
     * @return Socket controller of the serial proxy.
     */
    public final SerialSocketController getSstcpSource() {
        return proxy.getSocketController();
    }
}
