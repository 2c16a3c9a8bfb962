/*
 * Callback through which a bridge lane is handed a byte count.
 */
package com.sonyericsson.sdkme.io.bridge;

interface LaneTracker {
    /**
     * The bridge's implementations add chunkLen to the proxy's byte totals and raise its traffic
     * event.
     */
    void registerTraffic(int chunkLen);
}
