/*
 * Connects one SSTCP serial socket from the device to a new TCP/IP socket on the local host, then
 * moves data between them with two BridgeLane objects, one for each direction. The constructor
 * runs its steps in a fixed order: device input stream, device output stream, tool socket, tool
 * streams, then the lanes. A failure at any step throws BridgeException, and a failure once the
 * tool socket step has started first calls closeStreams. closeStreams stops the lanes and closes
 * the tool streams and socket, and its cleanedUp flag makes every call after the first return at
 * once.
 */
package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.io.sstcp.SerialSocket2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Bridge between a serial socket to the device and a TCP/IP socket to the
 * tool
 */
public final class SerialToSocketBridge extends AbstractBridge {

    /**
     * constructor
     */
	public SerialToSocketBridge(SerialSocket2 incoming, int bufferSize, BridgeHost host)
                    throws BridgeException {

        // The host is stored before anything else because the tool port is read from it further
        // down.
        this.host = host;

        log("Create SerialToSocketBridge.", 2);

		try {
			// If the device streams cannot be obtained, nothing on the tool side exists yet, so
			// these branches throw without calling closeStreams.
			deviceInput = incoming.getInputStream();
		} catch (IOException e1) {
			log("SerialToSocketBridge couldn't open stream from phone", 3);
            log(e1.toString(), 3);
            throw new BridgeException();
		}
		log("SerialToSocketBridge got input stream", 0);

		try {
			deviceOutput = incoming.getOutputStream();
		} catch (IOException e1) {
			log("SerialToSocketBridge couldn't open stream to phone", 3);
            log(e1.toString(), 3);
            throw new BridgeException();
		}
		log("SerialToSocketBridge got output stream", 0);

        // save buffer size
        this.bufferSize = bufferSize;

        log("SerialToSocketBridge initializing bridge", 0);

        /* =============================
         *   open connection to tool
         * =============================  */
        int port = host.getSstcpPort();
		try {
            log("creating Socket to tool on TCP/IP port " + port, 2);
            // The tool socket goes to the local host on the port from host.getSstcpPort(); a
            // KdwpBridgeManager host returns the SSTCP port it was built with.
            socket = new Socket(InetAddress.getLocalHost(), port);
        } catch (IOException e) {
            log("error opening socket to tool", 3);
            log(e.toString(), 3);
            // clean up any streams that opened
            closeStreams();
            // Both lanes are still null here, so closeStreams only closes tool pieces that exist,
            // and it marks the bridge as cleaned up.
            throw new BridgeException();
        }
        try {
            log("creating data streams to/from tool", 0);
            // The output stream is fetched first, so if getInputStream fails, closeStreams still
            // closes toolOutput and the socket.
            toolOutput = socket.getOutputStream();
            toolInput = socket.getInputStream();
        } catch (IOException e) {
            log("couldn't open streams from tool", 3);
            log(e.toString(), 3);
            // clean up any  streams that opened
            closeStreams();
            throw new BridgeException();
        }

        /* =============================
         *   create lanes flowing data
         * =============================  */
        log("creating lanes", 0);

        // The tool->device lane gets the incoming listener and the device->tool lane gets the
        // outgoing one.
        TransferListener incomingListener = new IncomingTransferListener(this);
        TransferListener outgoingListener = new OutgoingTransferListener(this);

        // create lane from tool
        outLane = new BridgeLane(this, toolInput, deviceOutput, "tool->device",
                                    bufferSize, incomingListener);
        log("lane from tool done", 0);

        // create lane to tool
        inLane = new BridgeLane(this, deviceInput, toolOutput, "device->tool",
                                    bufferSize, outgoingListener);
        log("lane to tool done", 0);


        log("SerialToSocketBridge bridge succesfully opened", 0);

    }

	/**
     * close lanes, streams and socket of the bridge
     */
    @Override
    public final void closeStreams() {

        // guard against multiple close requests from different lanes
        if (cleanedUp) {
            // This keeps the tool streams from being closed and the byte totals from being logged
            // a second time.
            log("SerialToSocketBridge already cleaned up", 0);
            return;
        }

        log("SerialToSocketBridge closing", 2);

        // stop lanes
        if (outLane != null) {
            log("stopping lane out to phone", 0);
            // Both lanes are stopped before the tool streams they read and write are closed.
            outLane.stop(false);
        }
        if (inLane != null) {
            log("stopping lane in to pc", 0);
            inLane.stop(false);
        }

        // close stream from tool
        if (toolInput != null) {
            try {
                log("closing stream from tool", 0);
                toolInput.close();
            } catch (IOException e) {
                log("error closing stream from tool", 3);
                log(e.toString(), 3);
            }
        }
        // close stream to tool
        if (toolOutput != null) {
            try {
                log("closing stream to tool", 0);
                toolOutput.close();
            } catch (IOException e) {
                log("error closing stream to tool", 3);
                log(e.toString(), 3);
            }
        }

        // close socket to tool
        if (socket != null) {
            try {
                log("closing tool socket", 0);
                socket.close();
            } catch (IOException e) {
                log("error closing serial socket on device", 3);
                log(e.toString(), 3);
            }
        }

        // log closed and how much transferred
        log("Serial to socket bridge closed, sent " + bytesSent
            + " bytes, received " + bytesReceived + " bytes", 1);

        // The flag is set only after every close step has been tried, whether or not each one
        // succeeded.
        cleanedUp = true;
    }
}
