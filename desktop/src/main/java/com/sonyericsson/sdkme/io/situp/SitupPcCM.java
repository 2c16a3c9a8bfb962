/*
 * Runs a daemon thread that accepts one serial link on a fixed channel and serves socket requests
 * that a client on the phone sends over it, so the phone can use TCP and UDP sockets and name
 * lookups through the PC. run reads one command byte at a time and dispatches to a handle_ method,
 * which reads that command's fixed-layout arguments from the same stream, acts on a java.net
 * socket, and writes a reply with a send_ or sendMessage method before the next command byte is
 * read. Open sockets live in a map from a one-byte connection id to a Socket or DatagramSocket,
 * and ids come from a static counter returned in CONNECT_OK. Multi-byte integers travel least
 * significant byte first, and IPv4 addresses arrive and leave in reverse of Java's network order.
 */
package com.sonyericsson.sdkme.io.situp;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.io.sstcp.SerialServerSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Command manager for Situp interface. This class keeps the
 * connection to a client application on the Java ME device.
 */
public class SitupPcCM extends Thread {

    /**
     * Receives byte counts and direction events for every message; its static
     * setAbnormalThreadTermination is called when run fails.
     */
    private SerialProxy proxy;
    /**
     * Cleared by kill from another thread; volatile so run sees the change. It is checked only
     * between commands, so a thread blocked in a read keeps running until that read returns or
     * fails.
     */
    private volatile boolean keepRunning = true;
    /**
     * Starts true; run clears it on each pass and sets it again only after more than 10
     * consecutive unknown command bytes, which makes the outer loop close the session and accept a
     * new link.
     */
    private boolean restart = true;

    private SerialSocketController serialSocketController;
    private SerialServerSocket serialServerSocket;

    /**
     * The serial link to the phone, replaced on each accept; its two streams below are the only
     * channel to the phone.
     */
    private SerialSocket serialSocket;
    /**
     * Every handler reads its arguments from here right after run has read the command byte, so a
     * handler that reads too few or too many bytes misaligns all later commands.
     */
    private InputStream inputStream;
    private OutputStream outputStream;

    private Logger logger;

    /**
     * Maps a boxed connection id to a Socket from CONNECT or a DatagramSocket from UDP_CONNECT.
     * Handlers look up by id and check the type, so a TCP command on a UDP id is answered as if
     * the id were unknown.
     */
    private Map SitupSockets = new HashMap();

    /**
     * Serial channel on which the server socket waits for the phone.
     */
    private static final int DEFAULT_SITUP_CHANNEL = 42;

    /* Commands going from Phone to PC */
    private static final int CONNECT = 1;
    /**
     * Reply codes shared by CONNECT and UDP_CONNECT; each reply starts with such a code, usually
     * followed by the connection id.
     */
    private static final int CONNECT_FAILED = 2;
    private static final int CONNECT_OK = 3;

    private static final int WRITE = 4;
    private static final int WRITE_OK = 5;
    private static final int WRITE_DISCONNECTED = 6;

    private static final int READ = 7;
    private static final int READ_OK = 8;
    private static final int READ_DISCONNECTED = 9;

    private static final int DISCONNECT = 10;
    private static final int DISCONNECT_OK = 11;

    private static final int SET_OPTION = 12;
    private static final int SET_OPTION_OK = 13;
    private static final int SET_OPTION_FAILED = 14;

    private static final int GET_OPTION = 15;
    private static final int GET_OPTION_OK = 16;
    private static final int GET_OPTION_FAILED = 17;

    private static final int SHUTDOWN = 18;
    private static final int SHUTDOWN_OK = 19;
    private static final int SHUTDOWN_FAILED = 20;

    private static final int AVAILABLE = 21;
    private static final int AVAILABLE_OK = 22;
    private static final int AVAILABLE_FAILED = 23;

    private static final int GET_IPNBR_BY_HOST = 24;
    private static final int GET_IPNBR_BY_HOST_OK = 25;
    private static final int GET_IPNBR_BY_HOST_FAILED = 26;

    private static final int GET_HOST_BY_IPNBR = 27;
    private static final int GET_HOST_BY_IPNBR_OK = 28;
    private static final int GET_HOST_BY_IPNBR_FAILED = 29;

    private static final int UDP_CONNECT = 30;
    private static final int UDP_WRITE = 31;
    private static final int UDP_READ = 32;
    private static final int UDP_READ_OK = 33;

    private static final int GET_LOCALADDRESS = 34;
    private static final int GET_LOCALADDRESS_OK = 35;
    private static final int GET_LOCALADDRESS_FAILED = 36;

    /**
     * Option numbers as the phone sends them in SET_OPTION and GET_OPTION; getSocketOption and
     * setSocketOption map them to the matching Socket or DatagramSocket calls.
     */
    private static final int TCP_NODELAY = 0;
    private static final int SO_LINGER = 1;
    private static final int SO_KEEPALIVE = 2;
    private static final int SO_RCVBUF = 3;
    private static final int SO_SNDBUF = 4;

    /**
     * Reason byte sent as payload of GET_OPTION_FAILED: 0 when the option doesn't apply to the
     * socket type or is unknown, 1 when the socket threw SocketException.
     */
    private static final int SOR_NOT_AVAILABLE = 0;
    private static final int SOR_SOCKET_CLOSED = 1;

    private static final int BASS_PORT = 9000;

    /**
     * Socket.getSoLinger returns -1 when linger is off, while the phone expects 0, so
     * getSocketOption maps one to the other.
     */
    private static final int PC_OPTION_DISABLED = -1;
    private static final int PHONE_OPTION_DISABLED = 0;

    /**
     * Values of the flag byte in SHUTDOWN; any other value makes shutdown throw and the reply
     * SHUTDOWN_FAILED.
     */
    private static final int SHUTDOWN_READ = 1;
    private static final int SHUTDOWN_WRITE = 2;

    private static final int SOCKET_TIMEOUT = 30000;
    /**
     * Reported by GET_OPTION as both receive and send buffer size for a UDP socket.
     */
    private static final int UDP_DATAGRAM_SIZE = 1024;

    /**
     * Next connection id to hand out; static, so shared by all instances. It runs from 5 up to 255
     * and then wraps to 1, so 0 is never handed out.
     */
    private static int sitSocketId = 5;

