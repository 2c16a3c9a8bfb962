package com.sonyericsson.sdkme.io.bridge;

/**
 * Counts transferred bytes as received and then signals the receive event.
 */
final class OutgoingTransferListener implements TransferListener {
    private SerialToSocketBridge target;

    OutgoingTransferListener(final SerialToSocketBridge bridge) {
        target = bridge;
    }

    @Override
    public final void onBytes(final int bytes) {
        // Bytes are counted before the receive event is flagged.
        target.incrementBytesReceived(bytes);
        target.eventReceiving();
    }
}
