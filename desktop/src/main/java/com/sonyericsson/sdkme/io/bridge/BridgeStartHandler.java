package com.sonyericsson.sdkme.io.bridge;

/**
 * Passes byte counts from a lane to its bridge.
 */
final class BridgeStartHandler implements TransferListener {
    private SocketToSerialBridge bridge;
    BridgeStartHandler(SocketToSerialBridge bridge) {
        this.bridge = bridge;
    }
    @Override
    public final void onBytes(int bytes) {
        // Counts the bytes as sent on the bridge, then notifies it.
        bridge.incrementBytesSent(bytes);
        bridge.eventSending();
    }
}