    /**
     * Creates a SerialSocket CommandManager
     * @param serialSocketController the SerialSocketController.
     * @param logger the Logger.
     * @param proxy reference to SerialProxy for hooking display updates etc.
     */
    public SitupPcCM(SerialSocketController serialSocketController,
            Logger logger, SerialProxy proxy) {

        // Daemon so that this thread, blocked in accept or read, does not keep the JVM alive.
        setDaemon(true);
        this.serialSocketController = serialSocketController;
        this.logger = logger;
        this.proxy = proxy;

        try {
            // If this throws, serialServerSocket stays null; run then fails on accept with a
            // NullPointerException and ends through its Throwable handler, marking abnormal
            // termination.
            serialServerSocket = new SerialServerSocket(
                    serialSocketController, DEFAULT_SITUP_CHANNEL,
                    1,
                    0);
            logger.log("SitupPcCM() - created server socket: " + serialServerSocket, 0);
        } catch (IOException e) {
            logger.log(
                    "SitupPcCM() - unhandled exception: " + e.getMessage(),
                    3);
        }
    }

    /**
     * Kills this SerialSocket Command Manager.
     */
    public void kill() {
        // Only stops the loops at their next check; it does not close the link or the open
        // sockets, so a blocked read still has to return first.
        keepRunning = false;
    }

    public void run() {
        try {
            // Runs once per accepted link. restart is cleared here, so the loop repeats only if
            // the command loop set it; a failed accept continues to this check with restart false
            // and ends the thread.
            while (restart && keepRunning) {
                restart = false;

                logger.log("SitupPcCM().run - called " + this, 0);

                try {
                    // Blocks until the phone opens the channel.
                    serialSocket = serialServerSocket.accept();
                } catch (IOException e) {
                    logger.log("SitupPcCM.run(), serialServerSocket.accept() - unhandled exception: " + e.getMessage(), 3);
                    continue;
                }

                // Both streams must open before commands are read; on failure the session is
                // skipped and, with restart false, the thread ends.
                boolean streamsOpened = false;

                try {
                    inputStream = serialSocket.getInputStream();
                    outputStream = serialSocket.getOutputStream();
                    streamsOpened = true;
                } catch (IOException e) {
                    logger
                            .log(
                                    "SitupPcCM.run(), read msg - unhandled exception: "
                                            + e.getMessage(), 3);
                }

                if (streamsOpened) {
                    // Counts consecutive bytes that are no known request code; each handled
                    // command resets it.
                    int invalidBytes = 0;

                    while (keepRunning && !restart) {
                        try {
                            // read returns -1 at end of stream, which lands in the default branch
                            // and counts as an invalid byte rather than ending the loop.
                            int firstByte = inputStream.read();

                            // Only request codes are dispatched; a reply code such as CONNECT_OK
                            // arriving here is treated as invalid.
                            switch (firstByte) {
                            case CONNECT:
                                invalidBytes = 0;
                                handle_CONNECT();
                                break;

                            case WRITE:
                                invalidBytes = 0;
                                handle_WRITE();
                                break;

                            case READ:
                                invalidBytes = 0;
                                handle_READ();
                                break;

                            case DISCONNECT:
                                invalidBytes = 0;
                                handle_DISCONNECT();
                                break;

                            case SET_OPTION:
                                invalidBytes = 0;
                                handle_SET_OPTION();
                                break;

                            case GET_OPTION:
                                invalidBytes = 0;
                                handle_GET_OPTION();
                                break;

                            case SHUTDOWN:
                                invalidBytes = 0;
                                handle_SHUTDOWN();
                                break;

                            case AVAILABLE:
                                invalidBytes = 0;
                                handle_AVAILABLE();
                                break;

                            case GET_IPNBR_BY_HOST:
                                invalidBytes = 0;
                                handle_GET_IPNBR_BY_HOST();
                                break;

                            case GET_HOST_BY_IPNBR:
                                invalidBytes = 0;
                                handle_GET_HOST_BY_IPNBR();
                                break;

                            case UDP_CONNECT:
                                invalidBytes = 0;
                                handle_UDP_CONNECT();
                                break;

                            case UDP_WRITE:
                                invalidBytes = 0;
                                handle_UDP_WRITE();
                                break;

                            case UDP_READ:
                                invalidBytes = 0;
                                handle_UDP_READ();
                                break;

                            case GET_LOCALADDRESS:
                                invalidBytes = 0;
                                handle_GET_LOCALADDRESS();
                                break;

                            default:
                                // Example: after 10 bad bytes the count is 10 and nothing happens;
                                // the 11th makes it 11, sets restart, and the inner loop exits to
                                // close the session and accept again.
                                invalidBytes++;

                                logger.log("SitupPcCM.run(), invalid first byte(=" + firstByte + "). Have seen this " + invalidBytes + " times. Will kill after 10 times.", 3);
                                if (invalidBytes > 10)
                                    restart = true;

                                break;
                            }
                        } catch (IOException e) {
                            // Any IOException from a read or a handler, including an EOFException
                            // from a short argument, breaks out with restart false, so after
                            // closing the session the thread ends.
                            logger.log("SitupPcCM.run(), read msg - unhandled exception: " + e.getMessage(), 3);
                            break;
                        }
                    }
                    // Runs for every ended session so sockets opened for the phone are closed
                    // before a restart or exit.
                    closeSession();
                }

                logger.log("SitupPcCM.run() - TERMINATED! " + this, 0);
            }
        }
        catch (Throwable t) {
            logger.log("SitupPcCM terminated abnormally: " + t, 3);
            // Marks on SerialProxy, statically, that the thread ended through an unexpected
            // Throwable.
            SerialProxy.setAbnormalThreadTermination(true);
        }
	}

