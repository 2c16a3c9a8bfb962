/*
 * Sends "resume" without parameters and reports the returned status. A response without a code is
 * treated as an error. Code "0" sets the plugin's MIDlet state to 2, and mode 3 refreshes the
 * viewer afterwards.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.tools.Response;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

public final class ResumeOperation extends DeviceOperation {
	public ResumeOperation() {
		this.mode = 3;
	}
	
	protected final void execute() {
		final String commandName = "resume";
		Response response = null;
		
		try {
			response = plugin.getCommandInterpreter().runCommand(
					commandName, null);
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
		
		String status = response.get("code");
		String info = response.get("info");
		// A missing code is logged and shown as a generic error, and the status line is not
		// updated.
		if (status == null) {
			plugin.log("no code in response for " + commandName + " command",
					3);
			plugin.showError(plugin.getAssistant().getString(
					"guitool.error.see_log"));
			return;
		}

		plugin.setStatusFromCode(commandName, status, info);

		// Only "0" changes the MIDlet state. Code "15" is reported by the status line above and
		// needs no further action.
		if (status.equalsIgnoreCase("0")) {
			plugin.setMidletState(2);
		} else if (status.equalsIgnoreCase("15")) {
			// "Can't resume. Midlet not suspended".
		}
	}
}
