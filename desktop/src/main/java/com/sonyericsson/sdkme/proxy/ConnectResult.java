package com.sonyericsson.sdkme.proxy;

/**
 * Empty holder created for a serial proxy; it keeps no state.
 */
final class ConnectResult {
    /**
     * Creates the holder.
     *
     * @param src
     *            the serial proxy.
     */
    ConnectResult(SerialProxy src) {
    }
}
