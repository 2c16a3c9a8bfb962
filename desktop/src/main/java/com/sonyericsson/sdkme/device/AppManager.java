package com.sonyericsson.sdkme.device;

import com.sonyericsson.sdkme.common.Constants;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.CommandListener;
import com.sonyericsson.sdkme.tools.CommandSender;
import com.sonyericsson.sdkme.tools.Instance;
import com.sonyericsson.sdkme.tools.Midlet;
import com.sonyericsson.sdkme.tools.MidletData;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.InstallException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The application manager class handles all install,
 * uninstall and other commands related to the applications running
 * on the connected phone.
 */
public class AppManager implements Serializable {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = -2914846634965431542L;

    /**
     * The first index.
     */
    private static final int FIRST_INDEX = 0;

    /**
     * The tool assistant.
     */
    private ToolAssistant assistant = null;

    /**
     * The command sender.
     */
    private CommandSender commandSender = null;

    /**
     * The connected phone.
     */
    private Device device = null;

    /**
     * The installed MIDlets on the device.
     */
    private Map<String, Midlet> installedMidlets = null;

    /**
     * The currently running instances.
     */
    private Map<String, Instance> runningInstances = null;

    /**
     * Constructor. Creates the application manager class.
     * 
     * @param assistant
     *            the tool assistant
     * @param device
     *            the connected phone
     */
    public AppManager(ToolAssistant assistant, Device device) {

        // The device must already hold its command sender. It is read once here and kept, so this
        // object always uses the sender the device had at construction.
        this.assistant = assistant;
        this.device = device;
        this.commandSender = device.getCommandSender();
        installedMidlets = new HashMap<String, Midlet>();
        runningInstances = new HashMap<String, Instance>();
    }

    /**
     * Checks if an install command is valid or not.
     * 
     * It checks if the MIDlet is correct and that the MIDlet will fit
     * in the phone's storage.
     * This method does not send the install command itself.
     * 
     * @param argumentList
     *            the argument list to check
     * @return the intermediate response before the async response with a 
     *         specific response message or null if the file will fit.
     *         
     * @throws CommunicationException
     *             if the response was malformed or not present
     * @throws CommandException
     *             if the device said no
     * @throws InstallException
     *             if the MIDlet requires too much storage
     */
    public String checkInstallCommand(List<String> argumentList)
            throws CommunicationException, CommandException,
            InstallException {
        
        // The list is copied so the caller's arguments stay unchanged, and the command name is
        // placed in front of them.
        List<String> args = new ArrayList<String>(argumentList);
        args.add(FIRST_INDEX, "install");
        String intermediateMessage = null;
        SimpleNode commandNode = assistant.assembleCommand(args);
        MidletData midletData = new MidletData();
        // A missing or non-numeric size attribute makes setMidletData throw NumberFormatException.
        // That exception is unchecked and is not among the declared exceptions.
        setMidletData(commandNode, midletData);
        // Each call asks the phone for its storage, so the check always uses the current free
        // space.
        Storage storage = device.getStorage();
        
        // The comparison is strict, so a MIDlet exactly as large as the free space is rejected.
        // Within 10% of the limit only a warning is returned. For example, with 1000 free: size
        // 950 gives 1045 > 1000 and warns, size 900 gives 990 and passes silently, and size 1000
        // throws.
        if (midletData.getTotalSize() < storage.getFree()) {
            if (midletData.getTotalSize() * Constants.DEFAULT_STORAGE_MARGIN > storage.getFree()) {
                intermediateMessage = assistant.getResponseString(
                        "common.warning.install.storage");
            }
        } else {
            throw new InstallException(assistant.getResponseString(
                    "common.error.install.toolarge"));
        }

        // null means the install can go ahead without a warning.
        return intermediateMessage;
    }

    /**
     * Retrieves the connected device.
     * 
     * @return the connected device
     */
    public Device getDevice() {

        return device;
    }

    /**
     * Returns all installed MIDlets on the phone.
     * 
     * @return a map of all installed MIDlets on the phone
     */
    public Map<String, Midlet> getInstalledMidlets() {

        // The live map is returned, not a copy, so changes made by callers alter this cache.
        return installedMidlets;
    }

    /**
     * Retrieves the MIDlet from the installed MIDlets map if it exists.
     * Otherwise, a new MIDlet is created and added to the installed MIDlets
     * map.
     * 
     * @param id
     *            the completeIdentifier of a MIDlet
     * @return a MIDlet with the specified completeIdentifier
     */
    public Midlet getMidlet(String id) {

        Midlet midlet = installedMidlets.get(id);

        // Unknown ids are added here, so any id that is looked up stays cached until it is removed
        // or the map is cleared, whether or not the phone has it.
        if (midlet == null) {
            midlet = new Midlet(this.getDevice().getCommandSender(), null, id);
            installedMidlets.put(id, midlet);
        }

        return midlet;
    }

