/*
 * Bridges socket requests that arrive over a serial link to real TCP and UDP sockets on the host.
 * The thread accepts one serial connection at a time from a SerialServerSocket and reads a
 * one-byte command code. It dispatches to a handle method, which reads that command's little
 * endian arguments, performs the socket operation and answers through one of the send methods.
 * Open host sockets live in the connections map under a one-byte id that later commands quote.
 * Every handler updates the SerialProxy byte counters and events, and when a serial session ends
 * closeSession closes each socket and both streams.
 */
package com.sonyericsson.sdkme.io.pccm;

import com.sonyericsson.sdkme.common.Logger;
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
 * Runs as a daemon thread, so it does not keep the JVM alive. Every handler runs on this one
 * thread, so a blocking socket read, receive or lookup stalls all other commands until it returns.
 */
public final class PcCommandHandler extends Thread {
    /**
     * Streams of the current serial connection. They are reassigned on each accepted connection
     * and closed by closeSession, so handlers may only use them inside the session loop.
     */
    private InputStream input;

    private OutputStream output;

    /**
     * Keys are boxed connection ids in 1..255 and values are Socket or DatagramSocket. Because put
     * replaces, an id maps to one kind at a time, and getTcpSocket or getUdpSocket select by that
     * kind.
     */
    private Map connections = new HashMap(); // Map <Integer, Socket or DatagramSocket>

    private boolean running = true;

    /**
     * Starts true so the outer loop runs once. It is set false when a session begins and set true
     * again only after repeated unknown command bytes, which is the only path by which the outer
     * loop goes on to accept another connection.
     */
    private boolean done = true;

    // Connection ids wrap around to 1 after 255.
    private static int nextConnectionId = 5;

    /**
     * Stays null when the constructor fails to create it; run then throws on accept and ends
     * through its Throwable handler.
     */
    private SerialServerSocket serverSocket;

    /**
     * Most recently accepted serial connection, whose two streams feed every handler.
     */
    private SerialSocket currentConnection;

    private Logger logger;

    private SerialProxy serialProxy;

    /**
     * Creates the listening serial socket at once so that run can accept immediately; an
     * IOException here is only logged.
     */
    public PcCommandHandler(final SerialSocketController controller, final Logger lgr, final SerialProxy serialProxy) {
        // setDaemon must be called before start, which is why it happens in the constructor.
        setDaemon(true);
        this.logger = lgr;
        this.serialProxy = serialProxy;
        try {
            serverSocket = new SerialServerSocket(controller, 42, 1, 0);
            logger.log("SitupPcCM() - created server socket: " + serverSocket,
                    0);
        } catch (IOException e) {
            logger.log("SitupPcCM() - unhandled exception: "
                    + e.getMessage(), 3);
        }
    }
    
    /**
     * Session loop: accept a serial connection, obtain its streams, then read and dispatch
     * commands until a read fails or too many unknown codes arrive, and finally close the session.
     * Any Throwable, including runtime errors raised inside handlers, is logged and reported
     * through SerialProxy.setAbnormalThreadTermination before the thread ends.
     */
    @Override
    public final void run() {
        try {
	        while (done && running) {
	        	
	        	// Marks a session as active; the inner command loop runs only while this stays
	        	// false.
	        	done = false;

	            logger.log("SitupPcCM().run - called " + this, 0);
	            try {
	                currentConnection = serverSocket.accept();
	            } catch (IOException e) {
	                logger.log(
	                        "SitupPcCM.run(), serialServerSocket.accept() - unhandled exception: "
	                                + e.getMessage(), 3);
	                // Because done is still false here, continue re-tests the loop condition and
	                // the thread ends rather than retrying accept.
	                continue;
	
	            }
	
	            // Guards both the command loop and closeSession, so the streams are only read or
	            // closed once both were obtained.
	            boolean isOK = false;
	            try {
	                input = currentConnection.getInputStream();
	                output = currentConnection.getOutputStream();
	                isOK = true;
	            } catch (IOException e) {
	                // With isOK false nothing more runs for this connection, and since done is
	                // false the thread then ends after logging.
	                logger.log("SitupPcCM.run(), read msg - unhandled exception: "
	                        + e.getMessage(), 3);
	            }
	            
	            if (isOK) {
	
	                // Counts consecutive unknown command bytes; each recognised command resets it.
	                // input.read returns -1 at end of stream, which also lands in the default
	                // case, so a closed serial link ends the session after eleven such reads.
	                int oddCount = 0;
	                while(running && !done) {
	                    try {
	                        // Each handler must consume exactly its own argument bytes so that the
	                        // next read here lands on a command code again.
	                        int firstByte = input.read();
	                        
	                        switch (firstByte) {
	                            case 1: // CONNECT
	                                oddCount = 0;
	                                handleConnect();
	                                break;
	                            case 4: // WRITE
	                                oddCount = 0;
	                                handleWrite();
	                                break;
	                            case 10: // DISCONNECT
	                                oddCount = 0;
	                                handleDisconnect();
	                                break;
	                            case 7: // READ
	                                oddCount = 0;
	                                handleRead();
	                                break;
	                            case 12: // SET_OPTION
	                                oddCount = 0;
	                                handleSetOption();
	                                break;
	                            case 15: // GET_OPTION
	                                oddCount = 0;
	                                handleGetOption();
	                                break;
	                            case 18: // SHUTDOWN
	                                oddCount = 0;
	                                handleShutdown();
	                                break;
	                            case 21: // AVAILABLE
	                                oddCount = 0;
	                                handleAvailable();
	                                break;
	                            case 27: // GET_HOST_BY_IPNBR
	                                oddCount = 0;
	                                handleGetHostByAddress();
	                                break;
	                            case 24: // GET_IPNBR_BY_HOST
	                                oddCount = 0;
	                                handleGetAddressByHost();
	                                break;
	                            case 30: // UDP_CONNECT
	                                oddCount = 0;
	                                handleUdpConnect();
	                                break;
	                            case 31: // UDP_WRITE
	                                oddCount = 0;
	                                handleUdpWrite();
	                                break;
	                            case 32: // UDP_READ
	                                oddCount = 0;
	                                handleUdpRead();
	                                break;
	                            case 34: // GET_LOCALADDRESS
	                                oddCount = 0;
	                                handleGetLocalAddress();
	                                break;
	                            default:
	                                ++oddCount;
	                                logger
	                                        .log("SitupPcCM.run(), invalid first byte(="
	                                                + firstByte
	                                                + "). Have seen this "
	                                                + oddCount
	                                                + " times. Will kill after 10 times.",
	                                                3);
	                                // Greater than 10, so the eleventh consecutive unknown byte
	                                // ends the session; setting done then lets the outer loop
	                                // accept a new serial connection.
	                                if (oddCount > 10) {
	                                    done = true;
	                                }
	                                break;
	                        }
	
	                    } catch (IOException e) {
	                        logger.log(
	                                "SitupPcCM.run(), read msg - unhandled exception: "
	                                        + e.getMessage(), 3);
	                        // Leaves done false, so after closeSession the outer loop also stops
	                        // and the thread ends.
	                        break;
	                    }
	                }
	                
	            }
	            
	            if (isOK) {
	                // Closes every host socket opened during this session, so ids do not carry
	                // over into the next serial connection.
	                closeSession();
	            }
	            logger.log("SitupPcCM.run() - TERMINATED! " + this, 0);
	        }
	    } catch (Throwable t) {
            logger.log("SitupPcCM terminated abnormally: " + t, 3);
            SerialProxy.setAbnormalThreadTermination(true);
        }
    }

