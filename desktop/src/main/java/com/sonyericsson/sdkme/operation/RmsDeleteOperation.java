package com.sonyericsson.sdkme.operation;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.CommandInterpreter;
import com.sonyericsson.sdkme.tools.Midlet;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.util.ArrayList;

/**
 * Implements a rmsdelete command for the selected midlet.
 */
public final class RmsDeleteOperation extends DeviceOperation {

    /**
     * Creates an rmsdelete operation.
     */
    public RmsDeleteOperation() {
        super();
        mode = 0;
    }

    /**
     * Performs the delete operation and updates result views based on the outcome.
     */
    @Override
    public void doRefresh() {
        // A selection must exist when this runs, because getId is called on it without a null
        // check; the ID is the only argument to rmsdelete.
        Midlet midlet = plugin.getDeviceExplorerView().getSelectedMidlet();
        ArrayList<String> arguments = new ArrayList<String>();
        arguments.add(midlet.getId());
        CommandException commandError = null;
        CommunicationException communicationError = null;
        SimpleNode status = null;
        try {
            CommandInterpreter interpreter = plugin.getCommandInterpreter();
            status = interpreter.runCommand("rmsdelete", arguments, null);
        } catch (CommandException e) {
            commandError = e;
            plugin.getAssistant().log("error formatting rmsdelete command", 3);
            plugin.getAssistant().log(commandError.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
        } catch (CommunicationException e) {
            communicationError = e;
            plugin.getAssistant().log("Communication exception running rmsdelete command",
                    3);
            plugin.getAssistant().log(communicationError.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
        }
        // The error has already been logged and shown, and mode keeps the value set in the
        // constructor.
        if ((commandError != null) || (communicationError != null)) {
            return;
        }
        if (status != null) {
            String code = status.getAttribute("code");
            String info = status.getAttribute("info");
            // A missing code attribute leaves both mode and the status line unchanged.
            if (code != null) {
                if (code.equalsIgnoreCase("0")) {
                    // Refresh only if the delete did something
                    mode = 3;
                }
                plugin.setStatusFromCode("rmsdelete", code, info);
            }
        }
    }
}
