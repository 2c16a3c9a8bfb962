package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.io.sstcp.SerialSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A bridge is someplace where lanes of communications can meet.
 */
public abstract class AbstractBridge {
    /**
     * Shared state for one bridge. The host must be set before log is called, because log
     * delegates to it.
     */
    BridgeHost host = null;
    Socket socket = null;

    InputStream toolInput = null;
    OutputStream toolOutput = null;
    SerialSocket serialSocket = null;
    InputStream deviceInput = null;
    OutputStream deviceOutput = null;

    BridgeLane outLane = null;
    BridgeLane inLane = null;

    int bytesSent = 0;
    int bytesReceived = 0;
    /**
     * Default buffer size in bytes. SocketBridge overwrites it with the constructor argument.
     */
    int bufferSize = 1024;

    boolean cleanedUp = false;
    boolean closeNotified = false;

    /**
     * Each part is closed only if set. Close errors are logged, not thrown, so later parts still
     * close.
     */
    public void closeStreams() {
        if (outLane != null) {
            log("stopping lane out to device", 0);
            outLane.stop(false);
        }
        if (inLane != null) {
            log("stopping lane in to pc", 0);
            inLane.stop(false);
        }
        if (toolInput != null) {
            try {
                log("closing stream from tool", 0);
                toolInput.close();
            } catch (IOException e) {
                log("error closing stream from tool", 3);
                log(e.toString(), 3);
            }
        }
        if (toolOutput != null) {
            try {
                log("closing stream to tool", 0);
                toolOutput.close();
            } catch (IOException e) {
                log("error closing stream to tool", 3);
                log(e.toString(), 3);
            }
        }
    }

    /**
     * Synchronized so concurrent updates to the counter are not lost.
     */
    public final synchronized void addSentBytes(int bytes) {
        bytesSent += bytes;
        host.addSentBytes(bytes);
    }

    public final synchronized void addReceivedBytes(int bytes) {
        bytesReceived += bytes;
        host.addReceivedBytes(bytes);
    }

    public final void eventSending() {
        host.eventSending();
    }

    public final void eventReceiving() {
        host.eventReceiving();
    }

    /**
     * Write a log entry for this bridge.
     *
     * @param str   the log message
     * @param level the severity of the message
     */
    public final void log(final String str, final int level) {
        // The hashCode prefix tells log lines of different bridges apart.
        host.log("[br:" + hashCode() + "] " + str, level);
    }

    public final boolean acceptsLog(final int level) {
        return host.acceptsLog(level);
    }

    /**
     * Finalize method is called when the bridge object is being collected.... this is a
     * last ditch effort to make sure that the bridge streams and sockets are closed
     *
     * @throws Throwable when error happens in close streams
     */
    @Override
    public void finalize() throws Throwable {
        closeStreams();
        super.finalize();
    }

    // Tells the host only once that the given bridge has closed.
    static void notifyBridgeClosed(AbstractBridge bridge) {
        // The check and the flag update share the bridge's lock, so concurrent callers notify the
        // host at most once.
        synchronized (bridge) {
            if (!bridge.closeNotified) {
                bridge.host.closeBridge(bridge);
                bridge.closeNotified = true;
            }
        }
    }
}