    /**
     * An TCP connection should be made.
     */
    private void handleConnect() throws IOException {
        // Request after code 1 is the port as 2 bytes, the address length as 2 bytes, then that
        // many address bytes; both values range 0..65535.
        int port = readShort(input);
        int addressLength = readShort(input);

        // One extra byte holds the terminator; only the first addressLength bytes become the host
        // string.
        byte[] address = new byte[addressLength + 1];
        // The address will be a null terminated string.
        
        readFully(input, address, addressLength);
        address[addressLength] = 0; // Add termination.
        
        // The 5 counts the command byte and the two 2-byte fields, so an 11-byte address counts
        // 16.
        serialProxy.incrementBytesReceived(addressLength + 5);
        serialProxy.eventReceiving();

        logger.log("SitupPcCM CONNECT command received", 2);
        logger.log("Port = " + port, -1);
        for (int i = 0; i < address.length; ++i) {
            logger.log("Address[" + i + "] = " + address[i], -1);
        }

        Socket socket;
        try {
            // ------ Make connection.
            socket = new Socket(new String(address, 0, addressLength), port);
            // ------
        } catch (Exception e) {
            // -------- No connection could be made...
            logger.log("SitupPcCM CONNECT - " + e.toString(), 3);
            // Any failure, an unknown host or a refused connection alike, answers code 2 with no
            // id; the request bytes have already been consumed, so the stream stays aligned.
            sendConnectFailed();
            return;
        }

        // Ids run from 5 up to 255 and then wrap to 1. They always fit the single id byte and are
        // never 0. TCP and UDP share this static counter and so one id space. After a wrap, any
        // entry still holding the same id is closed and then replaced.
        int conn_id = nextConnectionId++;
        if (nextConnectionId == 256) {
            nextConnectionId = 1;
        }
        closeConnection(conn_id);
        connections.put(conn_id, socket);
        // Reply code 3 followed by the new id, which the peer quotes in every later command on
        // this connection.
        sendConnectOk(conn_id);
    }

    // ----------------------------------------------------------

    /** GetHostByAdress command received from Situp */
    private void handleGetHostByAddress() throws IOException {
        // Request after code 27 is the id byte followed by four address bytes, least significant
        // first.
        int connId = input.read();

        byte[] ipAddress = new byte[4];
        for (int i = 0; i < ipAddress.length; ++i) {
            ipAddress[i] = (byte) input.read();
        }
        
        // 6 counts the command byte, the id and the four address bytes.
        serialProxy.incrementBytesReceived(6);
        serialProxy.eventReceiving();
        
        logger.log("SitupPcCM GET_HOST_BY_IPNBR command received", 2);
        logger.log("Conn_id = " + connId, -1);
        for (int i = 0; i < ipAddress.length; ++i) {
            logger.log("ipAddress[" + i + "] = " + ipAddress[i], -1);
        }

        // Address is coming in little endian byte order and we need to change
        // it here to big endian.
        reverseBytes(ipAddress);

        // For a 4-byte array getByAddress does no lookup; getHostName then does a reverse lookup
        // and returns the textual address when that lookup fails.
        InetAddress inetAddress = InetAddress.getByAddress(ipAddress);
        String hostString = inetAddress.getHostName();
        logger.log("HostName string = " + hostString, -1);

        // Convert string to byte array.
        ByteArrayOutputStream hostArray = new ByteArrayOutputStream();
        // The length counts the terminator, so a 9-character name gives 10.
        int length = hostString.length() + 1;

        for (int i = 0; i < hostString.length(); ++i) {
            // Each char is cut to its low 8 bits, so only single-byte characters pass unchanged.
            hostArray.write((byte) hostString.charAt(i));
        }

        // Add a zero termination byte to the array
        hostArray.write(0);

        // Reply code 28 echoes the id given in the request, followed by the 2-byte length and the
        // terminated name.
        sendHostName(connId, length, hostArray.toByteArray());
    }

