/*
 * Sends the "gc" command without parameters and reports the returned code and info through the
 * plugin's status handling. Communication or formatting failures are logged, shown as an error and
 * end the operation.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.tools.Response;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

public final class GcOperation extends DeviceOperation {
	public GcOperation() {
		// Mode 3 makes the base class refresh only the viewer afterwards.
		this.mode = 3;
	}
	
	protected final void execute() {
		final String commandName = "gc";
		Response response = null;
		
		try {
			response = plugin.getCommandInterpreter().runCommand(
					commandName, null );
		} catch (CommunicationException e) {
			plugin.log( "communication exception for " + commandName + " command", 3 );
			plugin.log( e.toString(), 3 );
			plugin.showError( plugin.getAssistant().getString( "guitool.error.see_log" ) );
			return;
		} catch (CommandException e) {
			plugin.log( "command exception formatting " + commandName + " command", 3 );
			plugin.log( e.toString(), 3 );
			plugin.showError( plugin.getAssistant().getString( "guitool.error.see_log" ) );
			return;
		}

		// Neither value is checked for null before being passed on.
		String status = response.get("code");
		String info = response.get("info");

		plugin.setStatusFromCode( commandName, status, info );
		return;
	}
}
