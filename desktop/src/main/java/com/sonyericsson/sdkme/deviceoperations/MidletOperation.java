/*
 * Runs one midlet action, named by the string given to the constructor, against the device and
 * then updates the device explorer tree from the reply. execTask takes the midlet id from the
 * selected entry point. On a multitasking device, every action except remove, start and profile is
 * first mapped to a running instance id from an instance query, and the action stops early if no
 * instance is found. Start and profile send the midlet id, the entry point id and a flag string;
 * other actions send a single id. Every reply except a profile reply goes to handleResponse, which
 * sets midlet states, removes a midlet or refreshes the device, depending on the reply code.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.tools.Instance;
import com.sonyericsson.sdkme.tools.Midlet;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *
 * Operation that executes a midlet command (start, stop, pause, remove, profile ...)
 *
 */
public class MidletOperation extends AbstractOperation {
    /**
     * The action name, compared case-insensitively everywhere, so "Start" and "start" take the
     * same path.
     */
    private String actionType;

	/**
	 * Set by another thread through setResultNode and read through getResult; both are
	 * synchronized on this object.
	 */
	private SimpleNode result;

    /**
     * MidletOperation constructor
     *
     * @param type - the midlet command/action that should be done (stop, pause ...)
     */
    public MidletOperation(String type)
    {
        super();
        this.actionType = type;
        // refreshRequired starts at 3; execTask and handleResponse lower it to 1 on some paths.
        this.refreshRequired = 3;
    }