    /**
     * Reads a phone-numbered option from a Socket or DatagramSocket and returns it as an int for a
     * four-byte reply; boolean options become 0 or 1. A TCP-only option on a DatagramSocket, or an
     * unknown option number, ends at the IllegalArgumentException, which handle_GET_OPTION answers
     * with SOR_NOT_AVAILABLE.
     */
    private int getSocketOption(Object s, int optionName)
            throws SocketException {

        switch (optionName) {
        case TCP_NODELAY:
            if (s instanceof Socket) {
                boolean enable = ((Socket) s).getTcpNoDelay();
                return getIntFromBoolean(enable);
            }
            break;
        case SO_LINGER:
            if (s instanceof Socket) {
                int linger = ((Socket) s).getSoLinger();
                // Example: linger off gives -1 from Java and is returned as 0; linger of 5 seconds
                // returns 5.
                if (linger == PC_OPTION_DISABLED)
                    linger = PHONE_OPTION_DISABLED;
                return linger;
            }
            break;
        case SO_KEEPALIVE:
            if (s instanceof Socket) {
                boolean enable = ((Socket) s).getKeepAlive();
                return getIntFromBoolean(enable);
            }
            break;
        // This case has no break: on an object of neither type it falls into the SO_SNDBUF case,
        // which makes the same checks and then reaches the throw.
        case SO_RCVBUF:
            if (s instanceof Socket) {
                return ((Socket) s).getReceiveBufferSize();
            } else if (s instanceof DatagramSocket) {
                return UDP_DATAGRAM_SIZE;
            }
        case SO_SNDBUF:
            if (s instanceof Socket) {
                return ((Socket) s).getSendBufferSize();
            } else if (s instanceof DatagramSocket) {
                return UDP_DATAGRAM_SIZE;
            }
        }
        throw new IllegalArgumentException("Option not supported");
    }

    /**
     * Handles AVAILABLE: command and id, 2 bytes. Replies AVAILABLE_OK with the TCP socket's
     * available() as a four-byte value, or AVAILABLE_FAILED when the id names no TCP socket or
     * available throws.
     */
    private void handle_AVAILABLE() throws IOException {
        int sitId = inputStream.read();
        proxy.incrementBytesReceived(2);
        displayFromPhoneToPc();
        logger.log("SitupPcCM AVAILABLE command received", 2);
        logger.log("Conn_id = " + sitId, -1);

        Socket s = getTcpSocket(sitId);
        if (s == null) {
            logger.log("SitupPcCM AVAILABLE - no socket connection existst for connection id: " + sitId, 3);
            sendMessage(AVAILABLE_FAILED, sitId);
            return;
        }

        int value;
        try {
            value = s.getInputStream().available();
        } catch (IOException e) {
            logger.log("SitupPcCM AVAILABLE - " + e.toString(), 3);
            sendMessage(AVAILABLE_FAILED, sitId);
            return;
        }
        sendMessage(AVAILABLE_OK, sitId, value);
    }

    /**
     * Handles CONNECT: command byte, two-byte port, two-byte address length, then the host name
     * bytes without terminator, 5 + length bytes in all. The TCP connect blocks, so no other
     * command is served until it succeeds or fails.
     */
    private void handle_CONNECT() throws IOException {
        int port = getUnsigned16FromInputStream(inputStream);
        int adressLen = getUnsigned16FromInputStream(inputStream);
        // Example: bytes 0x50 0x00 give port 80; a length field of 11 then reads 11 name bytes
        // into a 12-byte buffer.
        byte adressBuf[] = new byte[adressLen + 1];

        int total = 0;
        // Loops because read may return fewer bytes than asked; -1 means the phone closed the link
        // mid-message.
        while (total < adressLen) {
            int n = inputStream.read(adressBuf, total, (adressLen - total));
            if (n < 0)
                throw new EOFException();
            total += n;
        }
        // The extra slot in adressBuf holds this NUL. The host name passed to the Socket
        // constructor leaves it out.
        adressBuf[adressLen] = (byte) '\0'; // Add the null terminating character

        proxy.incrementBytesReceived(5 + adressLen);
        displayFromPhoneToPc();
        logger.log("SitupPcCM CONNECT command received", 2);
        logger.log("Port = " + port, -1);

        for (int i = 0; i < adressBuf.length; i++) {
            logger.log("Address[" + i + "] = " + adressBuf[i], -1);
        }

        Socket s;
        try {
            // Any exception, including an unknown host or a refused connection, yields
            // CONNECT_FAILED, which carries no id.
            s = new Socket(new String(adressBuf, 0, adressLen), port);
        } catch (Exception e) {
            logger.log("SitupPcCM CONNECT - " + e.toString(), 3);
            send_CONNECT_FAILED();
            return;
        }

        // Takes the current counter value and advances it; after handing out 255 the counter is
        // 256 and goes back to 1.
        int newSitId = sitSocketId++;
        if (sitSocketId == 0x100)
            sitSocketId = 0x01;
        // Closes whatever an earlier wrap left under this id, so the map holds one socket per id
        // and the old one is not leaked open.
        removeSit(newSitId);
        SitupSockets.put(newSitId, s);

        send_CONNECT_OK(newSitId);
    }

    /**
     * Handles DISCONNECT: command and id. Closes and forgets the socket if any; DISCONNECT_OK is
     * sent even for an unknown id.
     */
    private void handle_DISCONNECT() throws IOException {
        int sitId = inputStream.read();
        proxy.incrementBytesReceived(2);
        displayFromPhoneToPc();
        logger.log("SitupPcCM DISCONNECT command received", 2);
        logger.log("Conn_id = " + sitId, -1);

        removeSit(sitId);
        send_DISCONNECT_OK(sitId);
    }

    /**
     * Handles GET_HOST_BY_IPNBR: command, id, then four address bytes in reversed order. Replies
     * with the host name as NUL-terminated single-byte characters and a length that counts the
     * NUL.
     */
    private void handle_GET_HOST_BY_IPNBR() throws IOException {
        int sitId = inputStream.read();
        byte receiveArray[] = new byte[4];

        //Read from InputStream
        for (int i = 0; i < receiveArray.length; i++) {
            receiveArray[i] = (byte) inputStream.read();
        }
        proxy.incrementBytesReceived(6);
        displayFromPhoneToPc();
        logger.log("SitupPcCM GET_HOST_BY_IPNBR command received", 2);
        logger.log("Conn_id = " + sitId, -1);

        for (int i = 0; i < receiveArray.length; i++) {
            logger.log("ipAddress[" + i + "] = " + receiveArray[i], -1);
        }

        //Convert byte array to String
        reverseByteArray(receiveArray);
        // After the reversal above, received bytes 1, 0, 168, 192 become 192.168.0.1. A failed
        // reverse lookup makes getHostName return the dotted address text, so this command has no
        // failure reply.
        InetAddress address = InetAddress.getByAddress(receiveArray);
        String HostName = address.getHostName();
        logger.log("HostName string = " + HostName, -1);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Each char is cut to its low byte. Example: a name of four characters gives length 5, the
        // four bytes plus the terminator.
        int length = HostName.length() + 1;
        for (int i = 0; i < HostName.length(); i++) {
            stream.write((byte) HostName.charAt(i));
        }
        stream.write(0x0);

        send_GET_HOST_BY_IPNBR_OK(sitId, length, stream.toByteArray());
    }

