package com.sonyericsson.sdkme.io.bridge;

/**
 * Receives byte counts from a lane after each transfer.
 */
interface TransferListener {
    /**
     * Callback used to indicate that the given number of bytes have been transferred.
     *
     * @param bytes the number of bytes transferred
     */
    void onBytes(int bytes);
}