    /** GetAdressByName command received from Situp */
    private void handleGetAddressByHost() throws IOException {
        // Request after code 24 is the id byte, a 2-byte length that counts the terminator, the
        // name bytes, then the terminator itself.
        int connId = input.read();
        // The hostname length is "+1" since the string is zero terminated
        int hostNameLength = readShort(input);

        // The actual string does not need to have the zero termination.
        hostNameLength--;
        // A length of 0 would leave -1 after the decrement and make the array allocation fail, so
        // it is rejected as an IOException, which ends the session in run.
        if (hostNameLength < 0) {
            throw new IOException("Invalid host name length: " + (hostNameLength + 1));
        }

        byte[] hostNameArray = new byte[hostNameLength];

        readFully(input, hostNameArray, hostNameLength);
        // Read zero termination byte.
        input.read();

        // 5 counts the command byte, the id, the two length bytes and the terminator, so a 9-byte
        // name counts 14.
        serialProxy.incrementBytesReceived(hostNameLength + 5);
        serialProxy.eventReceiving();
        logger.log("SitupPcCM GET_IPNBR_BY_HOST command received",
                2);
        logger.log("Conn_id = " + connId, -1);
        logger.log("HostNameLength = " + (hostNameLength + 1), -1);

        // Decoded with the platform default charset.
        String hostString = new String(hostNameArray);
        logger.log("HostName string = " + hostString, -1);

        byte[] addressBytes;
        try {
            InetAddress inetAddress;
            inetAddress = InetAddress.getByName(hostString);
            addressBytes = inetAddress.getAddress();
        } catch (UnknownHostException e) {
            logger.log("SitupPcCM GET_IPNBR_BY_HOST - " + e.toString(), 3);
            // Code 26 with the id tells the peer the name did not resolve.
            sendCommand(26, connId);
            return;
        }

        // Got address.
        // Address is in big endian byte order and we need to convert
        // to little endian here.
        reverseBytes(addressBytes);

        // Reply code 25, the id, then the address bytes least significant first; as many bytes are
        // sent as getAddress returns, 4 for an IPv4 result.
        sendCommandWithBytes(25, connId, addressBytes);
    }

    // -------------------------------------

    private void handleGetLocalAddress() throws IOException {
    
        // Request after code 34 is only the id byte, so 2 bytes are counted below with the command
        // byte.
        int connId = input.read();
        
        logger.log("SitupPcCM GET_LOCALADDRESS command received", 2);
        logger.log("Conn_id = " + connId, -1);
       
        serialProxy.incrementBytesReceived(2);
        serialProxy.eventReceiving();
        // Reads the map directly rather than through a typed getter, since both socket kinds can
        // answer this command.
        Object o = connections.get(connId);
        
        if (o == null) {
            logger.log(
                    "SitupPcCM GET_LOCALADDRESS - no socket connection for connection id: "
                            + connId, 3);
            // Code 36 is the failure reply, used both for an unknown id and for an unexpected
            // value type.
            sendCommand(36, connId);
            return;
        }
        String ipAddress = null;
        int port = 0;
        if (o instanceof java.net.DatagramSocket) {
            java.net.DatagramSocket d = (java.net.DatagramSocket) o;
            ipAddress = d.getLocalAddress().getHostAddress();
            port = d.getLocalPort();
        } else if (o instanceof Socket) {
            Socket s = (Socket) o;
            ipAddress = s.getLocalAddress().getHostAddress();
            port = s.getLocalPort();
        } else {
            logger.log(
                    "SitupPcCM GET_LOCALADDRESS - unexpected socket type for connection id " + connId
                            + ": " + o.getClass().getName(), 3);
            sendCommand(36, connId);
            return;
        }
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write((byte) port);
        baos.write((byte) ((port >> 8) & 0xFF));
        baos.write((byte) ipAddress.length() + 1);
        for (int i = 0; i < ipAddress.length(); i++) {
            baos.write((byte) ipAddress.charAt(i));
        }
        baos.write(0);
        sendCommandWithBytes(35, connId, baos.toByteArray());
    }

    private void handleWrite() throws IOException {
        // SitupPcCM received WRITE command
        int connId = input.read();
        // Request after code 4 is the id, a 2-byte length and then the data, so 4 + dataLength
        // bytes are counted.
        int dataLength = readShort(input);
        byte[] data = new byte[dataLength];

        // The payload is read before the id is checked, so the serial stream stays aligned even
        // when the write is refused.
        readFully(input, data, dataLength);

        serialProxy.incrementBytesReceived(dataLength + 4);
        serialProxy.eventReceiving();
        logger.log("SitupPcCM WRITE command received", 2);
        logger.log("Conn_id = " + connId, -1);
        logger.log("DataLength = " + dataLength, -1);

        // Only a TCP socket is looked up here, since the same ids also name UDP sockets.
        Socket socket = getTcpSocket(connId);
        if (socket == null) {
            // No such connection, return an error...
            logger.log("SitupPcCM WRITE - no socket connection existst for connection id: "
                    + connId, 3);
            sendWriteDisconnected(connId);
            return;
        }

        try {
            OutputStream out = socket.getOutputStream();
            out.write(data, 0, dataLength);
        } catch (IOException e) {
            // A failed write closes and drops the socket, so later commands on this id get the
            // disconnected replies.
            closeConnection(connId);
            logger.log("SitupPcCM WRITE - " + e.toString(), 3);
            sendWriteDisconnected(connId);
            return;
        }
        // Code 5 only confirms the bytes were handed to the socket's output stream.
        sendWriteOk(connId);
    }

