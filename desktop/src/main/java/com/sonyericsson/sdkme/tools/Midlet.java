package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.exception.CommandException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A MIDlet suite installed on the device, with its entry points. Commands on the suite are sent
 * with the suite id as their first argument.
 */
public class Midlet implements Serializable {

    /**
     * The index for the ID parameter for the send method.
     */
    private static final int ID_INDEX = 0;

    private CommandSender commandSender = null;
    private String name = null;
    private String id = null;
    private String vendor = null;
    private String version = null;
    private String rmsBytes = null;
    private List<EntryPoint> entryPoints = new ArrayList<EntryPoint>();

    public Midlet() {
    }

    public Midlet(String name, String id) {
        this(null, name, id);
    }

    /**
     * @param commandSender sends the suite's commands to the device
     */
    public Midlet(CommandSender commandSender, String name, String id) {
        this.commandSender = commandSender;
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRMSBytes() {
        return rmsBytes;
    }

    public void setRMSBytes(String rmsBytes) {
        this.rmsBytes = rmsBytes;
    }

    /**
     * Adds an entry point to this suite.
     * @return the entry point added
     */
    public EntryPoint addEntryPoint(String name, String id) {
        EntryPoint entryPoint = new EntryPoint(name, id);
        entryPoints.add(entryPoint);
        return entryPoint;
    }

    public Iterator<EntryPoint> entryPoints() {
        return entryPoints.iterator();
    }

    public int numberOfEntryPoints() {
        return entryPoints.size();
    }

    /**
     * @return the first entry point, or null when the suite has none
     */
    public EntryPoint getFirstEntryPoint() {
        return entryPoints.isEmpty() ? null : entryPoints.get(0);
    }

    /**
     * Starts the suite.
     * @param argumentList entry point id and flags; the suite id is put in front
     */
    public SimpleNode start(List<String> argumentList) throws CommandException {
        argumentList.add(ID_INDEX, this.id);
        return commandSender.send("start", argumentList);
    }

    /**
     * Starts the suite and keeps the socket open, so that the caller can read what follows.
     * @param argumentList entry point id and flags; the suite id is put in front
     */
    public SimpleNode startKeepSocket(List<String> argumentList) throws CommandException, IOException {
        argumentList.add(ID_INDEX, this.id);
        return commandSender.sendAndKeepSocket("start", argumentList);
    }

    /**
     * Starts the suite with profiling.
     * @param argumentList entry point id and flags; the suite id is put in front
     */
    public SimpleNode profile(List<String> argumentList, CommandListener listener) throws CommandException {
        argumentList.add(ID_INDEX, this.id);
        return commandSender.send("profile", argumentList, listener);
    }

    /**
     * Deletes the record stores of the suite.
     */
    public SimpleNode rmsDelete() throws CommandException {
        List<String> argumentList = new ArrayList<String>();
        argumentList.add(this.id);
        return commandSender.send("rmsdelete", argumentList);
    }

    /**
     * Asks the device for the details of the suite.
     */
    public SimpleNode details() throws CommandException {
        List<String> argumentList = new ArrayList<String>();
        argumentList.add(this.id);
        return commandSender.send("details", argumentList);
    }

    /**
     * Two suites are the same when their ids are.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Midlet)) {
            return false;
        }
        String otherId = ((Midlet) obj).getId();
        return id == null ? otherId == null : id.equals(otherId);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String toString() {
        return name;
    }

    /**
     * A MIDlet class of the suite that can be started.
     */
    public class EntryPoint implements Serializable {

        public String id;
        private String name;

        EntryPoint(String name, String id) {
            this.name = name;
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Midlet getEnclosingMidlet() {
            return Midlet.this;
        }

        /**
         * Two entry points are the same when they have the same id in suites with the same id.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof EntryPoint)) {
                return false;
            }
            EntryPoint other = (EntryPoint) obj;
            return getEnclosingMidlet().equals(other.getEnclosingMidlet())
                    && (id == null ? other.id == null : id.equals(other.id));
        }

        public int hashCode() {
            return 31 * getEnclosingMidlet().hashCode() + (id == null ? 0 : id.hashCode());
        }

        public String toString() {
            return name;
        }
    }
}
