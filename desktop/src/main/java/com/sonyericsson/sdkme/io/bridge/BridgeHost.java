package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.OutputStream;

/**
 * Interface for a bridge host which creates and maintains one or more bridges,
 * connecting local tcp ports with device ports.
 */
public interface BridgeHost {
    void stopListening();

    void closeAllBridges();

    void notifyDisconnected();

    void closeServerSocket();

    /**
     * Called once per bridge through AbstractBridge.notifyBridgeClosed.
     */
    void closeBridge(final AbstractBridge bridge);

    int getRemotePort();

    /**
     * Bridges forward their per-bridge counts here so the host can keep totals.
     */
    void addSentBytes(final int bytes);

    void addReceivedBytes(final int bytes);

    void eventSending();

    void eventReceiving();

    SerialProxy getProxy();

    SerialSocketController getSstcpControl();

    void sendErrorMessage(OutputStream out, String errorId, String errorStr);

    void log(String str, int level);

    /**
     * Bridges ask this whether messages of the given log level are logged.
     */
    boolean acceptsLog(int level);
}
