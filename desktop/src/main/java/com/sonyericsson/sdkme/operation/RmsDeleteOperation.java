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
        // A selection must exist when this runs, because getVendor is called on it without a null
        // check; the vendor value is the only argument to rmsdelete.
        Midlet midlet = plugin.getDeviceExplorerView().getSelectedMidlet();
        ArrayList<String> arguments = new ArrayList<String>();
        arguments.add(midlet.getId());
        CommandException e2 = null;
        CommunicationException e3 = null;
        SimpleNode status = null;
        try {
            CommandInterpreter interpreter = plugin.getCommandInterpreter();
            status = interpreter.runCommand("rmsdelete", arguments, null);
        } catch (CommandException e) {
            e2 = e;
            plugin.getAssistant().log("error formatting rmsdelete command", 3);
            plugin.getAssistant().log(e2.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
        } catch (CommunicationException e) {
            e3 = e;
            plugin.getAssistant().log("Communication exception running rmsdelete command",
                    3);
            plugin.getAssistant().log(e3.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
        }
        // The error has already been logged and shown, and mode keeps the value set in the
        // constructor.
        if ((e2 != null) || (e3 != null)) {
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