    /**
     * Returns all running instances on the phone.
     * 
     * @return a map of all running instances on the phone
     */
    public Map<String, Instance> getRunningInstances() {

        return runningInstances;
    }
    
    /**
     * Retrieves the instance from the installed instances map if it exists.
     * Otherwise, a new instance is created and added to the instances map.
     * 
     * @param id
     *            the id of a instance
     * @return a instance with the specified id
     */
    public Instance getInstance(String id) {

        Instance instance = runningInstances.get(id);

        // As with getMidlet, every looked-up id is added to the cache, even if no such instance
        // runs on the phone.
        if (instance == null) {
            instance = new Instance(this, id);
            runningInstances.put(id, instance);
        }

        return instance;
    }

    /**
     * Sends an install command to the connected phone.
     * 
     * @param argumentList
     *            the argument list for the command to send
     * @return the response node from the phone to the install command
     *         
     * @throws CommandException if the phone responded with a false
     */
    public SimpleNode install(List<String> argumentList)
            throws CommandException {
        
        return commandSender.send("install",
                argumentList);
    }

    /**
     * Checks the install params and sends an install to the phone if everything
     * is alright. The install is sent asynchronously. Response to the command 
     * will be notified with the listener.
     * 
     * @param argumentList
     *            a list of arguments for the install
     * @param listener
     *            the command listener to be notified with the response
     * @return the intermediate response before the async response or null
     *              the file will fit.
     *              
     * @throws CommunicationException
     *             if the response was malformed or not present
     * @throws CommandException
     *             if the device said no         
     * @throws InstallException
     *             if the MIDlet requires too much storage
     */
    public String installAsync(List<String> argumentList,
            CommandListener listener) 
            throws CommunicationException, CommandException,
            InstallException {
        
        // Unlike checkInstallCommand, this inserts into the caller's own list. The list must
        // therefore be modifiable, and afterwards it starts with "install".
        argumentList.add(FIRST_INDEX, "install");
        String intermediateMessage = null;
        SimpleNode commandNode = assistant.assembleCommand(argumentList);
        MidletData midletData = new MidletData();
        setMidletData(commandNode, midletData);
        
        Storage storage = device.getStorage();
        
        // The same storage rule as in checkInstallCommand applies. The command is sent only if no
        // InstallException was thrown.
        if (midletData.getTotalSize() < storage.getFree()) {
            if (midletData.getTotalSize() * Constants.DEFAULT_STORAGE_MARGIN > storage.getFree()) {
                intermediateMessage = assistant.getResponseString(
                        "common.warning.install.storage");
            }
        } else {
            throw new InstallException(assistant.getResponseString(
                    "common.error.install.toolarge"));
        }    
        
        // This returns before the phone answers. The reply reaches the listener, while the storage
        // warning is returned to the caller directly.
        commandSender.sendAsync(commandNode, listener);

        return intermediateMessage;
    }

    /**
     * Retrieves all installed MIDlets on the phone.
     * 
     * @param argumentList
     *            a list of arguments for the MIDlets
     * @return a node containing all installed MIDlets on the phone
     *         
     * @throws CommandException if the phone responded with a false
     */
    public SimpleNode midlets(List<String> argumentList)
            throws CommandException {
        
        return commandSender.send("midlets",
                argumentList);
    }

    /**
     * Retrieves all running instances on the phone.
     * 
     * @param argumentList
     *            a list of arguments for the instances
     * @return a node containing all running instances on the phone
     *         
     * @throws CommandException if the phone responded with a false
     */
    public SimpleNode instances(List<String> argumentList)
            throws CommandException {
        
        return commandSender
                .send("instances", argumentList);
    }

    /**
     * Sends remove command to remove all MIDlets in the phone and clears the
     * cached installed MIDlets map.
     * 
     * @return the response node after the remove command has been sent
     *         
     * @throws CommandException if the phone responded with a false
     */
    public SimpleNode removeAllMidlets() throws CommandException {

        List<String> argumentList = new ArrayList<String>();
        argumentList.add("*");

        SimpleNode resultNode = commandSender.send("remove",
                argumentList);

        // The cache is cleared only after send returns. If the phone refuses, CommandException
        // leaves the cache unchanged.
        installedMidlets.clear();

        return resultNode;
    }

