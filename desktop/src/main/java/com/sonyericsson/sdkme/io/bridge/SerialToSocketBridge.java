package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.io.sstcp.SerialSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Bridge between a serial socket on the device
 * and a TCP/IP socket to a tool on the local host.
 * <p>
 * Data is copied in both directions by two bridge lanes.
 * </p>
 */
public class SerialToSocketBridge extends Bridge {
    /**
     * Create a new SerialToSocketBridge.
     *
     * @param s
     *            the serial socket accepted from a listener
     * @param bufferSize
     *            the size of buffer to use
     * @param manager
     *            a reference to our parent manager
     * @throws BridgeException
     *             if the tool connection fails for any reason
     */
    public SerialToSocketBridge(SerialSocket s, int bufferSize,
            BridgeManager manager) throws BridgeException {

        this.manager = manager;
        this.log("Create SerialToSocketBridge.", 2);

        // 1. INPUT/OUTPUT SIDE (device/phone)
        try {
            // socket read
            this.isFromPhone = s.getInputStream();
        } catch (IOException e) {
            this.log("SerialToSocketBridge couldn't open stream from phone",
                    3);
            this.log(e.toString(), 3);
            throw new BridgeException();
        }
        this.log("SerialToSocketBridge got input stream", 0);

        try {
            // socket write
            this.osToPhone = s.getOutputStream();
        } catch (IOException e) {
            this.log("SerialToSocketBridge couldn't open stream to phone",
                    3);
            this.log(e.toString(), 3);
            throw new BridgeException();
        }
        this.log("SerialToSocketBridge got output stream", 0);

        // 2. OUTPUT/INPUT SIDE (tool/computer)
        this.bufferSize = bufferSize;

        this.log("SerialToSocketBridge initializing bridge",0);
        int port = manager.getToPort();
        // The tool connection is made inside the constructor, so a tool that is not listening
        // makes construction throw BridgeException.
        this.createToolSocket(port);
        this.log("SerialToSocketBridge bridge succesfully opened",
                0);
    }

    /**
     * Open a socket to the specified TCP/IP port on localhost
     * and create lanes in both directions between it and the phone.
     *
     * @param tcpipPort
     *            the tool's TCP port (always localhost)
     * @throws BridgeException
     *             if the tool connection fails for any reason
     */
    private void createToolSocket(int tcpipPort) throws
    BridgeException {
        // create socket to the tool
        try {
            this.log("creating Socket to tool on TCP/IP port " + tcpipPort,
                    2);
            this.toolSocket = new Socket(InetAddress.getLocalHost(), tcpipPort);
        } catch (IOException e) {
            this.log("error opening socket to tool", 3);
            this.log(e.toString(), 3);
            // cleanUp runs before the throw, so the caller gets no bridge and nothing opened so
            // far stays open.
            this.cleanUp();
            throw new BridgeException();
        }

        try {
            // stream from tool
            this.log("creating data streams to/from tool", 0);
            this.osToTool = this.toolSocket.getOutputStream();
            this.isFromTool = this.toolSocket.getInputStream();
        } catch (IOException e) {
            this.log("couldn't open streams from tool", 3);
            this.log(e.toString(), 3);
            this.cleanUp();
            throw new BridgeException();
        }

        this.log("creating lanes", 0);

        // trackers count the bytes moved by each lane
        LaneTracker sentTracker = new LaneTracker() {

            public void registerTraffic(int chunkLen){
                SerialToSocketBridge.this.incrementBytesSent(
                        chunkLen);
                SerialToSocketBridge.this.eventSending();
            }

        };

        LaneTracker receivedTracker = new LaneTracker() {

            public void registerTraffic(int chunkLen){
                SerialToSocketBridge.this.incrementBytesReceived(
                        chunkLen);
                SerialToSocketBridge.this.eventReceiving();
            }

        };

        // create lanes in both directions
        this.laneFromToolToPhone = new BridgeLane(this.isFromTool,
                this.osToPhone, "tool->device", bufferSize, sentTracker);
        this.log("lane from tool done",0);
        this.laneFromPhoneToTool = new BridgeLane(this.isFromPhone,
                this.osToTool, "device->tool", bufferSize, receivedTracker);
        this.log("lane to tool done",0);

    }


    /**
     * Stop both lanes and close the streams and socket to the tool.
     *
     * @see Bridge#cleanUp()
     */
    @Override
    public void cleanUp() {
        // Repeat calls do nothing. The flag is set only after all closing steps have run.
        if (this.cleanedUp) {
            this.log("SerialToSocketBridge already cleaned up", 0);
            return;
        }

        this.log("SerialToSocketBridge closing", 2);

        // Both lanes are told to stop before their streams are closed.
        if (this.laneFromToolToPhone != null) {
            this.log("stopping lane out to phone",0);
            this.laneFromToolToPhone.setRunning(false);
        }

        if (this.laneFromPhoneToTool != null) {
            this.log("stopping lane in to pc",0);
            this.laneFromPhoneToTool.setRunning(false);
        }

        // Only the tool side is closed here. The phone-side streams are left open.
        if (this.isFromTool != null) {
            try {
                this.log("closing stream from tool",0);
                this.isFromTool.close();
            } catch (IOException e) {
                this.log("error closing stream from tool",
                        3);
                this.log(e.toString(), 3);
            }
        }

        if (this.osToTool != null) {
            try {
                this.log("closing stream to tool",0);
                this.osToTool.close();
            } catch (IOException e) {
                this.log("error closing stream to tool", 3);
                this.log(e.toString(), 3);
            }
        }

        if (this.toolSocket != null) {
            try {
                this.log("closing tool socket",0);
                this.toolSocket.close();
            } catch (IOException e) {
                this.log("error closing serial socket on device", 3);
                this.log(e.toString(), 3);
            }
        }

        this.log("Serial to socket bridge closed, sent "
                + this.bytesSent + " bytes, received " + this.bytesReceived
                + " bytes", 1);

        this.cleanedUp = true;
    }

}
