/*
 * Starts the entry point selected in the device explorer by sending "start" with three parameters:
 * the suite's JAR name, the entry point's JAR name and a flag string built from two KVM settings.
 * The console begins watching system output before the command is sent, so the MIDlet's output is
 * captured from the start. On code "0" the suite is marked as running in the view.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.common.AppUtils;
import com.sonyericsson.sdkme.tools.Application;
import com.sonyericsson.sdkme.tools.Response;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.util.ArrayList;
import java.util.Arrays;

public final class StartOperation extends DeviceOperation {
	public StartOperation() {
		this.mode = 3;	
	}

	protected final void execute() {
		plugin.getPhoneOutputConsole().startWatchingSystemOut();

		Response response = null;
		// Requires an entry point to be selected; a null selection fails at getSuite below.
		Application suiteApp =
			plugin.getDeviceExplorerView().getSelectedEntryPoint();

		final String jarName = suiteApp.getSuite().getJarName();
		// Flags are added in a fixed order: trace only gives "t", serial network only gives "s",
		// both give "ts", and neither gives an empty string.
		String debugFlags = ""; //command line flags
		if (AppUtils.getBoolean("setting.kvm.trace", false)) {
			debugFlags = debugFlags + "t";
		}
		if (AppUtils.getBoolean("setting.kvm.serialntwk", false)) {
			debugFlags = debugFlags + "s";
		}
				
		String paramsArray[] = { jarName, suiteApp.getJarName(), debugFlags };
		
		// Copied into an ArrayList because the command interpreter takes a list.
		ArrayList<String> paramList = new ArrayList<String>(Arrays.asList( paramsArray ));
		
		final String commandName = "start";
		try {
			response = plugin.getCommandInterpreter().runCommand(
					commandName, paramList );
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
		
		String info;
		String status;

        status = response.get("code");
        info = response.get("info");

        // With no code nothing is reported. A missing info is replaced by an empty string before
        // reporting.
        if (status != null) {
            plugin.getResponseString("common.status." + status);

            if (info == null)
                info = "";
            plugin.setStatusFromCode(commandName, status, info);

            if (status.equalsIgnoreCase("0")) {

                // The suite JAR name, not the entry point's, is recorded as running.
                plugin.getDeviceExplorerView().setRunningMidlet(jarName);
            }
        }
		return;
	}
}
