/*
 * Base bridge that takes the tool-side input and output streams from a socket and stores the host
 * and buffer size. Subclasses add the device side.
 */
package com.sonyericsson.sdkme.io.bridge;

import java.io.IOException;
import java.net.Socket;

public class SocketBridge extends AbstractBridge {

    public SocketBridge(final Socket soc, final int bufSize, final BridgeHost host) {
        // The host must be set first, because log() goes through the host.
        this.host = host;
        log("Opening output stream from socket to device...Socket=" + soc, 0);
        try {
            // A failure here is only logged and leaves the stream null.
            // AbstractBridge.closeStreams skips null streams.
            toolInput = soc.getInputStream();
        } catch (IOException e) {
            log("couldn't open stream from tool", 3);
            log(e.toString(), 3);
        }
        log("got input stream", 0);
        try {
            toolOutput = soc.getOutputStream();
        } catch (IOException e) {
            log("couldn't open stream to tool", 3);
            log(e.toString(), 3);
        }
        log("got output stream", 0);
        bufferSize = bufSize;
    }
}
