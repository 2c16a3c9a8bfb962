/*
 * Base for device operations that run under a progress monitor. run lets only one operation
 * proceed at a time through a class-wide flag. It then checks the serial proxy connection, calls
 * the subclass's execTask, and, depending on refreshRequired, reloads the device information and
 * midlet list into the explorer view. Subclasses implement execTask and may use pm and spm. The
 * CommandListener callbacks are no-ops unless a subclass overrides them.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.Phone;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.proxy.SerialProxyControllerClient;
import com.sonyericsson.sdkme.tools.CommandListener;
import com.sonyericsson.sdkme.tools.Instance;
import com.sonyericsson.sdkme.tools.Midlet;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * All operations in the Device Explorer are derived from this class. Here
 * interaction with the phone is done. <br>
 * <i>refreshRequired</i> determines which data is reloaded.<br>
 * 
 */
public abstract class AbstractOperation implements IRunnableWithProgress, CommandListener {

    /**
     * The plugin singleton is captured once, when the operation is constructed.
     */
    protected SDKPlugin plugin;
    /**
     * Set only at the start of run, so isCancelled and subclasses that use pm need run to have
     * started.
     */
    protected IProgressMonitor pm;
    protected SubProgressMonitor spm;
    /**
     * Static, so shared by every operation instance. It is set under the class lock in run and
     * cleared in run's finally block, so every path out of run leaves it false.
     */
    static public boolean inProgress = false;
    protected String deviceName;
    protected Phone phone;

    /*
     * 0 skips the refresh after the task; 1 and 2 also reload the device
     * information and midlet list
     */
    public int refreshRequired = 0;

    /**
     * Stored by the boolean constructor; nothing in this class reads it.
     */
    protected boolean startup = false;

    /**
     * Set only through setConnectionFailed by subclasses and never reset, so it stays true for the
     * rest of this instance's life.
     */
    private boolean connectionFailed = false;

    public boolean isCancelled()
    {
        return pm.isCanceled();
    }

    /**
     * This task has to override this method.
     */
    abstract protected void execTask();

    /**
     * NullOp implementation
     */
    public void percentDone(int percent)
    {
    }

    /**
     * Looks up the response string for "common.status." followed by the code. For example, code
     * "ok" looks up "common.status.ok". It returns an empty string when plugin is null.
     */
    protected String getStatusMessage(String code)
    {
        String returnThis = "";

        if (plugin != null)
        {
            returnThis = plugin.getAssistant().getResponseString(
                    "common.status." + code);
        }

        return returnThis;
    }

    public AbstractOperation()
    {
        plugin = SDKPlugin.getInstance();
    }

    public AbstractOperation(boolean startup)
    {
        this.startup = startup;
        plugin = SDKPlugin.getInstance();
    }

    /**
     * Starts an operation.
     */
    public void run(IProgressMonitor monitor) throws InvocationTargetException,
            InterruptedException
    {
        // The monitor is stored before the in-progress guard, so isCancelled works even for an
        // operation that is refused.
        pm = monitor;
        // Checking and setting the flag under the class lock means two operations started together
        // cannot both see false and both run.
        synchronized (AbstractOperation.class)
        {
            if (inProgress)
            {
                plugin.log("Device operation not started (already in progress).", 
                        3);
                // A refused operation returns without running execTask; the finally block is not
                // reached because the return comes before the try.
                return;
            }

            inProgress = true;
        }

        try
        {
            // A new client is made for each run. If it is not connected, execTask and the refresh
            // are skipped, and run only clears the flag.
            SerialProxyControllerClient spcc = new SerialProxyControllerClient();

            if (spcc.isConnected())
            {
                plugin.log("connection proxy is connected to device", 1);
                execTask();

                // Don't refresh if the user pressed cancel
                if (monitor.isCanceled())
                {
                    inProgress = false;
                    return;
                }

                // A value of 0 means no refresh. Any other value refreshes the viewer and
                // completes the monitor. Only 1 or 2 also reload the device data below, so a 3 (as
                // in GcOperation) refreshes the viewer only.
                if (refreshRequired != 0)
                {
                    monitor.beginTask("Refreshing...", 2);
                    // The cancel check between the two beginTask calls lets a cancel skip the
                    // reload; the finally block still clears the in-progress flag.
                    if (monitor.isCanceled())
                    {
                        return;
                    }
                    monitor.beginTask("Reloading device information...", 3);

                    if (refreshRequired == 1 || refreshRequired == 2)
                    {
                        // The device name is derived from the phone description before the midlets
                        // are queried, and it is later pushed to the view together with the list.
                        phone = plugin.getPhoneAbout(monitor);
                        deviceName = DeviceCommUtils.matchDevice(phone);
                        monitor.worked(1);

                        /* Query midlets and instances (if multitasking) */
                        SimpleNode midletsNode = plugin
                                .queryMidletsInfo(monitor);
                        SimpleNode stateNode = null;
                        // Instances are queried only on multitasking phones; otherwise stateNode
                        // and stateList stay null, and setContentData receives null for the
                        // instance list.
                        if (phone.supportsMultitasking())
                        {
                            stateNode = plugin.queryInstances();
                            plugin.getDeviceExplorerView().setMultitasking(true);
                        }
                        monitor.worked(2);

                        if (midletsNode != null)
                        {
                            // A result node named "midlets", in any letter case, holds the list.
                            // Any other node is treated as a status with code and info attributes;
                            // missing attributes become "", the status is set, and the list is
                            // cleared.
                            if (midletsNode.getName().equalsIgnoreCase(
                                    "midlets"))
                            {
                                List<Midlet> midletsList = DeviceCommUtils
                                        .parseMidlets(midletsNode);

                                List<Instance> stateList = null;

                                if (phone.supportsMultitasking())
                                {
                                    stateList = DeviceCommUtils
                                            .parseInstances(stateNode);
                                }

                                monitor.subTask("Updating tree...");
                                monitor.worked(3);

                                // The explorer view may not exist, for example before it is
                                // opened, so every view update is guarded by a null check.
                                if (plugin.getDeviceExplorerView() != null)
                                {
                                    plugin.getDeviceExplorerView()
                                            .setDeviceName(deviceName);
                                    plugin.getDeviceExplorerView().setContentData(
                                            midletsList, stateList);
                                }
                            }
                            else
                            {
                                String code = midletsNode.getAttribute("code");
                                String info = midletsNode.getAttribute("info");

                                code = (code == null) ? "" : code;
                                info = (info == null) ? "" : info;

                                plugin.setStatusFromCode("refresh", code, info);
                                if (plugin.getDeviceExplorerView() != null)
                                    plugin.getDeviceExplorerView().clearList();
                            }
                        }
                    }

                    /* Sync explorer viewer */
                    if (plugin.getDeviceExplorerView() != null)
                    {
                        plugin.getDeviceExplorerView().viewerRefresh();
                    }

                    /* Set status to done */
                    monitor.done();
                }
            } // end if connected

            inProgress = false;
        } // end try
        finally
        {
            // Make sure the in-progress flag is unset once the operation ends.
            inProgress = false;
        }
    }

    @Override
    public String toString()
    {
        // Gives the fully qualified class name, for example
        // "com.sonyericsson.sdkme.deviceoperations.GcOperation".
        return this.getClass().getName();
    }

    public boolean hasConnectionFailed()
    {
        return connectionFailed;
    }

    protected void setConnectionFailed()
    {
        connectionFailed = true;
    }

    /**
     * NullOp
     */
    public void setMessage(String message)
    {
    }

    public void setResultNode(SimpleNode node)
    {
        /* Unused; required by CommandListener. */
    }
}
