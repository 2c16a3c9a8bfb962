/*
 * Lists what a bridge needs from its owner: closing the bridge, counting bytes and send and
 * receive events, reporting errors to the tool, and logging with a priority check. It also holds
 * the shutdown steps that ConnectionManager calls on each manager in order.
 */
package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.OutputStream;

public interface BridgeManager {

    public abstract void stopListening();

    public abstract void closeAllBridges();

    public abstract void notifyDisconnected();

    public abstract void closeServerSocket();

    public abstract void closeBridge(Bridge bridge);

    public abstract int getFromPort();

    public abstract int getToPort();

    public abstract void incrementBytesSent(int bytes);

    public abstract void incrementBytesReceived(int bytes);

    public abstract void eventSending();

    public abstract void eventReceiving();

    public abstract SerialProxy getProxy();
    
    public abstract SerialSocketController getSerialSocketController();

    /**
     * Called by a lane to send the tool an error code and message when a device read fails.
     */
    public abstract void sendErrorMessage(OutputStream osToTool, String errorCode, String errorMessage);
    
    public void log(String message, int priority);

    public boolean acceptsLog(int priority);

}
