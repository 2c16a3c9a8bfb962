package com.sonyericsson.sdkme.operation;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.Midlet;
import com.sonyericsson.sdkme.tools.Instance;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles operations on midlet such as start, stop
 * and remove.
 */
public final class MidletOperation extends DeviceOperation {

    /**
     * The name of the midlet action to perform.
     */
    private String actionType;

    /**
     * The result of the command.
     */
    private SimpleNode response;

    /**
     * @param actionType command to be executed
     */
    public MidletOperation(final String actionType) {
        super();
        this.actionType = actionType;
        mode = 3;
    }

    /**
     * Runs the midlet action against the device interface and uses the
     * result to update views and states in the explorer.
     */
    @Override
    protected void doRefresh() {
        List<String> arguments = null;
        Midlet.EntryPoint entryPoint = null;
        String instanceId = null;
        String midletId = null;
        // Get selected midlet in device explorer
        try {
            // A NullPointerException from this chain is caught below. Only a remove on a view
            // without multitasking returns there; otherwise the operation continues with midletId
            // null.
            entryPoint = plugin.getDeviceExplorerView().getSelectedEntryPoint();
            if (entryPoint != null) {
                plugin.log("MidletOperation.execTask()"
                        + "actionType=" + actionType
                        + " entryPoint=" + entryPoint.getName(),
                        0);
                midletId = entryPoint.getEnclosingMidlet().getId();
            }
        } catch (NullPointerException e) {
            // Check if it is Delete All command that was run without
            // selected midlet
            if (actionType.equalsIgnoreCase("remove")
                    && !plugin.getDeviceExplorerView().supportsMultitasking()) {
                plugin.log("Remove command called with no selected midlet.", 0);
                return;
            }
        }

        plugin.log("MidletOperation.execTask()"
                + "actionType=" + actionType
                + " midletId=" + midletId,
                0);

        // Get the instance id of the running midlet
        if (plugin.getDeviceExplorerView().supportsMultitasking() && midletId != null
                && !actionType.equalsIgnoreCase("remove")
                && !actionType.equalsIgnoreCase("start")
                && !actionType.equalsIgnoreCase("profile")) {
            // The running instance whose suite id matches midletId is looked up; if several
            // match, the last one in the list is used.
            List<Instance> instances = DeviceCommUtils.parseInstances(
                    plugin.queryInstances());
            if (instances != null) {
                for (Instance instance : instances) {
                    if (instance.getMidlet().getId().equalsIgnoreCase(midletId)) {
                        instanceId = instance.getId();
                    }
                }
            }
            // With no running instance there is nothing to act on, so mode is set and the command
            // is not sent.
            if (instanceId == null) {
                plugin.log("MidletOperation.execTask()"
                        + "actionType=" + actionType
                        + " midletId=" + midletId
                        + ". instanceId == null",
                        0);
                mode = 1;
                return;
            }
        }

        plugin.log("MidletOperation.execTask()"
                + "actionType=" + actionType
                + " midletId=" + midletId
                + ". instanceId=" + instanceId,
                0);

        // Ensure that start, profile and remove commands are called with the midlet id
        if (actionType.equalsIgnoreCase("remove") || actionType.equalsIgnoreCase("start")
                || actionType.equalsIgnoreCase("profile")) {

            // For remove, start and profile the midlet id is used in place of an instance id, so
            // the argument list below is still built.
            instanceId = midletId;
        }

        // With a null instanceId the arguments stay null, so a remove with no selected midlet is
        // sent without an id.
        if (instanceId != null) {
            arguments = new ArrayList<String>();
            if (actionType.equalsIgnoreCase("start")
                    || actionType.equalsIgnoreCase("profile")) {
                arguments.add(midletId);
                // Start and profile take three arguments: the midlet id, the entry point key and
                // an option string that is "", "t", "s" or "ts", depending on the two settings.
                arguments.add(plugin.getDeviceExplorerView().getSelectedEntryPoint().getId());
                String options = "";
                if (Util.getBooleanSetting("setting.kvm.trace", false)) {
                    options += "t";
                }
                if (Util.getBooleanSetting("setting.kvm.serialntwk", false)) {
                    options += "s";
                }
                arguments.add(options);
            } else {
                arguments.add(instanceId);
            }
        }

        if (!actionType.equalsIgnoreCase("start")
                && !actionType.equalsIgnoreCase("profile")) {
            // Watching system output starts for every action except start and profile.
            plugin.getPhoneOutputConsole().startWatchingSystemOut();
        }

        // Run command
        CommandException commandError = null;
        CommunicationException communicationError = null;
        SimpleNode result = null;
        try {
            // This object is passed as the listener so that setResultNode can store any reply.
            result = plugin.getCommandInterpreter().runCommand(actionType, arguments, this);
        } catch (CommunicationException e) {
            communicationError = e;
            plugin.log("communication exception for stop command", 3);
            plugin.log(e.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
        } catch (CommandException e) {
            commandError = e;
            plugin.log("command exception formatting "
                    + actionType + " command", 3);
            plugin.log(e.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
        }

        if ((commandError != null) || (communicationError != null)) {
            return;
        }
        // Profile replies are not processed, so neither midlet states nor the status line change
        // for them.
        if (!actionType.equalsIgnoreCase("profile")) {
            handleResponse(result, midletId);
        }
    }

    /**
     * Partly processes the response to set
     * the midlet state and display correct
     * icon in the device explorer.
     * @param result The result that should be processed.
     * @param midletId The midlet id of the handled midlet.
     */
    public void handleResponse(final SimpleNode result, final String midletId) {
        // Nothing changes when result or its code attribute is null.
        if (result != null) {
            // get return code
            String code = result.getAttribute("code");
            if (code != null) {
                if (code.equalsIgnoreCase("0")) {
                    // Get after states for action
                    ArrayList<Integer> states =
                        plugin.getDeviceExplorerView().getToAndFromMidletStates(actionType);
                    // Change state only for selected midlet
                    if (midletId != null && !actionType.equalsIgnoreCase("remove")
                            && !states.isEmpty()) {
                        // Only the selected midlet changes here, to states.get(0); an empty list
                        // falls through to the else branch, where the loop then runs zero times.
                        plugin.getDeviceExplorerView().setMidletState(midletId,
                                states.get(0));
                    } else {
                        // Change state for all instances
                        if (!actionType.equalsIgnoreCase("remove")) {
                            // Each state from index 1 onward is moved to the state at index 0 for
                            // all midlets.
                            for (int i = 1; i < states.size(); i++) {
                                plugin.getDeviceExplorerView().setAllMidletsWithStateTo(
                                        states.get(i),
                                        states.get(0));
                            }
                        } else if (actionType.equalsIgnoreCase("remove")) {
                            // A remove with a selected midlet drops its suite from the view; with
                            // no selection the whole device is refreshed.
                            if (midletId != null) {
                                plugin.getDeviceExplorerView().removeMidlet(
                                        plugin.getDeviceExplorerView().getSelectedEntryPoint()
                                                .getEnclosingMidlet());
                            } else {
                                plugin.log("Delete all is issued", 1);
                                plugin.refreshDevice(false);
                                mode = 1;
                            }
                        }
                    }
                } else if (code.equalsIgnoreCase("5") || code.equalsIgnoreCase("15")) {
                    // Codes 5 and 15 only change mode; like every other code they still reach
                    // setStatusFromCode below.
                    mode = 1;
                }
                plugin.setStatusFromCode(actionType, code, result.getAttribute("info"));
            }
        }
    }

    /**
     * Store the midlet operation response and use it in ending the operation.
     * @param stat The status received from the command if any.
     */
    @Override
    public synchronized void setResultNode(final SimpleNode stat) {
        response = stat;
    }

    /**
     * Returns the response to the midlet operation.
     * @return The response to the midlet operation.
     */
    public synchronized SimpleNode getResponse() {
        return response;
    }
}
