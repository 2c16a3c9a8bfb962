package com.sonyericsson.sdkme.io.bridge;

/**
 * Passes byte counts from a lane to its bridge.
 */
final class ProxyStopHandler implements TransferListener {
    private SocketToInterfaceBridge bridge;
    ProxyStopHandler(SocketToInterfaceBridge bridge) {
        this.bridge = bridge;
    }
    @Override
    public final void onBytes(int bytes) {
        // Counts the bytes as received on the bridge, then notifies it of the receipt.
        bridge.addReceivedBytes(bytes);
        bridge.eventReceiving();
    }
}
