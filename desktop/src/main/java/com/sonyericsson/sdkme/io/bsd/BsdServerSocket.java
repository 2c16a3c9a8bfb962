package com.sonyericsson.sdkme.io.bsd;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.io.sstcp.SerialServerSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Server Socket used for BSD Serial Messaging.
 * one msg comming in from Phone will tell me what connection to use.
 * will say TCP/IP host to connect to. and port.
 * PC Side app will handle these TCP/IP serial messages formatted
 * from Phone.
 */
final class BsdServerSocket extends Thread {

    /** A socket id.
     * each one is unique. starts with 1.
     */
    private long socketId;

    /** Used to assign Id's just adds one to topmost. */
    private static int nextId = 1;

    /** Serial server socket listening for the phone connection. */
    private SerialServerSocket serverSocket;

    /** A single socket connection.
     *  from the PC this will be the Phone.
     */
    private SerialSocket tcpConnection;

    /** SerialSocket connection flag, true if tcp connection.
     * established with Phone. */
    private boolean connected;

    /** DataTransferThred, used to copy data from the phone to the
     *  TCP Connection.
     */
    private DataTransferThread phoneToPcTransfer;

    /** DataTransferThred, used to copy data from the TCP Connection
     *  to the phone.
     */
    private DataTransferThread pcToPhoneTransfer;

    /** This is the actual TCP/IP connection. its host will be based
     * off where BSD connect message requested to go to.
     */
    private Socket tcpSocket;

    /** The log obejct. */
    private Logger logger;

    /** Used by the data listeners to tell the Proxy how many
     * sent and received bytes to show as network traffic
     * on GUI.
     * */
    SerialProxy proxy;

    /** flag to indicate shutdown state. */
    private boolean shutdownFlag = false;


    /**
     * Creates a BsdServerSocket, used to start BsdServerSocket
     * for each one of the tcp/ip connections.
     * @param tcpConfig serialSocketController to use
     * @param port Port id to use
     * @param l Logger used for messages and info
     * @param proxy SerialProxy used for network stats screen
     */
    public BsdServerSocket(final SerialSocketController tcpConfig,
                              final int port, final Logger l,
                              final SerialProxy proxy) {
        this.connected = false;
        this.phoneToPcTransfer = null;
        this.pcToPhoneTransfer = null;
        this.tcpSocket = null;
        this.tcpConnection = null;
        setDaemon(true);

        /* Set the current socket id and increment */
        this.socketId = nextId++;

        this.logger = l;
        this.proxy = proxy;
        try {
            // If this fails the error is only logged and the object is still built, with
            // serverSocket left null.
            this.serverSocket = new SerialServerSocket(tcpConfig,
                    port, 1, 0);
            logger.log("BSD[" + socketId
                    + "] - created server socket: " + this, 0);
        } catch (IOException ex) {
            logger.log("BSD[" + socketId
                    + "] - BsdServerSocket() - unhandled exception: "
                    + ex.getMessage(), 3);
        }
    }

    /** get socket id.
     * @return long the id for this Socket
     */
    @Override
    public final long getId() {
        return socketId;
    }

    /**
     * Here is where socket created, inputStream and outputStream data
     * is copied and read from.
     * Phone<->TCP/IP<->PC.
     */
    @Override
    public final void run() {
        logger.log("BSD[" + this.socketId
                + "] - BsdServerSocket.run() - called " + this,
                0);
        InputStream inputSS = null;
        OutputStream outputSS = null;

        /* Read from Serial Socket */
        try {
            // Blocks until the phone side connects; on failure tcpConnection stays null and the
            // check below leads to shutdown.
            if (this.serverSocket != null) {
                this.tcpConnection = this.serverSocket.accept();
            }
        } catch (IOException ex) {
            logger.log("BSD[" + this.socketId
                    + "] - BsdServerSocket.run() - unhandled exception (accept): "
                    + ex.getMessage(), 3);
        }

        try {
            // Waits until createSocket sets connected, which it does even when the TCP connect
            // failed; createSocket never notifies, so the 50 ms timed wait polls the flag.
            synchronized (this) {
                while (!connected) {
                    wait(50);
                    logger.log("BSD[" + this.socketId
                            + "] - BsdServerSocket.run()"
                            + " - Wait for tcpConnection to be true: ",
                            0);
                }
            }
        } catch (InterruptedException ex) {
            // intentionally left out
        }

        // Both ends are needed: a failed accept or a failed TCP connect leads to shutdown instead
        // of starting transfers.
        if (tcpConnection != null && tcpSocket != null) {
            try {

                /* Get the Servers socket */
                inputSS = tcpConnection.getInputStream();
                outputSS = tcpConnection.getOutputStream();
                /* Get the Clients socket */
                InputStream inputCS = tcpSocket.getInputStream();
                OutputStream outputCS = tcpSocket.getOutputStream();

                /* Setup the listeners to send network stats back
                 *  to user using SerialProxy
                 */
                DataListener phoneToPcListener = new TcpPhoneToPcListener(this);
                DataListener pcToPhoneListener = new TcpPcToPhoneListener(this);

                /* Transfer Thread to read from Phone and write to PC. */
                phoneToPcTransfer = new DataTransferThread(inputSS,
                        outputCS, logger, "BSD[" + this.socketId
                        + "]Phone->PC [Write]", this, phoneToPcListener);

                /* Thread to read from PC and Transfer back to Phone. */
                pcToPhoneTransfer = new DataTransferThread(inputCS,
                        outputSS, logger,
                        "BSD[" + this.socketId
                        + "]PC->Phone [Read] ", this, pcToPhoneListener);
                // Each direction copies on its own daemon thread; this thread returns right after
                // starting them.
                phoneToPcTransfer.start();
                pcToPhoneTransfer.start();
            } catch (IOException ex) {

                logger.log("BSD[" + this.socketId
                        + "] - BsdServerSocket.run()"
                        + " - unhandled exception (setup): "
                        + ex.getMessage(), 3);

            }

            logger.log("BSD[" + this.socketId
                    + "] - BsdServerSocket.run() - return ", 0);
        } else {

            logger.log("BSD[" + this.socketId
                    + "] - BsdServerSocket.run() - null sockets ",
                    3);
            // shutdown ends by stopping this thread, so nothing after it runs.
            this.shutdown();
        }

    }

