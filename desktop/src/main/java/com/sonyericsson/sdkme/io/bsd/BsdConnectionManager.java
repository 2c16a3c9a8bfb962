package com.sonyericsson.sdkme.io.bsd;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.io.sstcp.SerialServerSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Handles BSD socket requests (setup, connect, shutdown) coming in
 * from the phone over a serial connection.
 */
public final class BsdConnectionManager extends Thread {

    /** SerialProxy used for displaying stats and counts in GUI. */
    SerialProxy proxy;

    /** SerialSocketController used for setting up connections. */
    private SerialSocketController tcpConfig;

    /** Connect used for listening for incomming connections. */
    private SerialServerSocket serverSocket;

    /** SerialSocket object used for connecting to phone side.
     *  can handle different connection types.
     */
    private SerialSocket serialConnection;

    /** Thread flag indicating running state. */
    private boolean running = true;

    /** used to read messages coming from the PhoneSide. */
    private InputStream serialInput;

    /** used to pass messages from PcSide to PhoneSide. */
    private OutputStream serialOutput;

    /** Mapping Sockets to an Id. */
    private Map sockets = Collections.synchronizedMap(new HashMap());

    /** The log object. */
    private Logger logger;

    /** Byte buffer for messages. */
    private byte[] msgBuffer;

    /**
     * Creates a BSD Adapter thread.
     * @param tcpConfig the serialSocketController used to created connections
     * @param l - Logger used for messages and info
     * @param proxy SerialProxy used for network stats screen
     */
    public BsdConnectionManager(final SerialSocketController tcpConfig,
                        final Logger l, final SerialProxy proxy) {
        setDaemon(true);
        // The length field is one byte, so a message uses at most 255 bytes of this buffer.
        this.msgBuffer = new byte [512];
        this.tcpConfig = tcpConfig;
        this.logger = l;
        this.proxy = proxy;

        try {
            // Listens for a single phone connection; on failure only a log entry remains.
            this.serverSocket = new SerialServerSocket(this.tcpConfig,
                    16,
                    1, 0);
            logger.log("BsdPcCM() - created server socket: "
                    + this.serverSocket, 0);
        } catch (IOException ex) {
            logger.log("BsdPcCM() - unhandled exception: "
                    + ex.getMessage(), 3);
        }
    }

    /**
     * Listens for BSD messages from the phone.
     * if a setup message is coming, it will create a socket.
     * if other messages it will forward on to the correct socket.
     * Method will block on serialinputStream.read() until msg comes in.
     */
    @Override
    public final void run() {
        logger.log("BsdPcCM().run - called " + this, 0);

        try {
            // Blocks until the phone connects; all requests then come over this one connection.
            this.serialConnection = this.serverSocket.accept();
        } catch (IOException ex) {
            logger.log("BsdPcCM.run(), serialServerSocket.accept()"
                    + " - unhandled exception: "
                    + ex.getMessage(), 3);
            return;
        }

        while (running) {
            int bytesRead = 0;
            try {
                this.serialInput = this.serialConnection.getInputStream();
                this.serialOutput = this.serialConnection.getOutputStream();
                // save type
                int type = this.serialInput.read();
                // save msg length
                int len = this.serialInput.read();

                // A -1 from either read means the phone closed the link, so the loop ends.
                if (type < 0 || len < 0) {
                    logger.log("BsdPcCM.run(), read msg - end of stream "
                            + this, 3);
                    break;
                }
                // The length counts the type and length bytes themselves, so values below 2 are
                // skipped.
                if (len < 2 || len > this.msgBuffer.length) {
                    logger.log("BsdPcCM.run(), read msg - invalid length: "
                            + len, 3);
                    continue;
                }

                this.msgBuffer [0] = (byte) type;
                this.msgBuffer [1] = (byte) len;

                /* how many bytes read */
                while (bytesRead < len - 2) {
                    int n = this.serialInput.read(this.msgBuffer,
                            2 + bytesRead, (len - 2) - bytesRead);
                    if (n < 0) {
                        throw new IOException("end of stream");
                    }
                    bytesRead += n;
                }

                // Type 1 opens a listening socket, 2 connects it to a host, 3 closes it. The
                // buffer is reused, so bytes past len keep the previous message's contents.
                switch (this.msgBuffer [0]) {
                    case 1:
                        setupSocket(this.msgBuffer);
                        break;
                    case 2:
                        connectSocket(this.msgBuffer);
                        break;
                    case 3:
                        shutdownSocket(this.msgBuffer);
                        break;
                    default:
                        logger.log("BsdPcCM.processMsg() -"
                                + " Unrecognized Request: "
                                + this.msgBuffer [0], 3);
                        break;
                }

                /* Used for network bytes stats screen */
                DataListener phoneToPcListener = new SerialPhoneToPcListener(this);
                // Each handled request normally gets a reply of the same length, so header plus
                // body is counted in both directions; e.g. 14 body bytes count as 16 each way.
                phoneToPcListener.onData(bytesRead + 2);

                DataListener pcToPhoneListener = new SerialPcToPhoneListener(this);
                pcToPhoneListener.onData(bytesRead + 2);
            } catch (IOException ex) {
                logger.log("BsdPcCM.run(), read msg - unhandled exception: "
                    + ex.getMessage(), 3);
                // An I/O error ends the loop and the manager stops reading requests.
                break;
            }
        }
        logger.log("BsdPcCM.run() - TERMINATED! " + this,
                0);
    }

