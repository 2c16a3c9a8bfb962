package com.sonyericsson.sdkme.io.bridge;

/**
 * Passes byte counts from a lane to its bridge.
 */
final class ProxyStartHandler implements TransferListener {
    private SocketToInterfaceBridge proxy;
    ProxyStartHandler(SocketToInterfaceBridge proxy) {
        this.proxy = proxy;
    }
    @Override
    public final void onBytes(int bytes) {
        // Counts the bytes as sent on the bridge, then notifies it.
        proxy.addSentBytes(bytes);
        proxy.activateLanes();
    }
}