    private void handleRead() throws IOException {
        // SitupPcCM received READ command
        int connId = input.read();
        // Request after code 7 is the id and a 2-byte maximum length with no payload, so 4 bytes
        // are counted.
        int dataLength = readShort(input);
        byte[] data = new byte[dataLength];

        serialProxy.incrementBytesReceived(4);
        serialProxy.eventReceiving();
        logger.log("SitupPcCM READ command received", 2);
        logger.log("Conn_id = " + connId, -1);
        logger.log("DataLength = " + dataLength, -1);

        Socket socket = getTcpSocket(connId);
        if (socket == null) {
            // No such connection, return an error...
            logger.log("SitupPcCM READ - no socket connection existst for connection id: "
                    + connId, 3);
            sendReadDisconnected(connId);
            return;
        }

        int readLength;
        try {
            // A single read call, which blocks until at least one byte or end of stream, so fewer
            // than dataLength bytes may come back.
            readLength = socket.getInputStream().read(data, 0, dataLength);
            // End of stream is reported as zero bytes read.
            if (readLength < 0) {
                readLength = 0;
            }
        } catch (IOException e) {
            closeConnection(connId);
            logger.log("SitupPcCM READ - " + e.toString(), 3);
            sendReadDisconnected(connId);
            return;
        }
        // Reply code 8, the id, a 2-byte length and that many bytes; 300 bytes read are sent as
        // 0x2C, 0x01 and then the data.
        sendReadOk(connId, readLength, data);
    }

    private void handleUdpWrite() throws IOException {
        // SitupPcCM received UDP_WRITE command

        int connId = input.read();
        // Request after code 31 is the id, the destination port as 2 bytes, four address bytes
        // least significant first, a 2-byte length and the data, so 10 + dataLength bytes are
        // counted.
        int port = readShort(input);
        byte[] ipAddress = new byte[4];
        for (int i = 0; i < ipAddress.length; ++i) {
            ipAddress[i] = (byte) input.read();
        }
        int dataLength = readShort(input);
        byte[] data = new byte[dataLength];

        readFully(input, data, dataLength);

        serialProxy.incrementBytesReceived(dataLength + 10);
        serialProxy.eventReceiving();
        logger.log("SitupPcCM UDP_WRITE command received", 2);
        logger.log("Conn_id = " + connId, -1);
        logger.log("Port = " + port, -1);
        for (int i = 0; i < ipAddress.length; ++i) {
            logger.log("ipAddress[" + i + "] = " + ipAddress[i], -1);
        }
        logger.log("DataLength = " + dataLength, -1);

        // Address is coming in little endian byte order and we need to change
        // it here to big endian.
        reverseBytes(ipAddress);

        InetAddress address = InetAddress.getByAddress(ipAddress);
        // Built before the id is checked; with an unknown id the packet is dropped and code 6 is
        // sent.
        DatagramPacket packet = new DatagramPacket(data, data.length, address,
                port);

        DatagramSocket socket = getUdpSocket(connId);
        if (socket == null) {
            // No such connection, return an error...
            logger
                    .log(
                            "SitupPcCM UDP_WRITE - no socket connection existst for connection id: "
                                    + connId, 3);
            // UDP writes reuse the TCP write replies: code 6 for failure and code 5 for success.
            sendWriteDisconnected(connId);
            return;
        }

        try {
            socket.send(packet);
        } catch (Exception e) {
            closeConnection(connId);
            logger.log("SitupPcCM UDP_WRITE - " + e.toString(), 3);
            sendWriteDisconnected(connId);
            return;
        }
        sendWriteOk(connId);
    }

    // -------------------------------------------------------------

    private void handleDisconnect() throws IOException {
        // SitupPcCM received DISCONNECT command

        int connId = input.read();

        serialProxy.incrementBytesReceived(2);
        serialProxy.eventReceiving();
        logger.log("SitupPcCM DISCONNECT command received", 2);
        logger.log("Conn_id = " + connId, -1);

        // closeConnection tolerates an unknown id, so code 11 is sent whether or not the id was
        // open.
        closeConnection(connId);
        sendDisconnectOk(connId);
    }

    // -------------------------------------------------------------

    private void handleUdpConnect() throws IOException {
        // SitupPcCM received UDP_CONNECT command

        int port = readShort(input);

        // 3 counts the command byte and the 2-byte local port.
        serialProxy.incrementBytesReceived(3);
        serialProxy.eventReceiving();
        logger.log("SitupPcCM UDP_CONNECT command received", 2);
        logger.log("Port = " + port, -1);

        DatagramSocket socket = null;
        try {
            // ------ Make local "connection" for read/write.
            if (port == 0) {
                socket = new DatagramSocket();
            } else {
                socket = new DatagramSocket(port);
            }
            // ------
        } catch (Exception e) {
            // -------- No connection could be made...
            logger.log("SitupPcCM UDP_CONNECT - " + e.toString(), 3);
            sendConnectFailed();
            return;
        }

        // Draws from the same counter as TCP connect, so the two kinds interleave: a TCP connect
        // that takes 5 makes the next UDP connect 6.
        int conn_id = nextConnectionId++;
        if (nextConnectionId == 256) {
            nextConnectionId = 1;
        }
        closeConnection(conn_id);
        connections.put(conn_id, socket);
        sendConnectOk(conn_id);
    }

