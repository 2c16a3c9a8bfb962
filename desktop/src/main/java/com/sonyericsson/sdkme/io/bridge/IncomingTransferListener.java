package com.sonyericsson.sdkme.io.bridge;

/**
 * Counts transferred bytes as sent and then signals the send event.
 */
final class IncomingTransferListener implements TransferListener {
    private SerialToSocketBridge target;

    IncomingTransferListener(final SerialToSocketBridge bridge) {
        target = bridge;
    }

    @Override
    public final void onBytes(final int bytes) {
        // Bytes are counted before the send event is flagged.
        target.incrementBytesSent(bytes);
        target.eventSending();
    }
}
