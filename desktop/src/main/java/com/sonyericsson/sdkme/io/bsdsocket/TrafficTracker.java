package com.sonyericsson.sdkme.io.bsdsocket;

/**
 * To keep track of how much data that is sent over a socket.
 * 
 */
interface TrafficTracker {

    /**
     * Track the given amount of data.
     * 
     * @param bytes the amount of data to track.
     */
    void registerTraffic(int bytes);
}