    // -------------------------------------------------------------
    private void handleUdpRead() throws IOException {
        // SitupPcCM received UDP_READ command

        int connId = input.read();
        int readLength = readShort(input);

        // 4 counts the command byte, the id and the 2-byte maximum length.
        serialProxy.incrementBytesReceived(4);
        serialProxy.eventReceiving();
        logger.log("SitupPcCM UDP_READ command received", 2);
        logger.log("Conn_id = " + connId, -1);
        logger.log("DataLength = " + readLength, -1);

        DatagramSocket socket = getUdpSocket(connId);
        if (socket == null) {
            // No such connection, return an error...
            logger
                    .log(
                            "SitupPcCM UDP_READ - no socket connection existst for connection id: "
                                    + connId, 3);
            sendReadDisconnected(connId);
            return;
        }

        // The buffer size is the peer's maximum, and DatagramSocket.receive cuts a longer datagram
        // to fit it.
        byte[] buffer = new byte[readLength];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        try {
            // Blocks until a datagram arrives, holding up every other command for the whole serial
            // session.
            socket.receive(packet);
        } catch (Exception e) {
            closeConnection(connId);
            logger.log("SitupPcCM UDP_READ - " + e.toString(), 3);
            sendReadDisconnected(connId);
            return;
        }

        int receivedLength = packet.getLength();
        if (receivedLength > readLength) {
            closeConnection(connId);
            logger.log("SitupPcCM UDP_READ - Received datagram size " + receivedLength
                    + " too large", 3);
            sendReadDisconnected(connId);
            return;
        }

        // The sender's port and address are returned so the peer can answer it; the address is
        // reversed to least significant first, like every address on this link.
        int remotePort = packet.getPort();
        byte ipAddress[] = packet.getAddress().getAddress();
        reverseBytes(ipAddress);

        sendUdpReadOk(connId, remotePort, ipAddress, receivedLength, buffer);
    }

    /**
     * Read a command, which has one integer value as parameter.
     * This method implements the following commands:
     * 
     * AVAILABLE
     */
    private void handleAvailable() throws IOException {
        // SitupPcCM received AVAILABLE command

        int connId = input.read();

        // 2 counts the command byte and the id.
        serialProxy.incrementBytesReceived(2);
        serialProxy.eventReceiving();
        logger.log("SitupPcCM AVAILABLE command received", 2);
        logger.log("Conn_id = " + connId, -1);

        Socket socket = getTcpSocket(connId);
        if (socket == null) {
            logger.log(
                    "SitupPcCM AVAILABLE - no socket connection existst for connection id: "
                            + connId, 3);
            // Code 23 is the failure reply, used for an unknown or non-TCP id and for an I/O
            // error; success is code 22 with a 4-byte value.
            sendCommand(23, connId);
            return;
        }

        int valueToSend;
        try {
            // available gives the number of bytes readable without blocking.
            valueToSend = socket.getInputStream().available();
        } catch (IOException e) {
            logger.log("SitupPcCM AVAILABLE - " + e.toString(), 3);
            sendCommand(23, connId);
            return;
        }

        // OK, got value. Send to Situp.
        sendCommandWithValue(22, connId, valueToSend);
    }

    // -------------------------------------------------------------
    /**
     * This method implements the following commands: SET_OPTION_FAILED
     * SET_OPTION_OK
     */
    private void handleSetOption() throws IOException {
        // SitupPcCM received SET_OPTION command

        int connId = input.read();
        int optionName = input.read();
        // Four bytes least significant first, summed in a long so the top byte cannot make the
        // value negative; bytes 0x00, 0x04, 0x00, 0x00 give 1024.
        long tmp_value = input.read();
        tmp_value += (long) input.read() << 8;
        tmp_value += (long) input.read() << 16;
        tmp_value += (long) input.read() << 24;
        final long socketOptionValue = tmp_value;

        // 7 counts the command byte, the id, the option byte and four value bytes.
        serialProxy.incrementBytesReceived(7);
        serialProxy.eventReceiving();
        logger.log("SitupPcCM SET_OPTION command received", 2);
        logger.log("Conn_id = " + connId, -1);
        logger.log("OptionName = " + optionName, -1);
        logger.log("Value = " + socketOptionValue, -1);

        // Read untyped because the buffer size options apply to both socket kinds.
        Object socket = connections.get(connId);
        if (socket == null) {
            logger.log(
                    "SitupPcCM SET_OPTION - no socket connection existst for connection id: "
                            + connId, 3);
            // Code 14 is the failure reply on every SET_OPTION error path, and code 13 is the
            // success reply.
            sendCommand(14, connId);
            return;
        }

        try {
            boolean optionSet = false;
            switch (optionName) {
                case 0: // TCP_NODELAY
                    // longToBoolean maps 0 to false and positive values to true.
                    boolean tcpNoDelayValue = longToBoolean(socketOptionValue);
                    if (socket instanceof Socket) {
                        ((Socket) socket).setTcpNoDelay(tcpNoDelayValue);
                        optionSet = true;
                    }
                    break;
                case 1: // SO_LINGER
                    boolean linger = longToBoolean(socketOptionValue);
                    // The same value both enables lingering and gives its seconds, so 0 turns it
                    // off and 5 lingers up to five seconds.
                    int lingerSec = (int) socketOptionValue;
                    if (socket instanceof Socket) {
                        ((Socket) socket).setSoLinger(linger, lingerSec); 
                        // Close operation will block for lingerTime seconds
                        optionSet = true;
                    }
                    break;
                case 2: // SO_KEEPALIVE
                    boolean keepAliveValue = longToBoolean(socketOptionValue);
                    if (socket instanceof Socket) {
                        ((Socket) socket).setKeepAlive(keepAliveValue); 
                        optionSet = true;
                    }
                    break;
                case 3: // SO_RCVBUF
                    int receiveBufferSizeValue = (int) socketOptionValue;
                    if (socket instanceof Socket) {
                        ((Socket) socket).setReceiveBufferSize(receiveBufferSizeValue);
                        optionSet = true;
                    } else if (socket instanceof DatagramSocket) {
                        ((DatagramSocket) socket).setReceiveBufferSize(receiveBufferSizeValue); 
                        optionSet = true;
                    }
                    break;
                case 4: // SO_SNDBUF
                    int sendBufferSizeValue = (int) socketOptionValue;
                    if (socket instanceof Socket) {
                        ((Socket) socket).setSendBufferSize(sendBufferSizeValue);
                        optionSet = true;
                    } else if (socket instanceof DatagramSocket) {
                        ((DatagramSocket) socket).setSendBufferSize(sendBufferSizeValue);
                        optionSet = true;
                    }
                    break;
                default:
                    break;
            }
            // Reached for an unknown option or for a TCP-only option on a UDP socket; both become
            // code 14 through the catch below.
            if (!optionSet) {
                throw new IllegalArgumentException("Option not supported");
            }
        } catch (IllegalArgumentException e) {
            // --- Could not set the option
            logger.log("SitupPcCM SET_OPTION - " + e.toString(), 3);
            sendCommand(14, connId);
            return;
        } catch (SocketException e) {
            logger.log("SitupPcCM SET_OPTION - " + e.toString(), 3);
            sendCommand(14, connId);
            return;
        }
        // OK, really set the option.
        sendCommand(13, connId);
    }

