package com.sonyericsson.sdkme.io.bsd;

/**
 * Listens for data being streamed between Virtual-Device and PC using
 * TCP/IP.
 *
 */
interface DataListener {

    /**
     * Data available event.
     * @param bytes The number of bytes.
     */
    void onData(int bytes);
}
