package com.sonyericsson.sdkme.operation;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.CommandInterpreter;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.util.Iterator;

/**
 * Loads the memory status from the execution environment.
 */
public final class MemoryOperation extends DeviceOperation {

    /**
     * Stores the total amount of memory.
     */
    private int total = 0;
    /**
     * Stores the free amount of memory.
     */
    private int free = 0;

    /**
     * Constructor for the memory operation.
     */
    public MemoryOperation() {
        super();
        mode = 0;
    }

    @Override
    protected void doRefresh() {
        SimpleNode status = null;
        Exception failure = null;
        try {
            CommandInterpreter interpreter = plugin.getCommandInterpreter();
            status = interpreter.runCommand("memory", null, null);
        } catch (CommunicationException e) {
            failure = e;
            plugin.log("communication exception for memory command", 3);
            plugin.log(e.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
        } catch (CommandException e) {
            failure = e;
            plugin.log("command exception formatting memory command", 3);
            plugin.log(failure.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
        }

        // On failure, total and free keep their earlier values, which are 0 on a new instance.
        if (failure != null) {
            return;
        }

        // Children tagged free or total, in any case, set the fields from their bytes attribute;
        // other tags are ignored.
        Iterator<SimpleNode> iter = status.getChildren();
        while (iter.hasNext()) {
            SimpleNode mem = iter.next();
            if (mem.getName().equalsIgnoreCase("free")) {
                // Integer.parseInt throws NumberFormatException for a missing or non-numeric bytes
                // value, and it is not caught here.
                free = Integer.parseInt(mem.getAttribute("bytes"));
            } else if (mem.getName().equalsIgnoreCase("total")) {
                total = Integer.parseInt(mem.getAttribute("bytes"));
            }
        }
    }

    /**
     * Returns the total memory in the runtime.
     * @return The total amount of memory as an int value.
     */
    public int getTotal() {
        return total;
    }

    /**
     * Returns the free memory in the runtime.
     * @return The free amount of memory as an int value.
     */
    public int getFree() {
        return free;
    }
}