    // -------------------------------------------------------------
    /**
     * This method implements the following commands: GET_OPTION_FAILED (1
     * byte), GET_OPTION_OK (4 bytes)
     */
    private void handleGetOption() throws IOException {
        // SitupPcCM received GET_OPTION command

        int connId = input.read();
        // Request after code 15 is the id and the option byte, so 3 bytes are counted.
        int optionName = input.read();

        serialProxy.incrementBytesReceived(3);
        serialProxy.eventReceiving();
        logger.log("SitupPcCM GET_OPTION command received", 2);
        logger.log("Conn_id = " + connId, -1);
        logger.log("OptionName = " + optionName, -1);

        // In order to obtain access to the API method getTCPNoDelay or getSOLinger, 
        // it's first necessary to cast the returned Object to the correct datatype (in this case Socket).
        Object socket = connections.get(connId);
        if (socket == null) {
            // No such connection, return an error...
            logger
                    .log(
                            "SitupPcCM GET_OPTION - no socket connection existst for connection id: "
                                    + connId, 3);
            sendCommand(17, connId);
            return;
        }

        int valueToSend = 0;
        try {
            boolean optionFound = false;
            // A case that does not match the socket type falls through to the next case.
            switch (optionName) {
                case 0: // TCP_NODELAY
                    if (socket instanceof Socket) {
                        boolean value = ((Socket) socket).getTcpNoDelay(); 
                        valueToSend = booleanToInt(value);
                        optionFound = true;
                        break;
                    }
                case 1: // SO_LINGER
                    if (socket instanceof Socket) {
                        valueToSend = ((Socket) socket).getSoLinger();
                        // getSoLinger returns -1 when lingering is off, and the peer is sent 0 for
                        // that.
                        if (valueToSend == -1) {
                            valueToSend = 0;
                        }
                        optionFound = true;
                        break;
                    }
                case 2: // SO_KEEPALIVE
                    if (socket instanceof Socket) {
                        boolean value = ((Socket) socket).getKeepAlive();
                        valueToSend = booleanToInt(value);
                        optionFound = true;
                        break;
                    }
                // Answered with a fixed 1024 for UDP sockets, whatever their real buffer size;
                // through the fall-through, options 0, 1 and 2 on a UDP id also end here.
                case 3: // SO_RCVBUF
                    if (socket instanceof Socket) {
                        valueToSend = ((Socket) socket).getReceiveBufferSize();
                        optionFound = true;
                        break;
                    } else if (socket instanceof DatagramSocket) {
                        valueToSend = 1024; 
                        optionFound = true;
                        break;
                    }
                case 4: // SO_SNDBUF
                    if (socket instanceof Socket) {
                        valueToSend = ((Socket) socket).getSendBufferSize();
                        optionFound = true;
                    } else if (socket instanceof DatagramSocket) {
                        valueToSend = 1024;
                        optionFound = true;
                    }
                    break;
                default:
                    break;
            }
            if (!optionFound) {
                throw new IllegalArgumentException("Option not supported");
            }
        } catch (IllegalArgumentException e) {
            // Could not retrieve the option
            logger.log("SitupPcCM GET_OPTION - " + e.toString(), 3);
            // Failure replies from the catches carry one extra byte, 0 for an unsupported option
            // and 1 for a socket error, while an unknown id gets code 17 without it.
            sendCommandWithBytes(17, connId, 
                    singleByteArray(0));
            return;
        } catch (SocketException e) {
            logger.log("SitupPcCM GET_OPTION - " + e.toString(), 3);
            sendCommandWithBytes(17, connId, 
                    singleByteArray(1));
            return;
        }
        // OK, got value, send the option.
        sendCommandWithValue(16, connId, valueToSend);
    }

    // -------------------------------------------------------------

    /**
     * This method implements the following commands: SHUTDOWN_FAILED
     * SHUTDOWN_OK
     */
    private void handleShutdown() throws IOException {
        // SitupPcCM received SHUTDOWN command

        int connId = input.read();
        // Request after code 18 is the id and a flag, 1 for shutting input and 2 for shutting
        // output, so 3 bytes are counted.
        int flag = input.read();
        
        serialProxy.incrementBytesReceived(3);
        serialProxy.eventReceiving();
        logger.log("SitupPcCM SHUTDOWN command received", 2);
        logger.log("Conn_id = " + connId, -1);
        logger.log("ShutdownFlag = " + flag, -1);

        Socket socket = getTcpSocket(connId);
        if (socket == null) {
            // No such connection, return an error...
            logger
                    .log(
                            "SitupPcCM SHUTDOWN - no socket connection existst for connection id: "
                                    + connId, 3);
            sendCommand(20, connId);
            return;
        }

        try {
            switch (flag) {
                case 0x01:
                    ((Socket) socket).shutdownInput(); 
                    break;
                case 0x02:
                    ((Socket) socket).shutdownOutput(); 
                    break;
                default:
                    // Any other flag value gets code 20, as do unknown ids and I/O errors; success
                    // is code 19.
                    throw new IllegalArgumentException("Flag not supported");
            }
        } catch (IllegalArgumentException e) {
            logger.log("SitupPcCM SHUTDOWN - " + e.toString(), 3);
            sendCommand(20, connId);
            return;
        } catch (IOException e) {
            // --- Could not shutdown input/output
            logger.log("SitupPcCM SHUTDOWN - " + e.toString(), 3);
            sendCommand(20, connId);
            return;
        }

        // OK, send ok.
        sendCommand(19, connId);
    }

