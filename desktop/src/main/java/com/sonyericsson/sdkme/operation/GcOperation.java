/*
 * Runs the device gc command between two memory queries and writes a before-and-after report of
 * total and free memory to the device output console. One MemoryOperation is refreshed directly,
 * before and after gc, and its getters are read each time. If gc throws a communication or command
 * exception, the error is logged and shown, and the method returns before the second memory read
 * or any report.
 */
package com.sonyericsson.sdkme.operation;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.plugin.DeviceOutputConsole;
import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.tools.CommandInterpreter;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

/**
 * Handles the gc command.
 */
public final class GcOperation extends DeviceOperation {

    /**
     * Creates gc command and uses two memory commands to
     * provide feedback on garbage collections results.
     */
    public GcOperation() {
        super();
        mode = 3;
    }

    @Override
    protected void doRefresh() {
        MemoryOperation memory = new MemoryOperation();
        // If this query fails, MemoryOperation shows its own error and keeps its starting values
        // of 0, so the report then shows 0 for the previous figures. A failed second query leaves
        // the previous figures in place as the current ones.
        memory.doRefresh();

        // These values are copied now because the second doRefresh on the same object overwrites
        // free and total.
        int previousFree = memory.getFree();
        int previousTotal = memory.getTotal();

        SimpleNode status = null;
        Exception failure = null;
        try {
            CommandInterpreter interpreter = plugin.getCommandInterpreter();
            status = interpreter.runCommand("gc", null, null);
        } catch (CommunicationException e) {
            failure = e;
            plugin.log("communication exception for gc command", 3);
            plugin.log(e.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
        } catch (CommandException e) {
            failure = e;
            plugin.log("command exception formatting gc command", 3);
            plugin.log(failure.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
        }
        if (failure != null) {
            return;
        }
        String code = status.getAttribute("code");
        String info = status.getAttribute("info");
        plugin.setStatusFromCode("gc", code, info);
        memory.doRefresh();

        int currentFree = memory.getFree();
        int currentTotal = memory.getTotal();

        DeviceOutputConsole console = SDKPlugin.getInstance().getPhoneOutputConsole();
        ToolAssistant assistant = plugin.getAssistant();
        // The report has a heading line, then four "label: value" lines in this order: previous
        // total, current total, previous free, current free.
        StringBuffer sb = new StringBuffer();
        sb.append(assistant.getResponseString("common.gc.name"));
        sb.append("\n");
        sb.append(assistant.getResponseString("common.gc.previous_total"));
        sb.append(": ");
        sb.append(previousTotal);
        sb.append("\n");
        sb.append(assistant.getResponseString("common.gc.current_total"));
        sb.append(": ");
        sb.append(currentTotal);
        sb.append("\n");
        sb.append(assistant.getResponseString("common.gc.previous_free"));
        sb.append(": ");
        sb.append(previousFree);
        sb.append("\n");
        sb.append(assistant.getResponseString("common.gc.current_free"));
        sb.append(": ");
        sb.append(currentFree);
        sb.append("\n");
        console.addText(sb.toString(), DeviceOutputConsole.STYLE_INFO);
    }
}
