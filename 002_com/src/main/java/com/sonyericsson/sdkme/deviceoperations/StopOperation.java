/*
 * Sends "stop" without parameters. Code "0" or "5" clears the running MIDlet, and any code present
 * is reported. Mode 3 refreshes the viewer afterwards.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.tools.Response;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

public final class StopOperation extends DeviceOperation {
	public StopOperation() {
		this.mode = 3;
	}

	protected final void execute() {
		final String commandName = "stop";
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
		
        String code = response.get("code");
        String info = response.get("info");
        
        // A missing code skips both the state change and the status report.
        if (code != null) { //if code=null, probably mismatched response type
	        // Both "0" and "5" clear the running MIDlet, so a MIDlet that had already stopped also
	        // ends up shown as not running.
	        if (code.equalsIgnoreCase("0")) {
				//success
				plugin.setRunningMidlet(null);
	        } else if (code.equalsIgnoreCase("5")) {
	        	//not running (from resume, means success..?)
	        	plugin.setRunningMidlet(null);
	        }
        
			plugin.setStatusFromCode( commandName, code, info );
        }
		
		return;
	}
}