    /**
     * Handles GET_IPNBR_BY_HOST: command, id, two-byte length counting a trailing NUL, the name
     * bytes, then the NUL. Replies with the address bytes reversed, or GET_IPNBR_BY_HOST_FAILED.
     */
    private void handle_GET_IPNBR_BY_HOST() throws IOException {
        int sitId = inputStream.read();
        int hostNameLength = getUnsigned16FromInputStream(inputStream);
        //Length is including NULL terminator in the byte string
        hostNameLength--;
        // A length of 0 cannot even hold the terminator; the reply is a failure and no name bytes
        // are read.
        if (hostNameLength < 0) {
            proxy.incrementBytesReceived(4);
            displayFromPhoneToPc();
            logger.log("SitupPcCM GET_IPNBR_BY_HOST - invalid host name length", 3);
            sendMessage(GET_IPNBR_BY_HOST_FAILED, sitId);
            return;
        }
        byte hostNameBuf[] = new byte[hostNameLength];

        int total = 0;
        while (total < hostNameLength) {
            int n = inputStream.read(hostNameBuf, total,
                    (hostNameLength - total));
            if (n < 0)
                throw new EOFException();
            total += n;
        }

        // Consumed so the next command byte is read at the right place; its value is not checked.
        inputStream.read(); //Reads the NULL terminator
        // Example: a length field of 5 gives hostNameLength 4, counted as 1 + 1 + 2 + 4 + 1 = 9
        // bytes.
        proxy.incrementBytesReceived(5 + hostNameLength);
        displayFromPhoneToPc();
        logger.log("SitupPcCM GET_IPNBR_BY_HOST command received", 2);
        logger.log("Conn_id = " + sitId, -1);
        logger.log("HostNameLength = " + (hostNameLength + 1), -1);

        String hostName = new String(hostNameBuf);
        logger.log("HostName string = " + hostName, -1);

        byte[] addressArray;
        try {
            InetAddress address = InetAddress.getByName(hostName);
            // getAddress gives 4 bytes for IPv4 and 16 for IPv6; the reply carries as many as it
            // returns.
            addressArray = address.getAddress();
        } catch (UnknownHostException e) {
            logger.log("SitupPcCM GET_IPNBR_BY_HOST - " + e.toString(), 3);
            sendMessage(GET_IPNBR_BY_HOST_FAILED, sitId);
            return;
        }

        reverseByteArray(addressArray);
        sendMessage(GET_IPNBR_BY_HOST_OK, sitId, addressArray);
    }

