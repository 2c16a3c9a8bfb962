package com.sonyericsson.sdkme.operation;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.proxy.ConnectionProxyStatus;
import com.sonyericsson.sdkme.tools.Midlet;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.InstallException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Installs midlets on the device and tracks the progress
 * of the install command.
 */
public final class InstallOperation extends DeviceOperation {

    /**
     * Install files.
     */
    private String[][] installFiles;

    /**
     * The progress of the installation.
     * This value should only be accessed in synchronized sections.
     */
    private int progress = 0;

    /**
     * Creates an install operation.
     */
    public InstallOperation() {
        super();
        mode = 3;
    }

    /**
     * Creates an install operation for the given files.
     * @param installFiles JAR and JAD path for each installable midlet
     */
    public InstallOperation(final String[][] installFiles) {
        // Mode is not assigned here, so it keeps the value set by the superclass.
        super();
        this.installFiles = installFiles;
    }

    /**
     * Keeps the device status of the install operation.
     */
    private SimpleNode status = null;

    /**
     * Updates the progress of the install.
     * @param doneFraction The done fraction, scaled between 0-100.
     */
    @Override
    public synchronized void percentDone(final int doneFraction) {
        // Advance the sub monitor by the newly done part
        int done = doneFraction - progress;
        // Progress keeps the last reported value so only the new part is passed to worked; reports
        // of 30 and then 75 advance the sub monitor by 30 and then 45.
        progress = doneFraction;
        subMonitor.worked(done);
    }

    /**
     * Shows install info as the task name of the progress monitor.
     * @param message the message to display.
     */
    @Override
    public void setMessage(final String message) {
        subMonitor.setTaskName(message);
    }

    /**
     * Stores the result received for the install command.
     * @param result result tree of the command that called this callback
     */
    @Override
    public synchronized void setResultNode(final SimpleNode result) {
        // Only the last result received is kept; doRefresh reads it after the progress loop ends.
        status = result;
    }

    /**
     * Runs the install command for all install files.
     */
    @Override
    protected void doRefresh() {
        String code = "";
        String info = "";

        // The 100 units are split evenly between files by integer division; with 3 files each sub
        // monitor gets 33 units, so 1 unit is never claimed.
        monitor.beginTask("Installing... ", 100);

        for (int index = 0; index < installFiles.length; index++) {

            // Reset for each file so the delta computed in percentDone starts from 0 for the new
            // sub monitor.
            progress = 0;
            code = "";
            info = "";
            subMonitor = new SubProgressMonitor(monitor, 100 / installFiles.length,
                    SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);

            String message = "Installing midlet " + (index + 1) + " of "
                + installFiles.length + ".";

            plugin.log("Installing JAR: " + installFiles[index][0], 3);
            plugin.log("Installing JAD: " + installFiles[index][1], 3);
            setMessage(message);
            subMonitor.beginTask(message, 100);

            // Call command interpreter
            String command = "install";
            List<String> arguments = new ArrayList<String>();
            // A null JAR or JAD path is left out, so the argument list may hold one or two
            // entries.
            if (installFiles[index][0] != null) {
                arguments.add(installFiles[index][0]);
            }
            if (installFiles[index][1] != null) {
                arguments.add(installFiles[index][1]);
            }

            try {
                // A CommandException here ends the whole install, and any remaining files are not
                // installed.
                plugin.getAssistant().checkCommand(command, arguments);
            } catch (CommandException e) {
                plugin.log("error formatting install command", 3);
                plugin.log(e.toString(), 3);
                e.printStackTrace();
                message = plugin.getResponseString("common.error.general.default");
                // No communication has been made yet, transaction can be canceled
                plugin.showMessage(e.getMessage());
                operationRunning = false;
                return;
            }

            try {
                // Get runtime script if any
                String script = plugin.getCommandInterpreter().checkInstallCommand(arguments);
                if (script != null) {
                    subMonitor.subTask("\n" + script);
                }

                // Progress and results arrive through percentDone and setResultNode on this object
                // while the loop below polls.
                plugin.getCommandInterpreter().runInstallAsync(arguments, this);

                // Wait for ProgressListener
                int currentProgress = 0;
                boolean connectionDropped = false;
                ConnectionProxyStatus connectionStatus = new ConnectionProxyStatus();
                // The loop exits when progress is -1 or reaches 100. A DISCONNECTED status, or any
                // failure while reading it, surfaces as a new CommunicationException handled by
                // the outer catch.
                while (true) {
                    synchronized (this) {
                        if (progress == -1) {
                            // Communication error
                            connectionDropped = true;
                            break;
                        }
                        if (progress >= 100) {
                            // Install finished
                            break;
                        }
                        if (progress != currentProgress) {
                            plugin.setStatusString("" + progress);
                            currentProgress = progress;
                        }
                        // Check if the connection is dropped
                        try {
                            String currentStatus = connectionStatus.getStatus();

                            if ("DISCONNECTED".equals(currentStatus)) {
                                progress = -1;
                                throw new CommunicationException();
                            }
                        } catch (Exception e) {
                            throw new CommunicationException();
                        }
                    }
                    try {
                        // The sleep is outside the synchronized block so that percentDone and
                        // setResultNode can take the lock between polls.
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        // An interrupt is only logged, and the loop keeps waiting.
                        SDKPlugin.getInstance().getAssistant().log(
                            "interrupted waiting for install progress", 3);
                    }
                }

                // Middle level caught communication problem.
                if (connectionDropped) {
                    // Every failure path clears operationRunning before returning.
                    plugin.log("communication error", 3);
                    plugin.showMessage("Communication error");
                    operationRunning = false;
                    return;
                }
                // A reply tagged status supplies code and info; any other reply is parsed as the
                // installed suite and added to the explorer view.
                if (status != null) {
                    String tag = status.getName();
                    if ("status".equals(tag)) {
                        code = status.getAttribute("code");
                        info = status.getAttribute("info");
                    } else {
                        Midlet midlet;
                        midlet = DeviceCommUtils.parseMidlet(status);
                        ArrayList<Midlet> midlets = new ArrayList<Midlet>();
                        midlets.add(midlet);
                        plugin.getDeviceExplorerView().addContentData(midlets);
                    }
                }
            } catch (CommunicationException e) {
                plugin.log("communication error", 3);
                plugin.log(e.toString(), 3);
                e.printStackTrace();
                plugin.showError(
                        plugin.getAssistant().getResponseString("guitool.error.see_log"));
                operationRunning = false;
                return;
            } catch (CommandException e) {
                plugin.log("error formatting install command", 3);
                plugin.log(e.toString(), 3);
                e.printStackTrace();
                plugin.showError(
                        plugin.getAssistant().getResponseString("guitool.error.see_log"));
                operationRunning = false;
                return;
            } catch (InstallException e) {
                plugin.log("error during installation", 3);
                plugin.log(e.toString(), 3);
                e.printStackTrace();
                plugin.showError(
                        plugin.getAssistant().getResponseString("guitool.error.see_log"));
                operationRunning = false;
                return;
            }
            if (code != null && code.length() > 0) {
                plugin.setStatusFromCode("install", code, info);
            } else {
                plugin.log("Installation OK!", 3);
                plugin.setStatusString("Installation OK!");
            }
        }
    }
}
