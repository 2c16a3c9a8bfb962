package com.sonyericsson.sdkme.operation;

import com.sonyericsson.sdkme.resourcemonitor.api.ResourceMonitorController;

import java.io.IOException;

/**
 * Updates the resource monitor.
 *
 */
public final class ResourceMonitorOperation extends DeviceOperation {

    /**
     * Controller for the resource monitor.
     */
    private ResourceMonitorController controller = null;

    /**
     * Creates an operation that starts the resource monitor.
     * @param controller The controller for the resource monitor
     */
    public ResourceMonitorOperation(final ResourceMonitorController controller) {
        super();
        mode = 0;
        this.controller = controller;
    }

    @Override
    protected void doRefresh() {
        plugin.log("Executing ResourceMonitorOperation", 3);
        // A null controller is only logged; the operation then ends without starting anything.
        if (controller != null) {
            try {
                plugin.log("ResourceMonitorOperation calling startResourceMonitor()", 3);
                controller.startResourceMonitor();
            } catch (IOException e) {
                plugin.log("ResourceMonitorOperation IOException: " + e.getMessage(), 2);
            } catch (Exception e) {
                plugin.log("ResourceMonitorOperation Exception: " + e.getMessage(), 2);

            }
        } else {
            plugin.log("ResourceMonitorOperation controller == null", 3);
        }
    }
}
