/*
 * Deletes the record stores of the MIDlet selected in the device explorer. It sends "rmsdelete"
 * with the MIDlet's JAR name and reports the returned code. Only a successful reply switches from
 * no refresh to a viewer refresh.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.tools.Application;
import com.sonyericsson.sdkme.tools.Response;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.util.ArrayList;

public final class RmsDeleteOperation extends DeviceOperation {
	public RmsDeleteOperation() {
		this.mode = 0;	
	}

	/**
	 * Public here, unlike the protected execute of the other operations. Errors are logged through
	 * the assistant rather than the plugin.
	 */
	public final void execute() {
		Application app =
			plugin.getDeviceExplorerView().getSelectedMidlet();
		// With no selection, it returns silently without a message or a command.
		if (app == null) {
			return;
		}
	
		ArrayList<String> params = new ArrayList<String>();
		params.add( app.getJarName() );
		Response response = null;
		try {
			response = plugin.getCommandInterpreter().runCommand(
					"rmsdelete", params );
		} catch( CommandException ex ) {
			plugin.getAssistant().log( "error formatting rmsdelete command", 3 );
			plugin.getAssistant().log( ex.toString(), 3 );
			plugin.showError( plugin.getAssistant().getString( "guitool.error.see_log" ) );
			return;
		} catch( CommunicationException ex ) {
			plugin.getAssistant().log( "Communication exception running rmsdelete command", 3 );
			plugin.getAssistant().log( ex.toString(), 3 );
			plugin.showError( plugin.getAssistant().getString( "guitool.error.see_log" ) );
			return;
		}
		
        // A null response or a missing code leaves the status line untouched and mode at 0.
        if (response != null) {
        	String code = response.get("code");
            String info = response.get("info");
            if (code != null) { //if no code, probably no match on response type
                // Code "0" sets mode 3, so the base class refreshes the viewer after execute.
                if (code.equalsIgnoreCase("0")) {
                    // success?
                    // What about the cached RMS data?
                    mode = 3;
                }

                plugin.setStatusFromCode("rmsdelete", code, info);
            }
        }
	}
}
