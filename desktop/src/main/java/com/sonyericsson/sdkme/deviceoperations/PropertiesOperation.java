/*
 * Shows the properties of the midlet selected in the explorer view. execTask sends a "details"
 * command with that midlet's id, parses the reply into a midlet, and builds a text of name,
 * vendor, version and RMS size with localized labels. The text is kept for getResult. With no
 * selection, a failed command or a reply that cannot be parsed, result stays null.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView;
import com.sonyericsson.sdkme.tools.Midlet;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.util.ArrayList;
import java.util.List;

/**
 * A command to view the properties of a selected midlet.
 *
 */
public class PropertiesOperation extends AbstractOperation {

    /**
     * Stays null until a reply is parsed into a midlet; callers read it through getResult after
     * execTask.
     */
    private String result = null;

    public PropertiesOperation() {
        // Keeps refreshRequired at 3 on every path, because execTask never changes it.
        this.refreshRequired = 3;
    }


    @Override
    protected void execTask() {
        DeviceExplorerView explorerView = DeviceExplorerView.getDefault();
        Midlet mid = explorerView.getSelectedMidlet(); // selected midlet in the explorer view
        Midlet midlet = null;
        // Without a selection no command is sent and result keeps its earlier value.
        if( mid == null ){
            plugin.log("properties command called with no selected midlet", 0);
            return;
        }

        // Query details of the selected midlet from the device
        SimpleNode resultingNode = queryMidletDetails(mid.getId());

        // queryMidletDetails returns null after it has already shown an error, so a null reply
        // needs no further handling here.
        if (resultingNode != null) {
            midlet = DeviceCommUtils.parseMidlet(resultingNode);  // Parse the response node into a midlet
            if( midlet != null ){
                // Each line is "label: value" ending in a newline. For example, a midlet with 2048
                // RMS bytes gets an RMS line reading the RMS label, ": 2048 ", then the bytes
                // label.
                StringBuffer str = new StringBuffer();
                // Create info message to be viewed as properties for selected midlet
                str.append(explorerView.getResourceStrings().getString("common.midlet.name"));
                str.append(": ");
                str.append(midlet.getName());
                str.append("\n");
                str.append(explorerView.getResourceStrings().getString("common.midlet.vendor"));
                str.append(": ");
                str.append(midlet.getVendor());
                str.append("\n");
                str.append(explorerView.getResourceStrings().getString("common.midlet.version"));
                str.append(": ");
                str.append(midlet.getVersion());
                str.append("\n");
                str.append(explorerView.getResourceStrings().getString("guitool.properties.rms"));
                str.append(": ");
                str.append(midlet.getRMSBytes());
                str.append(" ");
                str.append(explorerView.getResourceStrings().getString("guitool.properties.bytes"));
                str.append("\n");
                
                result = str.toString();
            }else{
                // A reply that cannot be parsed into a midlet is shown to the user as a faulty
                // response instead of being stored.
                plugin.showFaultyResponse(resultingNode);
            }
        }
    }

    public String getResult() {
        return result;
    }

    /**
     * Wraps the "details" command with the midlet id as its only parameter. Either exception is
     * logged and shown to the user, and null is returned.
     */
    private SimpleNode queryMidletDetails(String midletID) {
        List<String> paramList = new ArrayList<String>();
        paramList.add(midletID);
        SimpleNode resultingNode = null;
        try { // Run details command against current device
            resultingNode = plugin.getCommandInterpreter().runCommand("details", paramList);
        } catch (CommunicationException e) {
            plugin.log("communication exception for details command", 3);
            plugin.log(e.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
        } catch (CommandException e) {
            plugin.log("command exception formatting details command", 3);
            plugin.log(e.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
        }
        return resultingNode;
    }
}