    /**
     * This function creates the TCP/IP socket to the requested host.
     * @param msg connect message from the phone with tcp/ip details.
     */
    public final void createSocket(final byte[] msg) {
        logger.log("BSD[" + this.socketId
                + "] - BsdServerSocket.createSocket() - called ", 3);
        // After shutdown a connect request is ignored and connected is never set.
        if (this.shutdownFlag) {
            logger.log("BSD[" + this.socketId
                    + "] - BsdServerSocket.createSocket() - return (shutdown) ",
                    0);
        } else {
            // The port is little-endian in bytes 4 and 5; e.g. msg[4]=0x50, msg[5]=0x00 gives 80.
            int port = msg[5] & 0xff;
            port = (port << 8) | (msg[4] & 0xff);

            // Byte 1 is the total message length and the host name starts at byte 7; e.g. a length
            // of 16 gives a 9-byte host name.
            int len = (msg[1] & 0xff) - 7;
            // Rejects a length under 7 and one claiming more bytes than the array holds.
            if (len < 0 || len + 7 > msg.length) {
                logger.log("BSD[" + this.socketId
                        + "] - BsdServerSocket.createSocket()"
                        + " - invalid message length: " + (msg[1] & 0xff),
                        3);
            } else {
                byte[] b = new byte[len];

                for (int i = 0; i < len; i++) {
                    b [i] = msg [i + 7];
                }
                try {
                    // Host bytes are decoded with the platform default charset.
                    String host = new String(b);
                    logger.log("Bsd Server Socket, tcp/ip host=" + host
                            + " port=" + port, 2);
                    // Blocks until the connect completes or fails; on failure tcpSocket stays
                    // null.
                    this.tcpSocket = new Socket(host, port);
                } catch (IOException ex) {
                    logger.log("BSD[" + this.socketId
                            + "] - BsdServerSocket.createSocket()"
                            + " - unhandled exception: " + ex.getMessage(),
                            3);
                }
            }

            // Set whether or not the socket was created, so run always stops waiting and then
            // checks tcpSocket itself.
            synchronized (this) {
                this.connected = true;
            }
            logger.log("BSD[" + this.socketId
                    + "] - BsdServerSocket.createSocket() - return ",
                    0);
        }
    }

    /**
     * Used to shutdown this BsdServerSocket kill sockets and pipes.
     */
    public final void shutdown() {
        logger.log("BSD[" + this.socketId
                + "] - BsdServerSocket.shutdown() - called ",
                2);
        // Set first so a later createSocket does not open a new TCP socket.
        this.shutdownFlag = true;

        if (pcToPhoneTransfer != null) {
            logger.log("BSD[" + this.socketId
                    + "] - dataTransferToPhone Stop() - called ",
                    0);
            pcToPhoneTransfer.logThreadCount();
            // stop ends the transfer thread even while it is blocked in read.
            pcToPhoneTransfer.stop();
            pcToPhoneTransfer = null;
        }

        if (phoneToPcTransfer != null) {
            logger.log("BSD[" + this.socketId
                    + "] - dataTransferFromPhone Stop() - called ",
                    0);
            phoneToPcTransfer.logThreadCount();
            phoneToPcTransfer.stop();
            phoneToPcTransfer = null;
        }

        try {
            // sleep is static, so this pauses the calling thread, not this one; the 200 ms lets
            // the stopped transfers end before their sockets are closed.
            this.sleep(200);
        } catch (Exception ex) {
            //intentionally left out
        }

        // Closing the sockets also ends any blocking read on their streams.
        if (tcpSocket != null) {
            try {
                logger.log("BSD[" + this.socketId
                        + "] - tcp.shutdown() - called ", 3);
                tcpSocket.close();
            } catch (IOException ex) {
                //intentionally left out
            }
            tcpSocket = null;
        }

        if (tcpConnection != null) {
            try {
                tcpConnection.close();
            } catch (IOException ex) {
                //intentionally left out
            }
            tcpConnection = null;
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
                //intentionally left out
            }
            serverSocket = null;
        }
        logger.log("BSD[" + this.socketId
                + "] - BsdServerSocket.shutdown() - return ",
                0);
        // Stops this thread object even when shutdown is called from another thread such as the
        // connection manager.
        this.stop();
    }
}
