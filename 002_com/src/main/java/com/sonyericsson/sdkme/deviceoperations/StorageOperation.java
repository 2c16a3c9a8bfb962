/*
 * Queries the device's storage with the "storage" command and prints the result to the phone
 * output console. The output is a heading from the resource strings, a newline, and the response
 * formatted by the assistant. Mode 0 means no view refresh follows.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.tools.Response;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

public final class StorageOperation extends DeviceOperation {

	public StorageOperation() {
		this.mode = 0;	
	}
	
    protected final void execute()
    {
    	final String commandName = "storage";
        Response response = null;
        try {
            // No parameters are sent. A failure is logged, shown as the generic see-log error, and
            // ends the operation before anything is printed.
            response = plugin.getCommandInterpreter().runCommand( commandName, null);
        } catch (CommunicationException e) {
        	plugin.log(
                "communication exception for " + commandName + " command",
                3);
            plugin.log(e.toString(), 3);
            plugin.showError(plugin.getAssistant().getString(
                    "guitool.error.see_log"));
            return;
        } catch (CommandException e) {
            plugin.log(
                "command exception formatting " + commandName + " command",
                3);
            plugin.log(e.toString(), 3);
            plugin.showError(plugin.getAssistant().getString(
                    "guitool.error.see_log"));
            return;
        }
		// The three pieces go to the console at level 3 in this order, so the heading always
		// precedes the formatted response.
		SDKPlugin.getInstance().getPhoneOutputConsole().addText(
				SDKPlugin.getInstance().getResourceString( "common.storage.name" ), 3 );
		SDKPlugin.getInstance().getPhoneOutputConsole().addText( "\n", 3 );
		SDKPlugin.getInstance().getPhoneOutputConsole().addText(
				plugin.getAssistant().formatResponse( response ), 3 );         
        return;
    }
}