    /**
     * Used to create a BsdServerSocket for a given connection.
     * Received from BsdAdapter in Phone and will create a
     * SerialSocket for that connection. Will listen on the correct port.
     * @param msg ServerdSocket request from phone.
     */
    private void setupSocket(final byte[] msg) {
        logger.log("BsdPcCM.setupSocket() called. " + this,
                0);
        // Byte 4 plus 9000 is the local port; the byte is signed, so e.g. 0x80 gives 8872.
        BsdServerSocket bsdSS = new BsdServerSocket(tcpConfig, msg [4]
                + 9000, logger, proxy);
        // Keyed by byte 5 of the setup message; connect requests look the socket up by their byte
        // 6.
        this.sockets.put(new Integer(msg [5]), bsdSS);
        // Start, then sleep(0) yields so the new thread can begin accepting before the reply goes
        // out.
        bsdSS.start();
        // unlocks the other thread
        try {
            this.sleep(0);
        } catch (InterruptedException ex) {
            logger.log("BsdPcCM().setupSocket()"
                    + " - unhandled exception: "
                    + ex.getMessage(), 3);
        }

        /* Switch the data back to the phone */
        msg [0] = (byte) 11;
        // The reply reuses the request buffer: the type becomes 11 and byte 3 becomes 100, sent
        // with the request's own length.
        msg [3] = 100;

        try {
            // The length byte is read unsigned, so lengths from 128 to 255 stay positive.
            this.serialOutput.write(msg, 0, msg [1] & 0xff);
            this.serialOutput.flush();
        } catch (IOException ex) {
            logger.log("BsdPcCM().setupSocket() - unhandled exception: "
                    + ex.getMessage(), 3);
        }
        logger.log("BsdPcCM.setupSocket() return. " + this,
                0);

    }

    /**
     * connectSocket will get the BsdServerSocket object
     * send it the message so it can create a TCP
     * Socket.
     * @param msg BSD protocol message comming in from the phone.
     */
    private void connectSocket(final byte[] msg) {
        logger.log("BsdPcCM().connectSocket() called. This creates TCP Socket "
                + this, 2);
        BsdServerSocket bsdSerialSocket = (BsdServerSocket)
            this.sockets.get(new Integer(msg[6]));
        if (bsdSerialSocket == null) {
            logger.log("BsdPcCM.connectSocket() - Socket is null "
                    + this, 3);
            return;
        }
        // createSocket blocks until the TCP connect finishes, so the reply goes out only after the
        // attempt, whether or not it succeeded.
        bsdSerialSocket.createSocket(msg);

        // Reply type 12, sent back with the request's own length.
        msg[0] = (byte) 12;
        msg[3] = 10;

        try {
            this.serialOutput.write(msg, 0, msg[1] & 0xff);
            this.serialOutput.flush();
        } catch (IOException ex) {
            logger.log("BsdPcCM.connectSocket() - unhandled exception: "
                    + ex.getMessage(), 3);
        }
        logger.log("BsdPcCM().connectSocket() return. " + this,
                0);
    }

    /**
     * Shutdown the specific socket being used by this connection.
     * Will find specific socket based on msg sent from the phone.
     * if no socket returned it will just return.
     * @param msg BSD protocol message coming in from the phone.
     */
    private void shutdownSocket(final byte[] msg) {
        logger.log("BsdPcCM().shutdownSocket() called. "
                + this, 2);

        logger.log("shutdown message " + msg[0] + " [1] "
                + msg[1] + " [2] " + msg[2] + " [3] " + msg[3]
                + " [4] " + msg[4] + " [5] " + msg[5] + " [6] "
                + this, 2);

        // Shutdown requests name the socket in byte 4.
        BsdServerSocket bsdSerialSocket = (BsdServerSocket)
            this.sockets.get(new Integer(msg [4]));
        if (bsdSerialSocket == null) {
            logger.log("BsdPcCM.shutdownSocket() - Socket is null "
                    + this, 3);
        } else {
            // The reply is sent before the socket is shut down.
            msg[0] = (byte) 13;
            msg[3] = 10;
            try {
                this.serialOutput.write(msg, 0, msg[1] & 0xff);
                this.serialOutput.flush();
            } catch (IOException ex) {
                logger.log("BsdPcCM.shutdownSocket() - unhandled exception: "
                        + ex.getMessage(), 3);
            }
            // shutdown sleeps 200 ms on this thread, holding up the message loop for that time.
            bsdSerialSocket.shutdown();
            this.sockets.remove(new Integer(msg [4]));
            logger.log("BsdPcCM().shutdownSocket() return. "
                    + this, 0);
        }
    }

    /**
     * Shutdown the Server Socket used for listening for conns.
     * Will loop through all the other sockets that are tied to connections
     * and shut them down.
     */
    public final void shutdownBsd() {
        logger.log("BsdPcCM().shutdownBSD() called. " + this,
                0);

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
                // intentionally left out
            }
        }

        if (serialConnection != null) {
            try {
                serialConnection.close();
            } catch (IOException ex) {
                // intentionally left out
            }
        }

        if (this.serialInput != null) {
            try {
                this.serialInput.close();
            } catch (IOException ex) {
                //intentionally left out
            }
        }

        if (this.serialOutput != null) {
            try {
                this.serialOutput.close();
            } catch (IOException ex) {
                //intentionally left out
            }
        }

        synchronized (this.sockets) {
            if (!this.sockets.isEmpty()) {
                for (Iterator i = this.sockets.values().iterator(); i.hasNext();) {
                    BsdServerSocket bsdSS = (BsdServerSocket) i.next();
                    // Each shutdown pauses 200 ms, so this takes about 200 ms per open socket.
                    bsdSS.shutdown();
                }
            }
        }
        // Stops this thread object, which ends the message loop even while it is blocked in read.
        this.stop();
        logger.log("BsdPcCM().shutdownBSD() return. " + this,
                0);
    }
}
