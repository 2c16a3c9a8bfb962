/*
 * Runs a device refresh as an Eclipse progress job. run claims a class-wide flag so only one
 * operation goes ahead at a time, and it returns at once unless the connection proxy reports a
 * connected device. It then calls the subclass hook doRefresh and, depending on mode, reloads the
 * phone details and the MIDlet and instance lists from the plugin and pushes them into the device
 * explorer view. The monitor passed to run is kept in a field so that isCancelled, reached through
 * CommandListener, can report cancellation.
 */
package com.sonyericsson.sdkme.operation;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.Phone;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.proxy.ConnectionProxyStatus;
import com.sonyericsson.sdkme.tools.CommandListener;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Base for the (operations) on Device Objects
 * i.e. refresh Device Instances 
 */
public abstract class DeviceOperation implements CommandListener, IRunnableWithProgress
{
	// Global state to avoid multiple refresh's in parallel:
	public static boolean operationRunning = false;
	private boolean pending = false;
	protected SDKPlugin plugin;
	protected IProgressMonitor monitor;
	protected SubProgressMonitor subMonitor;
	private String deviceName;
	private Phone phoneInfo;
	/**
	 * 0 runs only doRefresh; 1 or 2 also reload the device data into the view; any other nonzero
	 * value only refreshes the viewer.
	 */
	public int mode = 0;

	public DeviceOperation()
	{
		plugin = SDKPlugin.getInstance();
	}

	/**
	 * Constructor.
	 *
	 * @param showMessage
	 *            Not used.
	 */
	public DeviceOperation(boolean showMessage)
	{
		plugin = SDKPlugin.getInstance();
	}

	/**
	 * Reloads the device information and MIDlet list and updates the
	 * device explorer view.
	 */
	public void run(final IProgressMonitor monitor)
	{
		this.monitor = monitor;
		// The flag is checked and set under the class lock, so two runs starting together cannot
		// both see false and proceed.
		synchronized(DeviceOperation.class)
		{
			if(operationRunning)
			{
				plugin.log("Device operation not started (already in progress).",
						3);
				// This return comes before the try block, so the finally below does not clear the
				// flag held by the run already in progress.
				return;
			}
			
			operationRunning = true;
		}
		
		try
		{
			ConnectionProxyStatus status = new ConnectionProxyStatus();

			/**
			 * Only refresh when the connection proxy is connected to a device.
			 */
			if(status.isConnected())
			{
				plugin.log("connection proxy is connected to device",
						1);

				// doRefresh is called before the mode check, so even mode 0 invokes the subclass
				// hook.
				this.doRefresh();

				if (monitor.isCanceled())
				{
					operationRunning = false;
					return;
				}
				
				/**
				 * Mode 0 does not update the view.
				 */
				if (mode != 0)
				{
					monitor.beginTask("Refreshing...", 2);
					if (monitor.isCanceled())
					{
						return;
					}
					monitor.beginTask("Reloading device information...", 3);
					
					if(mode == 1 || mode == 2)
					{

						SimpleNode queryResult = null;

						/**
						 * Reload device information.
						 */
						phoneInfo = plugin.getPhoneAbout(monitor);
						deviceName = DeviceCommUtils.matchDeviceName(phoneInfo, phoneInfo.getName());
						monitor.worked(1);

						queryResult = plugin.queryMidletsInfo(monitor);
						SimpleNode instanceResult = null;
						// Instances are queried only on multitasking phones. On other phones
						// instanceResult and the parsed instances stay null, and the view is given
						// a null instance list.
						if (this.phoneInfo.supportsMultitasking()) {
							// Fetch the Instances, Task View / Advance mode
							instanceResult = plugin.queryInstances();
							plugin.getDeviceExplorerView().setMultitasking(true);
						}
						monitor.worked(2);

						if(queryResult != null)
						{
							// A reply named midlets, in any letter case, is parsed into the tree.
							// Any other reply is treated as an error: its code and info
							// attributes, set to empty strings when absent, go to the status, and
							// the list is cleared.
							if (queryResult.getName().equalsIgnoreCase("midlets")) {

								List midlets = DeviceCommUtils.parseMidlets(queryResult);
								List instances = null;

								if (this.phoneInfo.supportsMultitasking()) {
									instances = DeviceCommUtils.parseInstances(instanceResult);
								}

								monitor.subTask("Updating tree...");
								monitor.worked(3);

								if (plugin.getDeviceExplorerView() != null) {
									plugin.getDeviceExplorerView().setDeviceName(deviceName);

									plugin.getDeviceExplorerView().setContentData(midlets,
											instances);
								}


							} else {
								String code = queryResult.getAttribute("code");
								String info = queryResult.getAttribute("info");
								if (code == null) code = "";
								if (info == null) info = "";
								plugin.setStatusFromCode("refresh",code,info);
								if (plugin.getDeviceExplorerView() != null) plugin.getDeviceExplorerView().clearList();
							}
						}
					} // mode 1 or 2

					if (plugin.getDeviceExplorerView() != null) {
						plugin.getDeviceExplorerView().viewerRefresh();
					}
					monitor.done();
				}
				operationRunning = false;
			}
		}
		finally {
			// Clears the flag on every exit after it was claimed, including the cancellation
			// returns and exceptions thrown by the plugin calls.
			operationRunning = false;
		}
	}

	@Override
	public void setMessage(String message)
	{
	}
	/**
	 * Check if this has been cancelled. If this returns true, the refresh job
	 * should immediately be terminated.
	 */
	@Override
	public final boolean isCancelled()
	{
		// Reads the monitor stored by run, so this works only once run has been called.
		return monitor.isCanceled();
	}

	public final boolean isAvailable()
	{
		return false;
	}

	protected abstract void doRefresh();
	@Override
	public void percentDone(int i)
	{
	}
	@Override
	public void setResultNode(SimpleNode resultNode)
	{
	}
	@Override
	public String toString()
	{
		return this.getClass().getName();
	}
}
