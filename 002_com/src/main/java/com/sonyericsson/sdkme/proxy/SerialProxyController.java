package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * This class provides a TCP/IP client-server architecture for controlling a
 * serial proxy. Each accepted connection carries one command line.
 */
public final class SerialProxyController implements Runnable {
    /**
     * Requests the current state of the serial proxy.
     */
    public static String statusCommand = "STATUS";
    /**
     * Requests a connection attempt if the serial proxy is idle.
     */
    public static String connectCommand = "CONNECT";
    /**
     * Requests the phone currently used by the serial proxy.
     */
    public static String phoneCommand = "PHONE";
    /**
     * Mark the serial line as sending data to the phone.
     */
    public static String sendingCommand = "SENDING";
    /**
     * Mark the serial line as receiving data from the phone.
     */
    public static String receivingCommand = "RECEIVING";
    /**
     * Exit the proxy when this command is issued.
     */
    public static String shutdownCommand = "SHUTDOWN";

    /**
     * Logger for controller messages.
     */
    private Logger logger;
    /**
     * The port on which this controller listens for connections.
     */
    private int port;
    /**
     * The server socket on which this controller listens for connections.
     */
    private ServerSocket serverSocket;
    /**
     * Stores whether the current controller has been stopped, i.e. whether
     * the serial proxy controlled by it is stopped.
     */
    private boolean stopped = true;
    /**
     * Thread running the controller, listening for new connections.
     */
    private Thread thread;
    /**
     * Proxy controlled by this controller.
     */
    private SerialProxy proxy;

    /**
     * Create a new serial proxy controller on a particular port.
     *
     * @param proxy  Proxy to control.
     * @param port   Port to listen for new connections on.
     * @param logger Logger to use.
     */
    SerialProxyController(SerialProxy proxy, int port, Logger logger) {
        // Each accepted local connection carries one newline-terminated command. Unknown commands
        // get no reply and the socket is simply closed.
        this.proxy = proxy;
        this.port = port;
        this.logger = logger;

        try {
            // Backlog of 1, since commands are handled one at a time.
            serverSocket = new ServerSocket(port, 1);
        } catch (IOException e) {
            // No thread is started, and isStopped() reports true.
            stopped = true;
            return;
        }
        try {
            // No timeout on the accept() call - no real need to worry
            // about it.
            serverSocket.setSoTimeout(0);
        } catch (SocketException e1) {
            // Not a problem: ignore.
        }
        // Cleared before the thread starts, and run() never sets it back.
        stopped = false;
        thread = new Thread(this, "Proxy Controller");
        try {
            // The controller for the serial proxy is a daemon thread.
            thread.setDaemon(true);
            thread.start();
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Getter for the <code>stopped</code> flag.
     *
     * @return <code>true</code> if the controller has been stopped (proxy is
     *         stopped), <code>false</code> otherwise.
     */
    final boolean isStopped() {
        return stopped;
    }

    // Accepts connections and handles one command per connection.
    public final void run() {
        try {
            while (true) {
                Socket commandSocket = serverSocket.accept();
                InetAddress clientAddr = commandSocket.getInetAddress();
                if (!isLocalAddress(clientAddr)) {
                    commandSocket.close();
                    logger.log("SerialProxyController: external connection "
                            + "from " + clientAddr + " rejected", 3);
                    continue;
                }
                logger.log("SerialProxyController: socket accepted "
                        + "on port: " + port, 2);
                try {
                BufferedReader is = new BufferedReader(
                        new InputStreamReader(
                                commandSocket.getInputStream()));
                // Matching is exact and case-sensitive. A null line, meaning end of stream before
                // any line, is ignored.
                String command = is.readLine();
                if (command != null) {
                    logger.log("SerialProxyController: Command "
                            + "'" + command + "'",
                            2);
                    if (statusCommand.equals(command)) {
                        // Sent without a trailing newline. sendResponse() closes the output
                        // stream, which also closes the socket, so the close below is a repeat.
                        sendResponse(commandSocket, SerialProxy.stateName(proxy.getState()));
                    } else if (phoneCommand.equals(command)) {
                        sendResponse(
                                commandSocket,
                                (SerialProxy.phoneName == null ? "NONE"
                                        : SerialProxy.phoneName));
                    } else if (sendingCommand.equals(command)) {
                        // If user has flagged data is being sent to the
                        // phone.
                        proxy.setState(4);
                    } else if (receivingCommand.equals(command)) {
                        // If user has flagged data is being received from the
                        // phone.
                        proxy.setState(5);
                    } else if (connectCommand.equals(command)) {
                        reconnectIfIdle();
                        // "OK" is sent whether or not a connection attempt was made.
                        sendResponse(commandSocket, "OK");
                    } else if (shutdownCommand.equals(command)) {
                        try {
                            // The socket is closed before shutdown, so the client gets no reply.
                            // Exit code 1 is used only if shutdown throws.
                            commandSocket.close();
                            proxy.shutdown();
                        } catch (Exception e) {
                            logger.log("Exception on shutdown: "
                                    + e, 3);
                            System.exit(1);
                        }
                        System.exit(0);
                    }
                }
                commandSocket.close();
                logger.log("SerialProxyController: socket closed on "
                        + "port: " + port, 2);
                } catch (IOException e) {
                    logger.log("SerialProxyController: command connection "
                            + "failed: " + e, 3);
                    try {
                        commandSocket.close();
                    } catch (IOException e2) {
                        // Ignore.
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception ends the controller thread, and no further commands are accepted.
            logger
                    .log("Exception in SerialProxyController.run(): "
                            + e, 0);
            return;
        }
    }

    /**
     * Send <code>response</code> back over <code>connection</code>.
     *
     * @param connection Socket to write the response to.
     * @param response   Text to send.
     * @throws IOException if writing fails.
     */
    private final void sendResponse(final Socket connection,
            final String response) throws IOException {
        BufferedOutputStream os = new BufferedOutputStream(
                connection.getOutputStream());
        // Encoded with the platform default charset.
        os.write(response.getBytes());
        os.flush();
        os.close();
    }

    /**
     * Checks whether <code>addr</code> belongs to this machine.
     *
     * @param addr Address of the connecting client.
     * @return <code>true</code> if the address is a loopback address or the
     *         address of the local host.
     */
    private static boolean isLocalAddress(InetAddress addr) {
        if (addr == null) {
            return false;
        }
        // Any loopback address is accepted, as well as the local host's own address. A failed
        // lookup counts as not local.
        if (addr.isLoopbackAddress()) {
            return true;
        }
        try {
            return addr.equals(InetAddress.getLocalHost());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Make a reconnection attempt to the phone if the serial proxy is in the
     * IDLE state.
     */
    private final void reconnectIfIdle() {
        // If we're idle, attempt to connect.
        if (proxy.getState() == 0) {
            // Only in state 0. In any other state, CONNECT does nothing.
            proxy.connect(false);
        }
    }
}
