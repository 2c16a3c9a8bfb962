/*
 * Serves a byte-oriented request protocol for one serial client at a time and relays it onto TCP
 * sockets that it opens on the client's behalf. The thread accepts a connection on an SSTCP server
 * socket, reads a command byte, and hands off to a handler. The handler reads the rest of the
 * request, acts on a socket kept in the sockets table under a one-byte id, and writes a reply
 * whose first byte names the outcome. Each handler brackets its work with the proxy's receiving
 * and sending events and reports byte counts to the proxy. When a client session ends, every TCP
 * socket it opened is closed and the table is emptied.
 */
package com.sonyericsson.sdkme.io.situp;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.io.sstcp.SerialServerSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocket;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

public final class SitupSocketServer extends Thread {
    private boolean running = true;
    private boolean restart = true;
    private SerialServerSocket serverSocket;
    private SerialSocket clientConnection;
    private InputStream in;
    private OutputStream out;
    private Logger log;
    Hashtable sockets = new Hashtable();
    /**
     * Shared by all instances. Ids count up from 5 and go back to 1 after 255 has been issued.
     */
    private static int nextSocketId = 5;
    private SerialProxy proxy;
    
    public SitupSocketServer(SerialSocketController controller, Logger log, SerialProxy proxy) {
        setDaemon(true);
        this.log = log;
        this.proxy = proxy;
        
        try {
            serverSocket = new SerialServerSocket(controller, 42, 1, 0);
            log.log("SitupPcCM() - created server socket: " + serverSocket,0);
        } catch(IOException e) {
            log.log("SitupPcCM() - unhandled exception: " + e.getMessage(), 3);
        }
    }
    
    public final void run() {
        // restart lets the thread return to accept after too many bad command bytes. An accept or
        // stream failure leaves restart false, and the thread ends.
        while(restart && running) {
            restart = false;
            boolean ok = false;
            log.log("SitupPcCM().run - called " + this, 0);
            try {
                clientConnection = serverSocket.accept();
            } catch (IOException e) {
                log.log("SitupPcCM.run(), serialServerSocket.accept() - unhandled exception: " + e.getMessage(), 3);
                break;
            }                  
            try {
                in = clientConnection.getInputStream();
                out = clientConnection.getOutputStream();
                ok = true;
            } catch (IOException e) {
                log.log("SitupPcCM.run(), read msg - unhandled exception: " + e.getMessage(), 3);
            }                  

            if(ok) {
                int firstByte = 0;
                int invalidCount = 0;
                while(running && !restart) {
                    try {
                        // The first byte of each request selects the command
                        firstByte = in.read();
                        switch(firstByte) {
                        case 0x01:
                            invalidCount = 0;
                            handleOpen();
                            break;
                        case 0x04:
                            invalidCount = 0;
                            handleSend();
                            break;
                        case 0x07:
                            invalidCount = 0;
                            handleReceive();
                            break;
                        case 0x0a:
                            invalidCount = 0;
                            handleClose();
                            break;
                        default:
                            invalidCount++;
                            log.log("SitupPcCM.run(), invalid first byte. Have seen this " + invalidCount + " times. Will kill after 10 times.", 3);
                            // Any valid command resets the count, so only more than ten bad bytes
                            // in a row trigger a restart.
                            if(invalidCount > 10) {
                            	restart = true;
                            }
                        }
                    } 
                    catch (IOException e) {
                        log.log("SitupPcCM.run(), read msg - unhandled exception: " + e.getMessage(), 3);
                        break;
                    }                  
                }
                // Sockets opened for this client are closed when its session ends, whatever the
                // reason.
                Enumeration all = sockets.elements();
                while(all.hasMoreElements()) {
                    try {
                        ((Socket)all.nextElement()).close();
                    } catch (IOException e) { }
                }
                sockets.clear();
                try {
                    in.close();
                } catch (IOException e) { }
                try {
                    out.close();
                } catch (IOException e) { }
            }
            log.log("SitupPcCM.run() - TERMINATED! " + this, 0);
        }
    }

    private final void handleOpen() throws IOException {
        // Request layout: port (2 bytes, little-endian), name length (2 bytes), then the name
        // bytes.
        int port = readShort(in) & 0xffff;
        int length = readShort(in) & 0xffff;
        // The extra byte holds a terminating zero; the String is built from the first length bytes
        // only.
        byte[] buffer = new byte[length+1];
        int offset =0;
        while(offset < length) {
            int n = in.read(buffer,offset,length-offset);
            if(n < 0) throw new IOException("end of stream");
            offset += n;
        }
        buffer[length]=(byte)0;
        // 5 counts the command byte and the two 2-byte fields, and the name adds its length, so a
        // 9-byte name counts 14.
        proxy.incrementBytesReceived(5 + length);
        beginTransfer();
        Socket s = null;
        try {
            // Any failure to resolve or connect, not only an IOException, produces the one-byte
            // failure reply, and no id is used up.
            s = new Socket(new String(buffer,0,length),port);
        } catch (Exception e) {
            sendConnectFailed();
            return;
        } 
        // For example, once id 255 is issued nextSocketId reaches 256 and is reset to 1.
        int socketId = nextSocketId++;
        if(nextSocketId == 256) nextSocketId = 1;
        sockets.put(new Integer(socketId),s);
        sendConnected(socketId);
    }