    /**
     * Handles GET_LOCALADDRESS: command and id, for either socket type. The reply payload is a
     * two-byte local port, one length byte counting the NUL, then the dotted local address and the
     * NUL.
     */
    private void handle_GET_LOCALADDRESS() throws IOException {
        int sitId = inputStream.read();
        logger.log("SitupPcCM GET_LOCALADDRESS command received", 2);
        logger.log("Conn_id = " + sitId, -1);
        proxy.incrementBytesReceived(2);
        displayFromPhoneToPc();

        Object socket = SitupSockets.get(sitId);
        if (socket == null) {
            logger.log("SitupPcCM GET_LOCALADDRESS - no socket connection for connection id: " + sitId, 3);
            sendMessage(GET_LOCALADDRESS_FAILED, sitId);
            return;
        }

        String localAddress = null;
        int localPort = 0;
        if (socket instanceof DatagramSocket) {
            DatagramSocket s = (DatagramSocket)socket;
            localAddress = s.getLocalAddress().getHostAddress();
            localPort = s.getLocalPort();
       } else if (socket instanceof Socket) {
            Socket s = (Socket)socket;
            localAddress = s.getLocalAddress().getHostAddress();
            localPort = s.getLocalPort();
        } else {
            logger.log("SitupPcCM GET_LOCALADDRESS - unexpected socket type for connection id " + sitId + ": "
                + socket.getClass().getName(), 3);
            sendMessage(GET_LOCALADDRESS_FAILED, sitId);
            return;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Example: port 8080 (0x1F90) is written 0x90 then 0x1F; an address of 8 characters gives
        // length byte 9 before its characters and NUL.
        stream.write((byte)(0xff & localPort));
        stream.write((byte)((0xff00 & localPort) >> 8));
        stream.write((byte)localAddress.length()+1);
        for (int i = 0; i < localAddress.length(); i++) {
            stream.write((byte)localAddress.charAt(i));
        }
        stream.write(0x0);
        sendMessage(GET_LOCALADDRESS_OK, sitId, stream.toByteArray());
    }

    /**
     * Handles GET_OPTION: command, id, option byte. GET_OPTION_OK carries the value in four bytes;
     * GET_OPTION_FAILED for an unknown id has no reason byte, otherwise one SOR_ byte says why.
     */
    private void handle_GET_OPTION() throws IOException {
        int sitId = inputStream.read();
        int optionName = inputStream.read();
        proxy.incrementBytesReceived(3);
        displayFromPhoneToPc();
        logger.log("SitupPcCM GET_OPTION command received", 2);
        logger.log("Conn_id = " + sitId, -1);
        logger.log("OptionName = " + optionName, -1);

        Object s = SitupSockets.get(sitId);
        if (s == null) {
            logger.log("SitupPcCM GET_OPTION - no socket connection existst for connection id: " + sitId, 3);
            sendMessage(GET_OPTION_FAILED, sitId);
            return;
        }

        int value;
        try {
            value = getSocketOption(s, optionName);
        } catch (IllegalArgumentException e) {
            logger.log("SitupPcCM GET_OPTION - " + e.toString(), 3);
            sendMessage(GET_OPTION_FAILED, sitId, uint8_to_array(SOR_NOT_AVAILABLE));
            return;
        } catch (SocketException e) {
            logger.log("SitupPcCM GET_OPTION - " + e.toString(), 3);
            sendMessage(GET_OPTION_FAILED, sitId, uint8_to_array(SOR_SOCKET_CLOSED));
            return;
        }
        sendMessage(GET_OPTION_OK, sitId, value);
    }

    /**
     * Handles WRITE: command, id, two-byte length, data. The whole payload is read before the
     * lookup so the stream stays aligned even when the id is unknown.
     */
    private void handle_WRITE() throws IOException {
        int sitId = inputStream.read();
        int dataLen = getUnsigned16FromInputStream(inputStream);
        byte data[] = new byte[dataLen];

        int total = 0;
        while (total < dataLen) {
            int n = inputStream.read(data, total, (dataLen - total));
            if (n < 0)
                throw new EOFException();
            total += n;
        }
        proxy.incrementBytesReceived(4 + dataLen);
        displayFromPhoneToPc();
        logger.log("SitupPcCM WRITE command received", 2);
        logger.log("Conn_id = " + sitId, -1);
        logger.log("DataLength = " + dataLen, -1);

        Socket s = getTcpSocket(sitId);
        if (s == null) {
            logger.log("SitupPcCM WRITE - no socket connection existst for connection id: " + sitId, 3);
            send_WRITE_DISCONNECTED(sitId);
            return;
        }

        try {
            // A write error closes and drops the socket; the phone learns this from
            // WRITE_DISCONNECTED, and the id then names nothing.
            s.getOutputStream().write(data, 0, dataLen);
        } catch (IOException e) {
            removeSit(sitId);
            logger.log("SitupPcCM WRITE - " + e.toString(), 3);
            send_WRITE_DISCONNECTED(sitId);
            return;
        }

        send_WRITE_OK(sitId);
    }

    /**
     * Handles READ: command, id, two-byte maximum length. Makes one blocking read on the TCP
     * socket and returns up to that many bytes in READ_OK.
     */
    private void handle_READ() throws IOException {
        int sitId = inputStream.read();
        int dataLen = getUnsigned16FromInputStream(inputStream);
        byte data[] = new byte[dataLen];

        int actual = 0;
        proxy.incrementBytesReceived(4);
        displayFromPhoneToPc();
        logger.log("SitupPcCM READ command received", 2);
        logger.log("Conn_id = " + sitId, -1);
        logger.log("DataLength = " + dataLen, -1);

        Socket s = getTcpSocket(sitId);
        if (s == null) {
            logger.log("SitupPcCM READ - no socket connection existst for connection id: " + sitId, 3);
            send_READ_DISCONNECTED(sitId);
            return;
        }

        try {
            // End of stream (-1) is sent as a zero-length READ_OK; the socket stays in the map.
            actual = s.getInputStream().read(data, 0, dataLen);
            if (actual < 0)
                actual = 0;
        } catch (IOException e) {
            removeSit(sitId);
            logger.log("SitupPcCM READ - " + e.toString(), 3);
            send_READ_DISCONNECTED(sitId);
            return;
        }

        send_READ_OK(sitId, actual, data);
    }

    /**
     * Handles SET_OPTION: command, id, option byte, four-byte value, 7 bytes. An unknown id,
     * unsupported option, negative boolean or socket error all give SET_OPTION_FAILED without a
     * reason byte.
     */
    private void handle_SET_OPTION() throws IOException {
        int sitId = inputStream.read();
        int optionName = inputStream.read();
        // Read as a long so values above 0x7FFFFFFF stay non-negative; e.g. bytes 00 10 00 00 give
        // 4096.
        long value = getUnsigned32FromInputStream(inputStream);
        proxy.incrementBytesReceived(7);
        displayFromPhoneToPc();
        logger.log("SitupPcCM SET_OPTION command received", 2);
        logger.log("Conn_id = " + sitId, -1);
        logger.log("OptionName = " + optionName, -1);
        logger.log("Value = " + value, -1);

        Object s = SitupSockets.get(sitId);
        if (s == null) {
            logger.log("SitupPcCM SET_OPTION - no socket connection existst for connection id: " + sitId, 3);
            sendMessage(SET_OPTION_FAILED, sitId);
            return;
        }

        try {
            setSocketOption(s, optionName, value);
        } catch (IllegalArgumentException e) {
            logger.log("SitupPcCM SET_OPTION - " + e.toString(), 3);
            sendMessage(SET_OPTION_FAILED, sitId);
            return;
        } catch (SocketException e) {
            logger.log("SitupPcCM SET_OPTION - " + e.toString(), 3);
            sendMessage(SET_OPTION_FAILED, sitId);
            return;
        }

        sendMessage(SET_OPTION_OK, sitId);
    }

    /**
     * Handles SHUTDOWN: command, id, flag byte. Half-closes the TCP socket, which stays in the map
     * until DISCONNECT.
     */
    private void handle_SHUTDOWN() throws IOException {
        int sitId = inputStream.read();
        int shutdownFlag = inputStream.read();
        proxy.incrementBytesReceived(3);
        displayFromPhoneToPc();
        logger.log("SitupPcCM SHUTDOWN command received", 2);
        logger.log("Conn_id = " + sitId, -1);
        logger.log("ShutdownFlag = " + shutdownFlag, -1);

        Socket s = getTcpSocket(sitId);
        if (s == null) {
            logger.log("SitupPcCM SHUTDOWN - no socket connection existst for connection id: " + sitId, 3);
            sendMessage(SHUTDOWN_FAILED, sitId);
            return;
        }

        try {
            shutdown(s, shutdownFlag);
        } catch (IllegalArgumentException e) {
            logger.log("SitupPcCM SHUTDOWN - " + e.toString(), 3);
            sendMessage(SHUTDOWN_FAILED, sitId);
            return;
        } catch (IOException e) {
            logger.log("SitupPcCM SHUTDOWN - " + e.toString(), 3);
            sendMessage(SHUTDOWN_FAILED, sitId);
            return;
        }

        sendMessage(SHUTDOWN_OK, sitId);
    }

    /**
     * Handles UDP_CONNECT: command and two-byte local port. Binds a DatagramSocket and answers
     * with the same CONNECT_OK and CONNECT_FAILED codes as a TCP connect, drawing from the same id
     * counter.
     */
    private void handle_UDP_CONNECT() throws IOException {
        int port = getUnsigned16FromInputStream(inputStream);
        proxy.incrementBytesReceived(3);
        displayFromPhoneToPc();
        logger.log("SitupPcCM UDP_CONNECT command received", 2);
        logger.log("Port = " + port, -1);

        DatagramSocket s;
        try {
            // Port 0 lets the system pick a free port, which GET_LOCALADDRESS can then report.
            if (port == 0 /* anonymous */ )
                s = new DatagramSocket();
            else
                s = new DatagramSocket(port);
        } catch (Exception e) {
            logger.log("SitupPcCM UDP_CONNECT - " + e.toString(), 3);
            send_CONNECT_FAILED();
            return;
        }

        int newSitId = sitSocketId++;
        if (sitSocketId == 0x100)
            sitSocketId = 0x01;
        removeSit(newSitId);
        SitupSockets.put(newSitId, s);

        send_CONNECT_OK(newSitId);
    }

    /**
     * Handles UDP_READ: command, id, two-byte maximum length. Waits for one datagram and replies
     * with sender port, reversed sender address and the data.
     */
    private void handle_UDP_READ() throws IOException {
        int sitId = inputStream.read();
        int supportedLength = getUnsigned16FromInputStream(inputStream);
        proxy.incrementBytesReceived(4);
        displayFromPhoneToPc();
        logger.log("SitupPcCM UDP_READ command received", 2);
        logger.log("Conn_id = " + sitId, -1);
        logger.log("DataLength = " + supportedLength, -1);

        DatagramSocket s = getUdpSocket(sitId);
        if (s == null) {
            logger.log("SitupPcCM UDP_READ - no socket connection existst for connection id: " + sitId, 3);
            send_READ_DISCONNECTED(sitId);
            return;
        }

        // Create a packet for receiving the datagram from the socket.
        byte[] data = new byte[supportedLength];
        DatagramPacket packet = new DatagramPacket(data, data.length);

        try {
            // This blocks the whole command loop, so nothing else from the phone is served until a
            // datagram arrives or receive fails.
            s.receive(packet); // wait for it...
        } catch (Exception e) {
            // A receive error closes and drops the socket and reports READ_DISCONNECTED.
            removeSit(sitId);
            logger.log("SitupPcCM UDP_READ - " + e.toString(), 3);
            send_READ_DISCONNECTED(sitId);
            return;
        }

        // Don't forget to work on the received packet before the next
        // receive overwrites it!
        int receivedLength = packet.getLength();
        if (receivedLength > supportedLength) {
            removeSit(sitId);

            logger.log("SitupPcCM UDP_READ - Received datagram size "
                    + receivedLength + " too large", 3);
            send_READ_DISCONNECTED(sitId);
            return;
        }
        int port = packet.getPort();
        // The address is reversed to the phone's byte order, the same order UDP_WRITE receives.
        byte[] ipAddressArr = packet.getAddress().getAddress();
        reverseByteArray(ipAddressArr);

        send_UDP_READ_OK(sitId, port, ipAddressArr, receivedLength, data);
    }

    /**
     * Handles UDP_WRITE: command, id, two-byte port, four reversed address bytes, two-byte length,
     * data; 10 + length bytes. Sends one datagram and answers WRITE_OK or WRITE_DISCONNECTED.
     */
    private void handle_UDP_WRITE() throws IOException {
        int sitId = inputStream.read();
        int port = getUnsigned16FromInputStream(inputStream);

        byte receiveArray[] = new byte[4];

        //Read from InputStream
        for (int i = 0; i < receiveArray.length; i++) {
            receiveArray[i] = (byte) inputStream.read();
        }

        int dataLen = getUnsigned16FromInputStream(inputStream);
        byte data[] = new byte[dataLen];

        int total = 0;
        while (total < dataLen) {
            int n = inputStream.read(data, total, (dataLen - total));
            if (n < 0)
                throw new EOFException();
            total += n;
        }
        proxy.incrementBytesReceived(10 + dataLen);
        displayFromPhoneToPc();
        logger.log("SitupPcCM UDP_WRITE command received", 2);
        logger.log("Conn_id = " + sitId, -1);
        logger.log("Port = " + port, -1);
        for (int i = 0; i < receiveArray.length; i++) {
            logger.log("ipAddress[" + i + "] = " + receiveArray[i], -1);
        }
        logger.log("DataLength = " + dataLen, -1);

        reverseByteArray(receiveArray);
        // Example: received bytes 1, 0, 0, 127 are reversed to 127.0.0.1.
        InetAddress ipAddress = InetAddress.getByAddress(receiveArray);
        DatagramPacket packet = new DatagramPacket(data, data.length,
                ipAddress, port);

        // Looked up only after the whole message is read, so an unknown id still consumes the full
        // payload.
        DatagramSocket s = getUdpSocket(sitId);
        if (s == null) {
            logger.log("SitupPcCM UDP_WRITE - no socket connection existst for connection id: " + sitId, 3);
            send_WRITE_DISCONNECTED(sitId);
            return;
        }

        try {
            // A send failure closes and drops the socket as well, not just this datagram.
            s.send(packet);
        } catch (Exception e) {
            removeSit(sitId);
            logger.log("SitupPcCM UDP_WRITE - " + e.toString(), 3);
            send_WRITE_DISCONNECTED(sitId);
            return;
        }

        send_WRITE_OK(sitId);
    }

    /**
     * Reply: CONNECT_OK then the new id. Every send_ method flushes so the phone receives the
     * whole reply before the next command is read.
     */
    private void send_CONNECT_OK(int sitId) throws IOException {
        outputStream.write(CONNECT_OK);
        outputStream.write(sitId);
        outputStream.flush();
        proxy.incrementBytesSent(2);
        displayFromPcToPhone();
        logger.log("SitupPcCM CONNECT_OK command sent", 2);
        logger.log("Conn_id = " + sitId, -1);
    }

    /**
     * The reply is the single code byte, since no id was assigned.
     */
    private void send_CONNECT_FAILED() throws IOException {
        outputStream.write(CONNECT_FAILED);
        outputStream.flush();
        proxy.incrementBytesSent(1);
        displayFromPcToPhone();
        logger.log("SitupPcCM CONNECT_FAILED command sent", 2);
    }

    private void send_WRITE_OK(int sitId) throws IOException {
        outputStream.write(WRITE_OK);
        outputStream.write(sitId);
        outputStream.flush();
        proxy.incrementBytesSent(2);
        displayFromPcToPhone();
        logger.log("SitupPcCM WRITE_OK command sent", 2);
        logger.log("Conn_id = " + sitId, -1);
    }

    private void send_WRITE_DISCONNECTED(int sitId) throws IOException {
        outputStream.write(WRITE_DISCONNECTED);
        outputStream.write(sitId);
        outputStream.flush();
        proxy.incrementBytesSent(2);
        displayFromPcToPhone();
        logger.log("SitupPcCM WRITE_DISCONNECTED command sent", 2);
        logger.log("Conn_id = " + sitId, -1);
    }

    /**
     * Reply: code, id, two-byte length, then the first dataLen bytes of data. Example: dataLen 300
     * (0x012C) goes out as 0x2C 0x01.
     */
    private void send_READ_OK(int sitId, int dataLen, byte[] data)
            throws IOException {
        int b1 = 0x000000FF & dataLen;
        int b2 = (0x0000FF00 & dataLen) >> 8;

        outputStream.write(READ_OK);
        outputStream.write(sitId);
        outputStream.write(b1);
        outputStream.write(b2);
        outputStream.write(data, 0, dataLen);
        outputStream.flush();
        proxy.incrementBytesSent(4 + dataLen);
        displayFromPcToPhone();
        logger.log("SitupPcCM READ_OK command sent", 2);
        logger.log("Conn_id = " + sitId, -1);
        logger.log("DataLength = " + dataLen, -1);
    }

    private void send_READ_DISCONNECTED(int sitId) throws IOException {
        outputStream.write(READ_DISCONNECTED);
        outputStream.write(sitId);
        outputStream.flush();
        proxy.incrementBytesSent(2);
        displayFromPcToPhone();
        logger.log("SitupPcCM READ_DISCONNECTED command sent", 2);
        logger.log("Conn_id = " + sitId, -1);
    }

    private void send_DISCONNECT_OK(int sitId) throws IOException {
        outputStream.write(DISCONNECT_OK);
        outputStream.write(sitId);
        outputStream.flush();
        proxy.incrementBytesSent(2);
        displayFromPcToPhone();
        logger.log("SitupPcCM DISCONNECT_OK command sent", 2);
        logger.log("Conn_id = " + sitId, -1);
    }

    /**
     * Reply: code, id, two-byte length counting the NUL, then that many bytes from hostName.
     */
    private void send_GET_HOST_BY_IPNBR_OK(int sitId, int hostNameLength,
            byte[] hostName) throws IOException {
        int b1 = 0x000000FF & hostNameLength;
        int b2 = (0x0000FF00 & hostNameLength) >> 8;

        outputStream.write(GET_HOST_BY_IPNBR_OK);
        outputStream.write(sitId);
        outputStream.write(b1);
        outputStream.write(b2);
        outputStream.write(hostName, 0, hostNameLength);
        outputStream.flush();
        proxy.incrementBytesSent(4 + hostNameLength);
        displayFromPcToPhone();
        logger.log("SitupPcCM GET_HOST_BY_IPNBR_OK command sent", 2);
        logger.log("Conn_id = " + sitId, -1);
        logger.log("HostNameLength = " + hostNameLength, -1);

        for (int i = 0; i < hostNameLength; i++) {
            logger.log("hostName[" + i + "] = " + hostName[i], -1);
        }
    }

    /**
     * Reply: code, id, two-byte port, address bytes as given, two-byte length, data; the byte
     * count is 6 plus address and data lengths.
     */
    private void send_UDP_READ_OK(int sitId, int port, byte[] address,
            int dataLength, byte[] data) throws IOException {

        int portB1 = 0x000000FF & port;
        int portB2 = (0x0000FF00 & port) >> 8;
        int dataLengthB1 = 0x000000FF & dataLength;
        int dataLengthB2 = (0x0000FF00 & dataLength) >> 8;

        outputStream.write(UDP_READ_OK);
        outputStream.write(sitId);
        outputStream.write(portB1);
        outputStream.write(portB2);
        for (int i = 0; i < address.length; i++) {
            outputStream.write(address[i]);
        }
        outputStream.write(dataLengthB1);
        outputStream.write(dataLengthB2);
        outputStream.write(data, 0, dataLength);
        outputStream.flush();
        proxy.incrementBytesSent(6 + address.length + dataLength);
        displayFromPcToPhone();
        logger.log("SitupPcCM UDP_READ_OK command sent", 2);
        logger.log("Conn_id = " + sitId, -1);
        logger.log("Port = " + port, -1);
        for (int i = 0; i < address.length; i++) {
            logger.log("ipAddress[" + i + "] = " + address[i], -1);
        }
        logger.log("DataLength = " + dataLength, -1);
    }

    /**
     * Two-byte reply used for plain OK and FAILED codes.
     */
    private void sendMessage(int messageId, int sitId) throws IOException {
        outputStream.write(messageId);
        outputStream.write(sitId);
        outputStream.flush();
        proxy.incrementBytesSent(2);
        displayFromPcToPhone();
        logger.log("SitupPcCM command nr " + messageId + " sent", 2);
        logger.log("Conn_id = " + sitId, -1);
    }

    /**
     * Six-byte reply with a 32-bit value least significant byte first. Example: 1000 (0x3E8) goes
     * out as E8 03 00 00.
     */
    private void sendMessage(int messageId, int sitId, int value)
            throws IOException {
        int b1 = 0x000000FF & value;
        int b2 = (0x0000FF00 & value) >> 8;
        int b3 = (0x00FF0000 & value) >> 16;
        // The unsigned shift keeps b4 in 0..255 when the top bit of value is set; write uses only
        // the low eight bits of each int.
        int b4 = (0xFF000000 & value) >>> 24;

        outputStream.write(messageId);
        outputStream.write(sitId);
        outputStream.write(b1);
        outputStream.write(b2);
        outputStream.write(b3);
        outputStream.write(b4);
        outputStream.flush();
        proxy.incrementBytesSent(6);
        displayFromPcToPhone();
        logger.log("SitupPcCM command nr " + messageId + " sent", 2);
        logger.log("Conn_id = " + sitId, -1);
        logger.log("Value = " + value, -1);
    }

    /**
     * Reply with a payload after code and id; the payload carries no length of its own, so its
     * size must follow from the code.
     */
    private void sendMessage(int messageId, int sitId, byte[] value)
            throws IOException {
        outputStream.write(messageId);
        outputStream.write(sitId);
        for (int i = 0; i < value.length; i++) {
            outputStream.write(value[i]);
        }

        outputStream.flush();
        proxy.incrementBytesSent(2 + value.length);
        displayFromPcToPhone();
        logger.log("SitupPcCM command nr " + messageId + " sent", 2);
        logger.log("Conn_id = " + sitId, -1);
        for (int i = 0; i < value.length; i++) {
            logger.log("Value[" + i + "] = " + value[i], -1);
        }
    }

    /**
     * Applies a phone option to a Socket or DatagramSocket. processed stays false when the option
     * number is unknown or is TCP-only on a DatagramSocket, and then IllegalArgumentException is
     * thrown.
     */
    private void setSocketOption(Object s, int optionName, long value)
            throws SocketException {

        int intValue;
        boolean enable = false;
        boolean processed = false;

        switch (optionName) {
        case TCP_NODELAY:
            enable = getBooleanFromLong(value);
            if (s instanceof Socket) {
                ((Socket) s).setTcpNoDelay(enable);
                processed = true;
            }
            break;
        case SO_LINGER:
            // One value sets both: a positive value turns linger on with that many seconds, 0
            // turns it off.
            enable = getBooleanFromLong(value);
            int time = (int) value;
            if (s instanceof Socket) {
                ((Socket) s).setSoLinger(enable, time);
                processed = true;
            }
            break;
        case SO_KEEPALIVE:
            enable = getBooleanFromLong(value);
            if (s instanceof Socket) {
                ((Socket) s).setKeepAlive(enable);
                processed = true;
            }
            break;
        case SO_RCVBUF:
            intValue = (int) value;
            if (s instanceof Socket) {
                ((Socket) s).setReceiveBufferSize(intValue);
                processed = true;
            } else if (s instanceof DatagramSocket) {
                ((DatagramSocket) s).setReceiveBufferSize(intValue);
                processed = true;
            }
            break;
        case SO_SNDBUF:
            intValue = (int) value;
            if (s instanceof Socket) {
                ((Socket) s).setSendBufferSize(intValue);
                processed = true;
            } else if (s instanceof DatagramSocket) {
                ((DatagramSocket) s).setSendBufferSize(intValue);
                processed = true;
            }
            break;
        }

        if (!processed) {
            throw new IllegalArgumentException("Option not supported");
        }
    }

    /**
     * Half-closes one direction of the TCP socket by the phone's flag: 1 for input, 2 for output.
     */
    private void shutdown(Socket s, int shutdownFlag) throws IOException {

        if (shutdownFlag == SHUTDOWN_READ) {
            s.shutdownInput();
        } else if (shutdownFlag == SHUTDOWN_WRITE) {
            s.shutdownOutput();
        } else {
            throw new IllegalArgumentException("Flag not supported");
        }
    }

    /**
     * Closes the socket under sitId and removes the mapping. Close errors are ignored so removal
     * still happens; an id with no entry leaves the map unchanged.
     */
    private void removeSit(int sitId) {
        try {
            Object s = SitupSockets.get(sitId);
            if (s instanceof Socket) {
                ((Socket) s).close();
            } else if (s instanceof DatagramSocket) {
                ((DatagramSocket) s).close();
            }
        } catch (Exception e) {
        }
        SitupSockets.remove(Integer.valueOf(sitId));
    }

    /**
     * Closes every open TCP and UDP socket and the streams of the current link.
     */
    private void closeSession() {
        // Keys are copied first because removeSit changes the map, which would break iteration
        // over the live key set.
        Object[] ids = SitupSockets.keySet().toArray();
        for (int i = 0; i < ids.length; i++) {
            removeSit(((Integer) ids[i]).intValue());
        }
        // Streams are closed after the sockets; a new link comes only from a fresh accept in run.
        Util.closeQuietly(inputStream);
        Util.closeQuietly(outputStream);
    }

    // Returns the TCP socket for sitId, or null if the id names none.
    private Socket getTcpSocket(int sitId) {
        Object s = SitupSockets.get(sitId);
        return s instanceof Socket ? (Socket) s : null;
    }

    // Returns the UDP socket for sitId, or null if the id names none.
    private DatagramSocket getUdpSocket(int sitId) {
        Object s = SitupSockets.get(sitId);
        return s instanceof DatagramSocket ? (DatagramSocket) s : null;
    }

    /**
     * Reads a little-endian 16-bit value in 0..65535. Example: 0x90, 0x1F gives 144 + 31 * 256 =
     * 8080.
     */
    private static int getUnsigned16FromInputStream(InputStream is)
            throws IOException {
        int b1 = readUnsigned8(is);
        int b2 = readUnsigned8(is);
        return b1 + (b2 * 256);
    }

    /**
     * Little-endian 32-bit read; the long keeps the full 0..4294967295 range positive.
     */
    private static long getUnsigned32FromInputStream(InputStream is)
            throws IOException {
        long b1 = readUnsigned8(is);
        long b2 = readUnsigned8(is);
        long b3 = readUnsigned8(is);
        long b4 = readUnsigned8(is);
        return b1 + (b2 << 8) + (b3 << 16) + (b4 << 24);
    }

    /**
     * Turns end of stream into EOFException so multi-byte reads never use -1 as a byte.
     */
    private static int readUnsigned8(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0)
            throw new EOFException();
        return b;
    }

