/*
 * Sends the "storage" command and writes a localized heading, a newline and the formatted reply to
 * the phone output console. On either command exception it logs, shows an error and writes
 * nothing. refreshRequired stays 0.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.plugin.DeviceOutputConsole;
import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

/**
 * Shows the device storage information
 *
 *
 */
public class StorageOperation extends AbstractOperation
{

    public StorageOperation()
    {
        super();
        // Only prints information, so no explorer refresh is requested.
        this.refreshRequired = 0;
    }

    @Override
    protected void execTask() {
        SimpleNode resultingNode = null;
        try {
            // The storage command takes no parameters, so null is passed.
            resultingNode = plugin.getCommandInterpreter().runCommand("storage", null);
        } catch (CommunicationException e) {
            plugin.log("communication exception for storage command", 3);
            plugin.log(e.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
            return;
        } catch (CommandException e) {
            plugin.log("command exception formatting storage command", 3);
            plugin.log(e.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
            return;
        }

        // The three writes use the same info style, and their order puts the heading above the
        // reply text.
        SDKPlugin.getInstance().getPhoneOutputConsole().addText(
        		SDKPlugin.getInstance().getResourceString("common.storage.name"),
        		DeviceOutputConsole.STYLE_INFO);
        SDKPlugin.getInstance().getPhoneOutputConsole().addText(
        		"\n",DeviceOutputConsole.STYLE_INFO);
        // formatResponse from the assistant turns the reply node into text, so the output layout
        // depends on that call.
        SDKPlugin.getInstance().getPhoneOutputConsole().addText(
        		plugin.getAssistant().formatResponse(resultingNode),
        		DeviceOutputConsole.STYLE_INFO);
    }
}
