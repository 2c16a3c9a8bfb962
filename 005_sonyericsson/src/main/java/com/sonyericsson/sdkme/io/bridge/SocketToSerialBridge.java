/*
 * Connects a tool socket to a device serial socket. The SocketBridge constructor takes the tool's
 * input and output streams from the socket. open() must then be called: it creates a SerialSocket2
 * on the host's remote port, takes that socket's streams and builds two BridgeLane objects, one
 * for each direction. closeStreams() stops the lanes and closes the tool streams and the serial
 * socket, and the cleanedUp flag makes it run only once.
 */
package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.io.sstcp.SerialSocket2;

import java.io.IOException;
import java.net.Socket;

public final class SocketToSerialBridge extends SocketBridge {

    public SocketToSerialBridge(final Socket soc, final int bufSize,
                                final BridgeHost host) {
        super(soc, bufSize, host);
        log("Create SocketToSerialBridge.", 2);

        log("initializing bridge", 0);
        log("bridge succesfully opened", 0);
    }

    public final void open() throws BridgeException {
        // The remote port comes from the host, so each bridge of one host targets the same device
        // port.
        int remotePort = ((BridgeHost) host).getRemotePort();

        try {
            log("creating SerialSocket to device on ssport " + remotePort, 2);
            // If the serial socket cannot be created, error id "7" is written to the tool's output
            // stream. Then the tool streams are closed and BridgeException is thrown, so no lanes
            // exist after a failed open.
            serialSocket = new SerialSocket2(host.getSstcpControl(), remotePort);
        } catch (IOException e) {
            log("error opening serial socket to device", 3);
            log(e.toString(), 3);
            ((BridgeHost) host).sendErrorMessage(toolOutput, "7",
                    "IOException creating Serial Socket");
            // closeStreams sets cleanedUp, so a later closeStreams call, for example from
            // finalize, returns at once.
            closeStreams();
            throw new BridgeException();
        }
        try {
            log("creating data streams to/from device", 2);
            deviceOutput = serialSocket.getOutputStream();
            deviceInput = serialSocket.getInputStream();
        } catch (IOException e) {
            log("couldn't open streams from device SerialSocket", 3);
            log(e.toString(), 3);
            ((BridgeHost) host).sendErrorMessage(toolOutput, "7",
                    "IOException opening streams on Serial Socket");
            // At this point serialSocket is already set, so this closeStreams call also closes the
            // serial socket.
            closeStreams();
            throw new BridgeException();
        }
        log("creating lanes", 0);

        BridgeStartHandler outgoingTransferListener = new BridgeStartHandler(this);
        BridgeStopHandler incomingTransferListener = new BridgeStopHandler(this);
        // outLane copies from the tool input to the device output and reports to a
        // BridgeStartHandler. inLane copies from the device input to the tool output and reports
        // to a BridgeStopHandler. Both lanes use the buffer size given to the constructor.
        outLane = new BridgeLane(this, toolInput, deviceOutput,
                 "tool->device", bufferSize, outgoingTransferListener);
        log("lane from tool done", 0);
        inLane = new BridgeLane(this, deviceInput, toolOutput,
                 "device->tool", bufferSize, incomingTransferListener);
        log("lane to tool done", 0);

        log("bridge succesfully opened", 0);
    }

    /**
     * when the bridge is no longer needed, it must clean up its streams
     */
    @Override
    public final void closeStreams() {
        // Guard that makes repeated calls harmless, for example a call from an open failure
        // followed by one from finalize.
        if (cleanedUp) {
            log("already cleaned up", 0);
            return;
        }

        log("SocketToSerialBridge closing", 2);
        // The superclass stops both lanes and closes the tool streams before the serial socket is
        // closed here.
        super.closeStreams();
        if (serialSocket != null) {
            try {
                log("closing device socket", 0);
                serialSocket.close();
            } catch (IOException e) {
                log("error closing serial socket on device", 3);
                log(e.toString(), 3);
            }
        }
        // bytesSent and bytesReceived are the totals that AbstractBridge.addSentBytes and
        // addReceivedBytes have added up for this bridge.
        log("Socket to serial bridge closed, sent " + bytesSent + " bytes, received " + bytesReceived + " bytes", 2);
        cleanedUp = true;
    }
}
