package com.sonyericsson.sdkme.io.bridge;

/**
 * Passes byte counts from a lane to its bridge.
 */
final class ProxyStartHandler implements TransferListener {
    private SocketToInterfaceBridge bridge;
    ProxyStartHandler(SocketToInterfaceBridge bridge) {
        this.bridge = bridge;
    }
    @Override
    public final void onBytes(int bytes) {
        // Counts the bytes as sent on the bridge, then notifies it.
        bridge.addSentBytes(bytes);
        bridge.eventSending();
    }
}