    // -------------------------------------------------------------

    private void sendConnectOk(int conn_id) throws IOException {
        // Now send Connect Ok to Situp, returning handle/conn_id.
        output.write(3);
        // Each value goes out as a single byte, so write keeps only its low 8 bits; ids stay
        // within 1..255 and fit.
        output.write(conn_id);
        output.flush();
        
        serialProxy.incrementBytesSent(2);
        serialProxy.eventSending();
        logger.log("SitupPcCM CONNECT_OK command sent", 2);
        logger.log("Conn_id = " + conn_id, -1);
    }

    private void sendConnectFailed() throws IOException {
        // Only the code byte is sent, since a failed connect has no id to report.
        output.write(2);
        output.flush();
        
        serialProxy.incrementBytesSent(1);
        serialProxy.eventSending();
        logger.log("SitupPcCM CONNECT_FAILED command sent", 2);
    }

    private void sendWriteOk(int conn_id) throws IOException {
        output.write(5);
        output.write(conn_id);
        output.flush();
        
        serialProxy.incrementBytesSent(2);
        serialProxy.eventSending();
        logger.log("SitupPcCM WRITE_OK command sent", 2);
        logger.log("Conn_id = " + conn_id, -1);
    }

    private void sendWriteDisconnected(int conn_id) throws IOException {
        output.write(6);
        output.write(conn_id);
        output.flush();
        
        serialProxy.incrementBytesSent(2);
        serialProxy.eventSending();
        logger.log("SitupPcCM WRITE_DISCONNECTED command sent", 2);
        logger.log("Conn_id = " + conn_id, -1);
    }

    private void sendReadOk(int conn_id, int dataLength, byte[] data)
            throws IOException {
        // The data length is sent as short.
        int lenLo = dataLength & 0xFF;
        int lenHi = (dataLength >> 8) & 0xFF;

        output.write(8);
        output.write(conn_id);
        output.write(lenLo);
        output.write(lenHi);
        // Writes exactly dataLength bytes from the start of the buffer; with 0 after end of stream
        // the reply is just the 4 header bytes.
        output.write(data, 0, dataLength);
        output.flush();

        serialProxy.incrementBytesSent(dataLength + 4);
        serialProxy.eventSending();
        logger.log("SitupPcCM READ_OK command sent", 2);
        logger.log("Conn_id = " + conn_id, -1);
        logger.log("DataLength = " + dataLength, -1);
    }

    private void sendReadDisconnected(int conn_id) throws IOException {
        output.write(9);
        output.write(conn_id);
        output.flush();
        
        serialProxy.incrementBytesSent(2);
        serialProxy.eventSending();
        logger.log("SitupPcCM READ_DISCONNECTED command sent", 2);
        logger.log("Conn_id = " + conn_id, -1);
    }

    private void sendDisconnectOk(int conn_id) throws IOException {
        output.write(11);
        output.write(conn_id);
        output.flush();

        serialProxy.incrementBytesSent(2);
        serialProxy.eventSending();
        logger.log("SitupPcCM DISCONNECT_OK command sent", 2);
        logger.log("Conn_id = " + conn_id, -1);
    }

    private void sendHostName(int conn_id, int hostNameLength,
            byte[] hostNameArray) throws IOException {
        // The hostname length is sent as short.
        int lenLo = (hostNameLength) & 0xFF;
        int lenHi = (hostNameLength >> 8) & 0xFF;

        output.write(28);
        output.write(conn_id);
        output.write(lenLo);
        output.write(lenHi);
        // hostNameLength must match the array length, terminator included, for the whole name to
        // be written.
        output.write(hostNameArray, 0, hostNameLength);
        output.flush();
        
        // 4 header bytes plus the name, so a 10-byte name counts 14.
        serialProxy.incrementBytesSent(hostNameLength + 4);
        serialProxy.eventSending();
        logger.log("SitupPcCM GET_HOST_BY_IPNBR_OK command sent",
                2);
        logger.log("Conn_id = " + conn_id, -1);
        logger.log("HostNameLength = " + hostNameLength, -1);
        for (int i = 0; i < hostNameLength; ++i) {
            logger.log("hostName[" + i + "] = " + hostNameArray[i], -1);
        }
    }

    private void sendUdpReadOk(int connId, int remotePort, byte[] ipAddress, int receivedLength, byte[] buffer)
            throws IOException {
        // Layout is code 33, the id, port low and high, the address bytes, length low and high,
        // then the data; the 6 in the count covers the six one-byte header fields.
        int portLo = remotePort & 0xFF;
        int portHi = (remotePort >> 8) & 0xFF;

        // received length is sent as short
        int lenLo = receivedLength & 0xFF;
        int lenHi = (receivedLength >> 8) & 0xFF;

        output.write(33);
        output.write(connId);
        output.write(portLo);
        output.write(portHi);
        for (int i = 0; i < ipAddress.length; ++i) {
            output.write(ipAddress[i]);
        }
        output.write(lenLo);
        output.write(lenHi);
        output.write(buffer, 0, receivedLength);
        output.flush();
        
        serialProxy.incrementBytesSent(6 + ipAddress.length + receivedLength);
        serialProxy.eventSending();
        logger.log("SitupPcCM UDP_READ_OK command sent", 2);
        logger.log("Conn_id = " + connId, -1);
        logger.log("Port = " + remotePort, -1);
        for (int i = 0; i < ipAddress.length; ++i) {
            logger.log("ipAddress[" + i + "] = " + ipAddress[i], -1);
        }
        logger.log("DataLength = " + receivedLength, -1);
    }

