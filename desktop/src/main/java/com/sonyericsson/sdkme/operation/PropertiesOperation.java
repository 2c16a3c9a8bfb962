package com.sonyericsson.sdkme.operation;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView;
import com.sonyericsson.sdkme.tools.CommandInterpreter;
import com.sonyericsson.sdkme.tools.Midlet;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.util.ArrayList;

/**
 * Fetches the details of the selected midlet from the runtime
 * and formats them for display to the user.
 */
public final class PropertiesOperation extends DeviceOperation {

    /**
     * Holds the result of the properties operation
     * as it should be displayed to the user.
     */
    private String properties = null;

    /**
     * Creates a properties operation.
     */
    public PropertiesOperation() {
        super();
        mode = 3;
    }

    @Override
    protected void doRefresh() {

        DeviceExplorerView view = DeviceExplorerView.getDefault();
        Midlet midlet = view.getSelectedMidlet();
        // Without a selection there is nothing to query, and properties keeps its previous value,
        // or null if it was never set.
        if (midlet == null) {
            plugin.log("properties command called with no selected midlet",
                    0);
            return;
        }
        // The ID of the selected suite is the only argument passed to the details
        // command.
        SimpleNode status = fetchDetails(midlet.getId());
        // Null means the details command failed and the error has already been shown.
        if (status == null) {
            return;
        }
        // The selected suite is replaced by the one parsed from the reply; a null result means the
        // reply could not be parsed as a midlet.
        midlet = DeviceCommUtils.parseMidlet(status);
        if (midlet != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(view.getResourceStrings().getString("common.midlet.name"));
            sb.append(": ");
            sb.append(midlet.getName());
            sb.append("\n");
            sb.append(view.getResourceStrings().getString("common.midlet.vendor"));
            sb.append(": ");
            sb.append(midlet.getVendor());
            sb.append("\n");
            sb.append(view.getResourceStrings().getString("common.midlet.version"));
            sb.append(": ");
            sb.append(midlet.getVersion());
            sb.append("\n");
            sb.append(view.getResourceStrings().getString("guitool.properties.rms"));
            sb.append(": ");
            sb.append(midlet.getRMSBytes());
            sb.append(" ");
            sb.append(view.getResourceStrings().getString("guitool.properties.bytes"));
            sb.append("\n");
            // Properties is only assigned on success, so after a failure getProperties returns
            // null or the value from an earlier run.
            properties = sb.toString();
        } else {
            plugin.showFaultyResponse(status);
        }
    }

    /**
     * Returns the properties to display to user.
     * @return The properties to display to user.
     */
    public String getProperties() {
        return properties;
    }

   /**
     * Fetches more details for the midlet.
     * @param midletId The ID of the midlet.
     * @return The more detailed output from the runtime.
     */
    private SimpleNode fetchDetails(final String midletId) {

        ArrayList<String> arguments = new ArrayList<String>();
        SimpleNode status = null;
        CommandException commandError = null;
        CommunicationException communicationError = null;

        arguments.add(midletId);

        try {
            CommandInterpreter interpreter = plugin.getCommandInterpreter();
            status = interpreter.runCommand("details", arguments, null);
        } catch (CommunicationException e) {
            communicationError = e;
            plugin.log("communication exception for details command",
                    3);
            plugin.log(communicationError.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
        } catch (CommandException e) {
            commandError = e;
            plugin.log("command exception formatting details command",
                    3);
            plugin.log(commandError.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
        }
        // Null is returned on either exception so the caller can tell a failure apart from a
        // reply.
        if ((commandError != null) || (communicationError != null)) {
            return null;
        }
        return status;
    }
}