    private final void handleSend() throws IOException {
        // Layout: socket id (1 byte), data length (2 bytes), then the data. All of it is read
        // before the id is checked, so the stream stays aligned on the next command.
        int socketId = in.read();
        int length = readShort(in) & 0xffff;
        byte[] buffer = new byte[length];

        int offset =0;
        while(offset<length) {
            int n = in.read(buffer,offset,length-offset);
            if(n < 0) throw new IOException("end of stream");
            offset += n;
        }
        
        // The 4 covers the command byte, the id byte and the length field.
        proxy.incrementBytesReceived(4 + length);
        beginTransfer();
        Socket s = (Socket)sockets.get(new Integer(socketId));
        if(s == null) {
            sendSendFailed(socketId);
            return;
        }
        try {
            OutputStream sout = s.getOutputStream();
            sout.write(buffer,0,length);
        } catch (IOException e) {
            // A write failure removes the socket from the table before the failure reply goes out.
            closeSocket(socketId);
            sendSendFailed(socketId);
            return;
        }
        sendSent(socketId);
    }

    private final void handleReceive() throws IOException {
        int socketId = in.read();
        // Only the id and a maximum length arrive; the reply carries at most that many bytes,
        // taken from a single read of the socket.
        int length = readShort(in) & 0xffff;
        byte[] buffer = new byte[length];
        
        proxy.incrementBytesReceived(0 + 4);
        beginTransfer();
        Socket s = (Socket)sockets.get(new Integer(socketId));
        if(s == null) {
            sendReadFailed(socketId);
            return;
        }
        int readLength = 0;
        try {
            InputStream sin = s.getInputStream();
            readLength = sin.read(buffer,0,length);
            // End of stream on the TCP socket is sent back as a zero-length data reply, not as a
            // failure.
            if(readLength < 0) readLength = 0;
        } catch (IOException e) {
            closeSocket(socketId);
            sendReadFailed(socketId);
            return;
        }
        sendData(socketId,readLength,buffer);
    }
    
    private final void handleClose() throws IOException {
        int socketId = in.read();
        proxy.incrementBytesReceived(1);
        beginTransfer();
        // The closed reply is sent even when the id is unknown.
        closeSocket(socketId);
        sendClosed(socketId);
    }
    
    /**
     * Replies are a code byte followed by the socket id; only the connect-failure reply leaves out
     * the id.
     */
    private final void sendConnected(int socketId) throws IOException {
        out.write(0x03);
        out.write(socketId);
        out.flush();
        proxy.incrementBytesSent(2);
        endTransfer();
    }
    
    private final void sendConnectFailed() throws IOException {
        out.write(0x02);
        out.flush();
        proxy.incrementBytesSent(1);
        endTransfer();
    }
    
    private final void sendSent(int socketId) throws IOException {
        out.write(0x05);
        out.write(socketId);
        out.flush();
        proxy.incrementBytesSent(2);
        endTransfer();
    }
    
    private final void sendSendFailed(int socketId) throws IOException {
        out.write(0x06);
        out.write(socketId);
        out.flush();
        proxy.incrementBytesSent(2);
        endTransfer();
    }
    
    private final void sendData(int socketId,int length, byte[] data) throws IOException {
        // The length goes out little-endian, matching readShort, so 300 is sent as 44 then 1;
        // 4+length counts the code, the id, both length bytes and the data.
        int lenLo = length & 0xff;
        int lenHi = (length & 0xff00)>>8;

        out.write(0x08);
        out.write(socketId);
        out.write(lenLo);
        out.write(lenHi);
        out.write(data,0,length);
        out.flush();
        proxy.incrementBytesSent(4+length);
        endTransfer();
    }

    private final void sendReadFailed(int socketId) throws IOException {
        out.write(0x09);
        out.write(socketId);
        out.flush();
        proxy.incrementBytesSent(2);
        endTransfer();
    }

    private final void sendClosed(int socketId) throws IOException {
        out.write(0x0b);
        out.write(socketId);
        out.flush();
        proxy.incrementBytesSent(2);
        endTransfer();
    }
    
    /**
     * An unknown id makes s null; the resulting exception is swallowed, and the remove then does
     * nothing.
     */
    private final void closeSocket(int socketId) {
        try {
            Socket s = (Socket)sockets.get(new Integer(socketId));
            s.close();
        } catch (Exception e) { }
        sockets.remove(new Integer(socketId));
    }      
        
    // Reads a 16-bit little-endian value.
    private static final short readShort(InputStream s) throws IOException {
        // The bytes 0x10 then 0x02 give 0x10 + 0x02*256 = 528. Callers mask the result with
        // 0xffff, so values above 32767 do not come out negative.
        int lo = s.read();
        int hi = s.read();
        if(lo < 0 || hi < 0) throw new IOException("end of stream");
        return (short)(lo + hi * 256);
    }
    
    private final void beginTransfer() {
        proxy.eventReceiving();
    }
    
    private final void endTransfer() {
        proxy.eventSending();
    }
}
