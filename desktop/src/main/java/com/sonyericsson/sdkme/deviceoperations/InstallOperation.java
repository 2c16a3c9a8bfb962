/*
 * Installs one or more midlets, given as JAR/JAD path pairs, while reporting progress. execTask
 * splits a 100-unit main task among the files. For each file it validates the "install" command,
 * starts it asynchronously with this object as listener, and polls the progress that the
 * percentDone callback updates. When the install finishes, a "status" result node sets an error
 * status; any other result node is parsed as the new midlet and added to the explorer view.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.proxy.SerialProxyControllerClient;
import com.sonyericsson.sdkme.tools.Midlet;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.InstallException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * This extension of AbstractOperation is used to install midlets.
 * 
 */
public class InstallOperation extends AbstractOperation {

    /**
     * Each row holds the JAR path at index 0 and the JAD path at index 1; either may be null and
     * is then left out of the command arguments.
     */
    String[][] files;
    String jad, jar;
    /**
     * Holds the last reported percentage, shared between the listener callbacks and the polling
     * loop under this object's lock. A value of 100 or more ends polling; -1 marks an
     * interruption.
     */
    int progressPrevious = 0;

    // Command listener functionality
    public synchronized void percentDone(int percent)
    {
        // The monitor is advanced by the difference from the previous report. For example, reports
        // of 40 and then 70 add 30 units to the sub-monitor.
        int add = percent - progressPrevious;
        progressPrevious = percent;
        spm.worked(add);
    }

    public void setMessage(String message)
    {
        spm.setTaskName(message);
    }
    /**
     * Written by the listener through the synchronized setResultNode and read after polling ends,
     * once the install has reported completion.
     */
    SimpleNode resultNode = null;

    public synchronized void setResultNode(SimpleNode node)
    {
        resultNode = node;
    }

    /**
     * Creates an install operation without files.
     */
    public InstallOperation()
    {
        // Refresh required
        super.refreshRequired = 3;
    }

    /**
     * This constructor leaves refreshRequired at 0, so run performs no refresh after installing
     * these files.
     */
    public InstallOperation(String[][] farray)
    {
        files = farray;
    }