    /**
     *
     * The execute operation that will substitute run within this class
     */
    @Override
    protected void execTask() {
        List<String> paramList = null;
        List<Instance> instances = null;
        String instanceId = null;
        String midletId = null;
        Midlet.EntryPoint ep = null;


        // With no selection, midletId stays null, and actions that allow this (remove, or an
        // action on a multitasking device) go on without a midlet id.
        try {
            ep = plugin.getDeviceExplorerView().getSelectedEntryPoint();
            if(ep!=null)
            {
                plugin.log("MidletOperation.execTask()"+"actionType="+actionType+" entryPoint="+ep.getName(),0);
                midletId = ep.getEnclosingMidlet().getId();
            }
        } catch (NullPointerException npe) {
            // If reading the selection throws a NullPointerException, a remove on a device without
            // multitasking ends here; any other action continues with midletId null.
            if (actionType.equalsIgnoreCase("remove") && !plugin.getDeviceExplorerView().supportsMultitasking()) {
            	plugin.log("Remove command called with no selected midlet.", 0);
            	return;
            }
        }

        plugin.log("MidletOperation.execTask()"+"actionType="+actionType+" midletId="+midletId,0);

        if (plugin.getDeviceExplorerView().supportsMultitasking()) {
            // Remove, start and profile address the midlet itself, so only the other actions need
            // a running instance id.
            if (midletId!=null && !actionType.equalsIgnoreCase("remove") && !actionType.equalsIgnoreCase("start") && !actionType.equalsIgnoreCase("profile"))
            {
                instances = DeviceCommUtils.parseInstances(plugin.queryInstances());
                if(instances!=null)
                {
                    // The loop does not break, so if several instances belong to the midlet, the
                    // last one in the list supplies instanceId.
                    for (Instance in : instances) {
                        if (in.getMidlet().getId().equalsIgnoreCase(midletId)) {
                            instanceId = in.getId();
                        }
                    }
                }
                // No running instance for the midlet means nothing to act on, so the action ends
                // with refreshRequired lowered to 1.
                if(instanceId==null)
                {
                    plugin.log("MidletOperation.execTask()"+"actionType="+actionType+" midletId="+midletId+". instanceId == null",0);
                    this.refreshRequired = 1;
                    return;
                }
            }
        }
        plugin.log("MidletOperation.execTask()"+"actionType="+actionType+" midletId="+midletId+". instanceId="+instanceId,0);
        // For these three actions the id sent is the midlet id, so a remove with no selection
        // leaves instanceId null.
        if (actionType.equalsIgnoreCase("remove") || actionType.equalsIgnoreCase("start") || actionType.equalsIgnoreCase("profile"))
        {
        	instanceId = midletId;
        }
        // When instanceId is null, paramList stays null and the command runs without parameters.
        // For example, a remove with no selection on a multitasking device goes out as "remove"
        // with null.
        if(instanceId!=null)
        {
            paramList = new ArrayList<String>();
            if (actionType.equalsIgnoreCase("start") || actionType.equalsIgnoreCase("profile")) {
                paramList.add(midletId);
                // The selection is read again here, so the entry point id belongs to the entry
                // point selected at this moment.
                paramList.add(plugin.getDeviceExplorerView().getSelectedEntryPoint().getId());

                // Use the settings if they should be applied for phone-specific settings
                String arguments = "";
                // The flags are appended in a fixed order: both settings on gives "ts", only the
                // network setting gives "s", and neither gives an empty string, which is still
                // added as the third parameter.
                if (Util.getBooleanSetting("setting.kvm.trace", false) == true) {
                    arguments += "t";
                }
                if (Util.getBooleanSetting("setting.kvm.serialntwk", false) == true) {
                    arguments += "s";
                }
                paramList.add(arguments);

            } else {
                paramList.add(instanceId);
            }
        }

        // Start and profile do not switch the phone output console to watching system output; all
        // other actions do, before the command is sent.
        if (!actionType.equalsIgnoreCase("start") && !actionType.equalsIgnoreCase("profile")) {
        	plugin.getPhoneOutputConsole().startWatchingSystemOut();
        }

        SimpleNode resultingNode = null;
        try {
            // Passing this lets the interpreter reach the operation, for example through
            // setResultNode.
            resultingNode = plugin.getCommandInterpreter().runCommand(actionType, paramList,this);
        } catch (CommunicationException e) {
            plugin.log("communication exception for stop command", 3);
            plugin.log(e.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
            return;
        } catch (CommandException e) {
            plugin.log("command exception formatting " + actionType + " command", 3);
            plugin.log(e.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
            return;
        }

        // A profile reply is not checked, so profile never changes tree state or the status line.
        if (!actionType.equalsIgnoreCase("profile")) {
            handleResponse(resultingNode, midletId);
        }
    }


    /**
     * Acts only when the reply has a "code" attribute. Code "0" means the tree is updated, and
     * every code is passed on to setStatusFromCode along with "info".
     */
    public void handleResponse(SimpleNode resultingNode, String midletId) {
        String code = null;
        String info = null;

        if (resultingNode != null) {
            code = resultingNode.getAttribute("code");
            info = resultingNode.getAttribute("info");
            if (code != null) {

                if (code.equalsIgnoreCase("0")) {
                	// Element 0 is the target state, and any later elements are the states that
                	// midlets move from.
                	ArrayList<Integer> stateOperationArray = plugin.getDeviceExplorerView().getToAndFromMidletStates(actionType);
                    // A single selected midlet gets the target state directly. An empty state list
                    // falls through to the else branch, where the loop below does nothing.
                    if (midletId != null && !actionType.equalsIgnoreCase("remove")
                    		  && !stateOperationArray.isEmpty()) {
                        // Set the state of the midlet in the tree
                    	int toMidletState = stateOperationArray.get(0);
                        plugin.getDeviceExplorerView().setMidletState(midletId, toMidletState);
                    } else {
                        // Move all midlets in the tree from the listed states to the target state
                        if(!actionType.equalsIgnoreCase("remove"))
                        {
                            // Starts at 1 because element 0 is the target. For example, [2, 3, 4]
                            // moves every midlet in state 3 or 4 to state 2.
                            for(int i = 1; i < stateOperationArray.size(); i++) {
                            plugin.getDeviceExplorerView().setAllMidletsWithStateTo(stateOperationArray.get(i),stateOperationArray.get(0));
                        }
                        }
                        else if(actionType.equalsIgnoreCase("remove"))
                        {
                            if(midletId!=null)
                            {
                                // Removes the midlet enclosing the entry point selected now, not
                                // one looked up by midletId.
                                plugin.getDeviceExplorerView().removeMidlet(plugin.getDeviceExplorerView().getSelectedEntryPoint().getEnclosingMidlet());
                            }
                            else
                            {
                                //all were removed so refresh
                                plugin.log("Delete all is issued",1);
                                // A remove with no midlet id was sent without parameters, so the
                                // whole device is refreshed, and refreshRequired is lowered to 1.
                                plugin.refreshDevice(false);
                                this.refreshRequired = 1;
                            }
                        }
                    }
                } else if (code.equalsIgnoreCase("5") || code.equalsIgnoreCase("15")) {
                    // If there has been a status change
                    this.refreshRequired = 1;
                }
                // Runs for every code, including 0, 5 and 15, after any tree change.
                plugin.setStatusFromCode(actionType, code, info);
            }
        }
    }


    /**
     * The midlet operations require another thread to set the SimpleNode result parameter.
     * @param result
     */
    @Override
    public synchronized void setResultNode(SimpleNode result)
    {
    	// Synchronized together with getResult, so the reading thread sees the value that the
    	// other thread wrote.
    	this.result = result;
    }

    public synchronized SimpleNode getResult()
    {
    	return result;
    }
}
