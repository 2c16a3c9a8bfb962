/*
 * Removes the MIDlet selected in the device explorer by sending "remove" with its JAR name. It
 * then reports the returned status. On success it also drops the entry from the tree and switches
 * to a viewer refresh.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.tools.Application;
import com.sonyericsson.sdkme.tools.Response;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.util.ArrayList;

public final class RemoveOperation extends DeviceOperation  {

	public RemoveOperation() {
		this.mode = 0;
	}
	
	protected final void execute()
	{
		final String commandName = "remove";
		Application app = plugin.getDeviceExplorerView().getSelectedMidlet();
		// With nothing selected, no command is sent; only a level-0 log entry is written.
		if (app == null) {
			plugin.log("remove command called with no selected midlet",
					0);
			return;
		}

		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add( app.getJarName() );
	
		Response response = null;
		try {
			response = plugin.getCommandInterpreter().runCommand(
					commandName, parameters );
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

		// Assumes the response carries a code; a null code would fail on equalsIgnoreCase below.
		String status = response.get("code");
		String info = response.get("info");
	
		// Code "0" means success. Mode changes from 0 to 3 so the base class refreshes the viewer
		// after the local removal.
		if (status.equalsIgnoreCase("0")) {
			plugin.getDeviceExplorerView().removeMidlet( app );
			mode = 3;
		}
		
		// Every returned code is reported, success or not.
		plugin.setStatusFromCode( commandName, status, info );	
	}
}