    @Override
    protected void execTask()
    {
        // Install midlets, each one getting its share of the progress bar.
        String code = "";
        String info = "";
        pm.beginTask("Installing... ", 100);

        for (int i = 0; i < files.length; i++)
        {
            // Progress, code and info are reset for each file, so the delta computed in
            // percentDone and the final status refer only to the current file.
            progressPrevious = 0;
            code = "";
            info = "";
            // Each file gets 100 / files.length units of the main task, using integer division.
            // For example, three files get 33 units each, so the main bar reaches 99 of 100.
            spm = new SubProgressMonitor(pm, 100 / files.length,
                    SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
            String messageText = "Installing midlet " + (i + 1) + " of "
                    + files.length + ".";
            plugin.log("Installing JAR: " + files[i][0], 3);
            plugin.log("Installing JAD: " + files[i][1], 3);
            setMessage(messageText);
            spm.beginTask(messageText, 100);
            String command = "install";
            List<String> args = new ArrayList<String>();
            if (files[i][0] != null)
            {
                args.add(files[i][0]);
            }
            if (files[i][1] != null)
            {
                args.add(files[i][1]);
            }

            // Validate the command
            try
            {
                // Format errors are caught here before anything is sent. Such an error shows its
                // message and aborts the remaining files.
                SDKPlugin.getInstance().getAssistant().checkCommand(command,
                        args);
            }
            catch (CommandException ex)
            {
                // Display command formatting errors
                plugin.log("error formatting install command", 3);
                plugin.log(ex.toString(), 3);
                ex.printStackTrace();
                plugin.getResponseString("common.error.general.default");
                plugin.showMessage(ex.getMessage());
                inProgress = false;
                return;
            }

            // Check and run the install
            try
            {
                // Check for errors in the set remote file names.
                String message = plugin.getCommandInterpreter()
                        .checkInstallCommand(args);
                if (message != null)
                {
                    // A warning about the remote file names is shown as a sub-task line, but the
                    // install still proceeds.
                    spm.subTask("\n" + message);
                }

                // Perform the install
                plugin.getCommandInterpreter().runInstallAsync(args, this);

                int prev = 0;
                SerialProxyControllerClient spcc = new SerialProxyControllerClient();
                boolean interrupted = false;
                // The loop ends when the listener reports 100 or more, or -1. A "DISCONNECTED"
                // proxy status, or any failure while reading the status, throws
                // CommunicationException, which is handled by the catch below.
                while (true)
                {
                    synchronized (this)
                    {
                        if (progressPrevious == -1)
                        {
                            interrupted = true;
                            break;
                        }
                        else if (progressPrevious >= 100)
                        {
                            break;
                        }
                        else
                        {
                            if (progressPrevious != prev)
                            {
                                plugin.setStatusString(""
                                        + progressPrevious);
                                prev = progressPrevious;
                            }
                            try
                            {
                                if ("DISCONNECTED".equals(spcc.getStatus()))
                                {
                                    progressPrevious = -1;
                                    throw new CommunicationException();
                                }
                            }
                            catch (Exception e)
                            {
                                throw new CommunicationException();
                            }
                        }
                    } // End of progressPrevious synchronized block

                    // Avoid a busy wait while polling the progress.
                    try
                    {
                        // The sleep happens outside the synchronized block, so the synchronized
                        // listener callbacks can take the lock and update progress in the
                        // meantime.
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        SDKPlugin
                                .getInstance()
                                .getAssistant()
                                .log(
                                        "interrupted waiting for install progress",
                                        3);
                    }
                }

                // Handle interruption
                if (interrupted)
                {
                    plugin.log("communication error", 3);
                    plugin.showMessage("Communication error");
                    inProgress = false;
                    return;
                }

                // A status result node carries an error code, any other
                // result node describes the installed midlet.
                if (resultNode != null)
                {
                    // An empty or missing code on a "status" node counts as success in the check
                    // further below.
                    if ("status".equals(resultNode.getName()))
                    {
                        code = resultNode.getAttribute("code");
                        info = resultNode.getAttribute("info");
                    }
                    else
                    {
                        /* Add midlet */
                        Midlet newMidlet = DeviceCommUtils
                                .parseMidlet(resultNode);
                        ArrayList<Midlet> newMidlets = new ArrayList<Midlet>();
                        newMidlets.add(newMidlet);
                        // The parsed midlet is added to the view without a null check on the view,
                        // unlike the guarded updates in AbstractOperation.
                        plugin.getDeviceExplorerView().addContentData(
                                newMidlets);
                    }
                } // end if
            } // end try
            catch (CommunicationException ex)
            {
                // Display error messages.
                plugin.log("communication error", 3);
                plugin.log(ex.toString(), 3);
                ex.printStackTrace();
                plugin
                        .showError(plugin
                                .getAssistant()
                                .getResponseString("guitool.error.see_log"));
                inProgress = false;
                return;
            } // end catch.
            catch (CommandException ex)
            {
                // Display error messages.
                plugin.log("error formatting install command", 3);
                plugin.log(ex.toString(), 3);
                ex.printStackTrace();
                plugin
                        .showError(plugin
                                .getAssistant()
                                .getResponseString("guitool.error.see_log"));
                inProgress = false;
                return;
            }
            catch (InstallException ex)
            {
                plugin.log("error during installation", 3);
                plugin.log(ex.toString(), 3);
                ex.printStackTrace();
                plugin
                        .showError(plugin
                                .getAssistant()
                                .getResponseString("guitool.error.see_log"));
                inProgress = false;
                return;
            }

            // A non-empty code sets the install status from that code. Otherwise "Installation
            // OK!" is logged and shown, which also covers a midlet result node, which leaves code
            // empty.
            if (code != null && code.length() > 0)
            {
                plugin.setStatusFromCode("install", code, info);
            }
            else
            {
                plugin.log("Installation OK!", 3);
                plugin.setStatusString("Installation OK!");
            }
        }
    }

    public void done()
    {
        plugin.getAssistant().log("Installation complete", 0);
    }
}
