/*
 * Runs a garbage collection on the phone and reports its effect. Free and total memory are read
 * through a silent memory operation before and after the "gc" command. The status is set from the
 * command's code and info, and the formatted before-and-after figures are written to the phone
 * output console. A refresh value of 3 means run refreshes the viewer afterwards without reloading
 * the midlet list.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.plugin.DeviceOutputConsole;
import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

/**
 * Runs a garbage collection on the phone and shows the memory before and
 * after it in the phone console.
 * 
 */
public class GcOperation extends AbstractOperation {

    public GcOperation()
    {
        refreshRequired = 3;
    }

    @Override
    protected void execTask()
    {
        // The silent operation's execTask is called directly rather than through run, so it does
        // not touch the in-progress flag or the connection check.
        SilentMemoryOperation silentMemoryTask = new SilentMemoryOperation();
        silentMemoryTask.execTask();
        int beforeFreeMemory = silentMemoryTask.getFreeMemory();
        int beforeTotalMemory = silentMemoryTask.getTotalMemory();

        SimpleNode result = null;

        try
        {
            result = plugin.getCommandInterpreter().runCommand("gc", null);
        }
        catch (CommunicationException e)
        {
            plugin.log("communication exception for gc command", 3);
            plugin.log(e.toString(), 3);
            plugin.showError(
                    plugin.getAssistant().getResponseString("guitool.error.see_log"));
            // On a communication failure the method returns before the second memory reading, so
            // nothing is written to the console.
            return;
        }
        catch (CommandException e)
        {
            plugin.log("command exception formatting gc command", 3);
            plugin.log(e.toString(), 3);
            plugin.showError(
                    plugin.getAssistant().getResponseString("guitool.error.see_log"));
            return;
        }

        String code = result.getAttribute("code");
        String info = result.getAttribute("info");

        plugin.setStatusFromCode("gc", code, info);

        // The same silent operation is run again, so the getters now return the post-collection
        // values.
        silentMemoryTask.execTask();
        int afterFreeMemory = silentMemoryTask.getFreeMemory();
        int afterTotalMemory = silentMemoryTask.getTotalMemory();

        // The arguments are passed as total before, total after, free before, free after; this
        // order must match formatGc's parameters.
        SDKPlugin
                .getInstance()
                .getPhoneOutputConsole()
                .addText(
                        plugin.getAssistant().formatGc(beforeTotalMemory,
                                afterTotalMemory, beforeFreeMemory,
                                afterFreeMemory), DeviceOutputConsole.STYLE_INFO);
    }
}
