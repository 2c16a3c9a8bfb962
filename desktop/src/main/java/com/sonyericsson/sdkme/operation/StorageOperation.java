/*
 * Sends the device storage command and writes a heading, a line break and the whole response,
 * formatted by the tool assistant, to the device output console. A communication or command
 * exception is logged and shown to the user as a see-log error, and the method then ends without
 * writing anything.
 */
package com.sonyericsson.sdkme.operation;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.plugin.DeviceOutputConsole;
import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.tools.CommandInterpreter;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

/**
 * Implements the storage operation.
 */
public final class StorageOperation extends DeviceOperation {

    /**
     * Creates a storage operation.
     */
    public StorageOperation() {
        super();
        mode = 0;
    }

    @Override
    protected void doRefresh() {
        SimpleNode status = null;
        Exception failure = null;
        try {
            CommandInterpreter interpreter = plugin.getCommandInterpreter();
            // No argument list and no callback object are passed for this command.
            status = interpreter.runCommand("storage", null, null);
        } catch (CommunicationException e) {
            failure = e;
            plugin.log("communication exception for storage command", 3);
            plugin.log(e.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
        } catch (CommandException e) {
            failure = e;
            plugin.log("command exception formatting storage command", 3);
            plugin.log(failure.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
        }
        // Only a caught exception triggers the early return; a null status from a call that did
        // not throw still goes on to formatResponse.
        if (failure != null) {
            return;
        }

        SDKPlugin.getInstance().getPhoneOutputConsole().addText(
                SDKPlugin.getInstance().getResourceString("common.storage.name"), DeviceOutputConsole.STYLE_INFO);
        SDKPlugin.getInstance().getPhoneOutputConsole().addText("\n", DeviceOutputConsole.STYLE_INFO);
        SDKPlugin.getInstance().getPhoneOutputConsole().addText(
                plugin.getAssistant().formatResponse(status), DeviceOutputConsole.STYLE_INFO);
    }
}
