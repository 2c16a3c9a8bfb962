package com.sonyericsson.sdkme.resourcemonitor.api;

import java.io.IOException;

/**
 * Both start methods can fail with IOException. The listener variant also reports connection
 * status to the given listener.
 */
public interface ResourceMonitorController {

    /**
     * Starts the resource monitor.
     *
     * @throws IOException
     */
    public void startResourceMonitor() throws IOException;

    /**
     * Starts the resource monitor with additional cached resource monitor listener.
     *
     * @param listener
     * @throws IOException
     */
    public void startResourceMonitor(final ResourceMonitorListener listener) throws IOException;

    /**
     * Closes the resource monitor.
     */
    public void closeResourceMonitor();
}
