package com.sonyericsson.sdkme.io.bridge;

/**
 * Passes byte counts from a lane to its bridge.
 */
final class BridgeStopHandler implements TransferListener {
    private SocketToSerialBridge bridge;
    BridgeStopHandler(SocketToSerialBridge bridge) {
        this.bridge = bridge;
    }
    @Override
    public final void onBytes(int bytes) {
        // Counts the bytes as received on the bridge, then notifies it of the receipt.
        bridge.incrementBytesReceived(bytes);
        bridge.eventReceiving();
    }
}