    /**
     * Notifies the proxy of traffic from the phone; each handler calls it after reading its
     * arguments.
     */
    private void displayFromPhoneToPc() {
        proxy.eventReceiving();
    }

    private void displayFromPcToPhone() {
        proxy.eventSending();
    }

    /**
     * Wraps one byte for sendMessage; used for the SOR_ reason code.
     */
    private static byte[] uint8_to_array(int value) {
        byte[] result = new byte[1];
        result[0] = (byte) (value & 0xFF);
        return result;
    }

    /**
     * Positive means true and 0 means false; a negative value throws, which handle_SET_OPTION
     * reports as failure. Values read from the wire are never negative.
     */
    private static boolean getBooleanFromLong(long value) {
        boolean result = false;
        if (value > 0) {
            result = true;
        } else if (value < 0) {
            throw new IllegalArgumentException("Argument < 0");
        }
        return result;
    }

    private static int getIntFromBoolean(boolean value) {
        int result = 0;
        if (value == true) {
            result = 1;
        }
        return result;
    }

    /**
     * Reverses in place. Example for four bytes: indexes 0 and 3 swap, then 1 and 2.
     */
    private static void reverseByteArray(byte[] array) {
        int length = array.length;
        for (int i = 0; i < length / 2; i++) {
            byte temp = array[i];
            array[i] = array[length - 1 - i];
            array[length - 1 - i] = temp;
        }
    }
}
