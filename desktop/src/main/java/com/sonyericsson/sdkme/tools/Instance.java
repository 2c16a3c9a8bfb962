package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.device.AppManager;
import com.sonyericsson.sdkme.tools.exception.CommandException;

import java.io.Serializable;
import java.util.List;

/**
 * This class represents an instance, i.e. a running or paused Midlet on the 
 * device.
 */
public class Instance implements Serializable {

    /**
     * Keep this fixed so that instances serialized earlier can still be read back.
     */
    private static final long serialVersionUID = -588141535802150680L;

    /**
     * The index for the ID parameter for the send method.
     */
    private static final int ID_INDEX = 0;

    /**
     * The app manager used to communicate with the device.
     */
    private AppManager appManager = null;
    
    /**
     * The command sender used to send commands to the device.
     */
    private CommandSender commandSender = null;

    /**
     * The instance ID.
     */
    private String id = null;

    /**
     * The instance state.
     */
    private String state = null;
    
    /**
     * The Midlet this instance is running.
     */
    private Midlet midlet = null;

    /**
     * The suite this instance runs, for the 005 callers.
     */
    private Suite suite = null;

    /**
     * Default constructor.
     */
    public Instance() {
    }

    /**
     * Creates an Instance. The id parameter is used in send calls where
     * id is the first parameter.
     */
    public Instance(final String id) {
        this.id = id;
    }

    /**
     * Creates an instance. The id parameter is used in send calls where
     * id is the first parameter.
     */
    public Instance(final AppManager appManager, final String id ) {
        this.appManager = appManager;
        // The sender is taken from the device at construction. The other constructors leave it
        // null until setCommandSender is called.
        commandSender = appManager.getDevice().getCommandSender();
        this.id = id;
    }

    public void setAppManager(AppManager appManager) {
        this.appManager = appManager;
    }

    public void setCommandSender(CommandSender commandSender) {
        this.commandSender = commandSender;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get the ID of this instance.
     * 
     * @return the ID.
     */
    public String getId() {
        return id;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public void setMidlet(Midlet midlet) {
        this.midlet = midlet;
    }

    public Midlet getMidlet() {
        return midlet;
    }

    /**
     * Sets the suite this instance runs, as the 005 instances reply parser gives it.
     */
    public void addSuite(Suite suite) {
        this.suite = suite;
    }

    /**
     * Suspends the this instance.
     *
     * @param argumentList a list of arguments.
     * @return the phone response.
     * @throws CommandException when the command is cancelled or returned error.
     */
    public SimpleNode pause(List<String> argumentList)
            throws CommandException {

        // This changes the caller's list, which must be modifiable. Reusing the same list in
        // another call adds the id again in front.
        argumentList.add(ID_INDEX, this.id);
        return commandSender.send("pause",argumentList);
    }
    
    
    /**
     * Resume the this instance.
     *
     * @param argumentList a list of arguments.
     * @return the phone response.
     * @throws CommandException when the command is cancelled or returned error.
     */
    public SimpleNode resume(List<String> argumentList)
            throws CommandException {

        argumentList.add(ID_INDEX, this.id);
        return commandSender.send("resume",argumentList);
    }

    
    /**
     * Determine if two Instance objects are the same. Equality is based on
     * their instance id.
     */
    public boolean equals(Object obj) {
        // A null id on the other instance is compared as "". Two instances that both have null ids
        // are equal only when they are the same object.
        boolean result = false;
        if (obj instanceof Instance) {
        	if (this == obj) {
        	    result = true;
        	} else {
                Instance m = (Instance)obj;
                String id = m.getId() == null ? "" : m.getId();
                result = id.equals(this.getId());
        	}
        }
        return result;
    }
    
    /**
     * The hashcode is based on the instance id.
     */
    public int hashCode() {
    	// A null id hashes to 0. Equal non-null ids give equal hashes, which keeps this consistent
    	// with equals.
    	return getId() == null ? 0 : getId().hashCode();
    }

    public String toString() {
       return id;
    }
}