    /**
     * Sends remove command to remove given MIDlet in the phone and removes the
     * MIDlet from the installed MIDlets map.
     * 
     * @param argumentList
     *            a list of arguments containing the MIDlet completeIdentifier
     * @return the response node after the remove command has been sent
     *         
     * @throws CommandException if the phone responded with a false
     */
    public SimpleNode removeMidlet(List<String> argumentList)
            throws CommandException {

        SimpleNode resultNode = commandSender.send("remove",
                argumentList);
        // The first argument is used as the MIDlet id. An empty list throws
        // IndexOutOfBoundsException after the command has already been sent. The cache is
        // untouched if send throws.
        String midletId = argumentList.get(FIRST_INDEX);
        installedMidlets.remove(midletId);

        return resultNode;
    }

    /**
     * Sends rms delete command to remove RMS for all MIDlets in the phone
     * and then deletes the RMS of each cached installed MIDlet.
     * 
     * @return the response node of the last rms delete command sent
     *         
     * @throws CommandException if the phone responded with a false
     */
    public SimpleNode rmsDeleteAll() throws CommandException {

        List<String> argumentList = new ArrayList<String>();
        argumentList.add("*");

        SimpleNode resultNode = commandSender.send(
                "rmsdelete", argumentList);

        // After the global delete, each cached MIDlet is also sent its own delete.
        Iterator<Midlet> itr = installedMidlets.values().iterator();

        while (itr.hasNext()) {
            Midlet midlet = itr.next();
            resultNode = midlet.rmsDelete();
        }

        // This is the response for the last MIDlet in map order, or for the global delete when the
        // cache is empty.
        return resultNode;
    }

    /**
     * Iterates over all children in the given node.
     * Finds the correct elements from which the sizes of
     * the jar and jad are extracted. The extracted values
     * are then entered into the midlet data class, which
     * is used to contain the data.
     * 
     * @param node
     *            the node from which the MIDlet's data was extracted
     * @param midletData
     *            the class in which the information is contained
     */
    private void setMidletData(SimpleNode node, MidletData midletData) {

        // Children other than jar and jad are ignored, and a repeated element overwrites the
        // earlier value.
        Iterator<SimpleNode> iter = node.getChildren();

        while (iter.hasNext()) {
            SimpleNode child = iter.next();
            if (child.getName().equals("jar")) {
                long jarSize = Long.parseLong(
                        child.getAttribute("size"));
                midletData.setJarsize(jarSize);
            }
            if (child.getName().equals("jad")) {
                long jadSize = Long.parseLong(
                        child.getAttribute("size"));
                midletData.setJadsize(jadSize);
            }
        }

    }

    /**
     * Stops all instances running in the device and clears the instances map.
     * 
     * @return the response node after the command has been sent
     *          
     * @throws CommandException if the phone responded with a false
     */
    public SimpleNode stopAllInstances() throws CommandException {

        List<String> argumentList = new ArrayList<String>();

        // Stop-all is sent with an empty argument list.
        SimpleNode resultNode = commandSender.send("stop",
                argumentList);

        runningInstances.clear();

        return resultNode;
    }

    /**
     * Stops a running instance in the device and removes it from the
     * instances map.
     * 
     * @param argumentList
     *            a list of arguments containing the instance completeIdentifier
     * @return the response node after the stop command has been sent
     *         
     * @throws CommandException if the phone responded with a false
     */
    public SimpleNode stopInstance(List<String> argumentList)
            throws CommandException {

        SimpleNode resultNode = commandSender.send("stop",
                argumentList);
        // As in removeMidlet, the first argument is the id. An empty list fails only after the
        // stop has been sent.
        String instanceId = argumentList.get(FIRST_INDEX);
        runningInstances.remove(instanceId);

        return resultNode;
    }

    /**
     * Pauses all instances running in the device and clears the instances map.
     * 
     * @return the response node after the command has been sent
     *         
     * @throws CommandException if the phone responded with a false      
     */
    public SimpleNode pauseAllInstances() throws CommandException {

        List<String> argumentList = new ArrayList<String>();

        SimpleNode resultNode = commandSender.send("pause",
                argumentList);

        // The cache is emptied here too, so later lookups rebuild instances through getInstance.
        runningInstances.clear();

        return resultNode;
    }

    /**
     * Resumes all instances running in the device and clears the
     * instances map.
     * 
     * @return the response node after the command has been sent
     *         
     * @throws CommandException if the phone responded with a false 
     */
    public SimpleNode resumeAllInstances() throws CommandException {

        List<String> argumentList = new ArrayList<String>();

        SimpleNode resultNode = commandSender.send("resume",
                argumentList);

        runningInstances.clear();

        return resultNode;
    }

}