    // -------------------------------------------------------------
    private void sendCommand(final int command, final int connId)
            throws IOException {

        // Two-byte reply of code then id, the common form of each plain success or failure answer.
        output.write(command);
        output.write(connId);
        output.flush();
        
        serialProxy.incrementBytesSent(2);
        serialProxy.eventSending();
        logger.log("SitupPcCM command nr " + command + " sent",
                2);
        logger.log("Conn_id = " + connId, -1);
    }

    // -------------------------------------------------------------
    private void sendCommandWithValue(final int command, final int connId,
            final int value) throws IOException {

        // Get value as 4 byte array.
        int value0 = value & 0xFF;
        // The value goes out least significant byte first; the mask and unsigned shift keep value3
        // within 0..255, so -1 sends four 0xFF bytes and 1024 sends 0x00, 0x04, 0x00, 0x00.
        int value1 = (value >> 8) & 0xFF;
        int value2 = (value >> 16) & 0xFF;
        int value3 = (value & 0xFF000000) >>> 24;

        output.write(command);
        output.write(connId);
        output.write(value0);
        output.write(value1);
        output.write(value2);
        output.write(value3);
        output.flush();
        
        serialProxy.incrementBytesSent(6);
        serialProxy.eventSending();
        logger.log("SitupPcCM command nr " + command + " sent",
                2);
        logger.log("Conn_id = " + connId, -1);
        logger.log("Value = " + value, -1);
    }

    // -------------------------------------------------------------
    private void sendCommandWithBytes(final int command, final int connId,
            final byte[] value) throws IOException {

        // Code, id, then the raw bytes with no length field before them.
        output.write(command);
        output.write(connId);
        for (int i = 0; i < value.length; ++i) {
            output.write(value[i]);
        }
        output.flush();
        
        serialProxy.incrementBytesSent(2 + value.length);
        serialProxy.eventSending();
        logger.log("SitupPcCM command nr " + command + " sent",
                2);
        logger.log("Conn_id = " + connId, -1);
        for (int i = 0; i < value.length; ++i) {
            logger.log("Value[" + i + "] = " + value[i], -1);
        }
    }

    /**
     * Close errors are swallowed and the entry is removed anyway, so the id is free after this
     * call; an id not in the map changes nothing.
     */
    private void closeConnection(int connId) {
        try {
            Object o = connections.get(connId);
            if (o instanceof Socket) {
                ((Socket) o).close();
            } else if (o instanceof DatagramSocket) {
                ((DatagramSocket) o).close();
            }
        } catch (Exception e) {
        }
        connections.remove(connId);
    }

    /**
     * Closes every open TCP and UDP connection and the streams of the current serial connection.
     */
    private void closeSession() {
        // Copies the keys first, because closeConnection removes entries and removing while
        // iterating the live key set would throw ConcurrentModificationException.
        Object[] ids = connections.keySet().toArray();
        for (int i = 0; i < ids.length; ++i) {
            closeConnection(((Integer) ids[i]).intValue());
        }
        try {
            input.close();
        } catch (IOException e) {
        }
        try {
            output.close();
        } catch (IOException e) {
        }
    }

    // Returns the TCP socket for the id, or null if the id names none.
    private Socket getTcpSocket(int connId) {
        Object o = connections.get(connId);
        // Returns null for an id that holds a DatagramSocket too, so TCP commands on a UDP id
        // behave as if the id were unknown.
        return o instanceof Socket ? (Socket) o : null;
    }

    // Returns the UDP socket for the id, or null if the id names none.
    private DatagramSocket getUdpSocket(int connId) {
        Object o = connections.get(connId);
        return o instanceof DatagramSocket ? (DatagramSocket) o : null;
    }

    // Reads a little endian 16-bit value.
    private static int readShort(final InputStream inputStream)
            throws IOException {
        // Bytes 0x34 then 0x12 give 0x1234, which is 4660; results range 0..65535, and end of
        // stream throws rather than producing a negative value.
        int lo = inputStream.read();
        int hi = inputStream.read();
        if (lo < 0 || hi < 0) {
            throw new EOFException("End of stream while reading short value");
        }
        return lo + (hi << 8);
    }

    // Reads exactly length bytes into the start of buffer.
    private static void readFully(final InputStream inputStream, final byte[] buffer,
            final int length) throws IOException {
        int index = 0;
        while (index < length) {
            // read may return fewer bytes than asked for, so this loops; a length of 0 returns at
            // once.
            int count = inputStream.read(buffer, index, length - index);
            if (count < 0) {
                throw new EOFException("End of stream after " + index + " of " + length + " bytes");
            }
            index += count;
        }
    }

    private static byte[] singleByteArray(int byteValue) {
        byte[] tmp = new byte[1];
        // Only the low 8 bits of byteValue are kept.
        tmp[0] = (byte) byteValue;
        return tmp;
    }

    private static boolean longToBoolean(long value) {
        boolean result = false;
        // Zero gives false and positive values give true; a negative value throws
        // IllegalArgumentException, which SET_OPTION turns into its failure reply.
        if (value > 0) {
            result = true;
        } else if (value < 0) {
            throw new IllegalArgumentException("Argument < 0");
        }
        return result;
    }

    private static int booleanToInt(boolean value) {
        int result = 0;
        // 1 for true and 0 for false, the encoding GET_OPTION uses for on/off options.
        if (value) {
            result = 1;
        }
        return result;
    }

    private static void reverseBytes(byte[] a) {
        int length = a.length;
        // Reverses in place, so [1,2,3,4] becomes [4,3,2,1]; for odd lengths the middle byte
        // stays, and an empty array is left untouched.
        for (int i = 0; i < length / 2; ++i) {
            int index_front = i;
            byte temp = a[index_front];
            int index_back = length - 1 - i;
            a[index_front] = a[index_back];
            a[index_back] = temp;
        }
    }

}
