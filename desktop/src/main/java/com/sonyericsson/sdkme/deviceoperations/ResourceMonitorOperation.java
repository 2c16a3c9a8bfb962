/*
 * Starts the resource monitor through the controller passed to the constructor. No device command
 * is sent, and refreshRequired is 0, so nothing is refreshed.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.resourcemonitor.api.ResourceMonitorController;

import java.io.IOException;

/**
 * ResourceMonitorOperation is responsible for starting the resource monitor
 * through ResourceMonitorController.
 *
 */
public class ResourceMonitorOperation extends AbstractOperation
{
	/**
	 * Can be null; execTask then only logs.
	 */
	private ResourceMonitorController controller = null;

    public ResourceMonitorOperation(ResourceMonitorController controller) throws IOException
    {
        // We do not have to refresh anything
        this.refreshRequired = 0;
        this.controller = controller;
    }

    /**
     * Start the Resource Monitor by request through ResourceMonitorController
     */
    @Override
    protected void execTask()
    {
        plugin.log("Executing ResourceMonitorOperation", 3);

        // A null controller is logged and skipped, so a null argument does not throw.
        if(controller != null)
        {
	        // Any exception from startResourceMonitor is logged and swallowed, so the operation
	        // never fails to its caller.
	        try
	        {
	        	plugin.log("ResourceMonitorOperation calling startResourceMonitor()", 3);

	    		controller.startResourceMonitor();
	        }
	        catch (IOException e)
	        {
	            plugin.log("ResourceMonitorOperation IOException: " + e.getMessage(), 2);
	        }
	        catch(Exception e)
	        {
	        	plugin.log("ResourceMonitorOperation Exception: " + e.getMessage(), 2);
	        }
        }
        else
        {
        	plugin.log("ResourceMonitorOperation controller == null", 3);
        }
    }
}
