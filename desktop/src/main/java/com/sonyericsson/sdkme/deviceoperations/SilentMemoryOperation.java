/*
 * Sends the "memory" command and stores the free and total byte counts from the reply for
 * getFreeMemory and getTotalMemory, without writing anything to the console. refreshRequired stays
 * 0. Callers read the getters after execTask has run.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.util.Iterator;

/**
 * The silent memory operation will not print to the console but give the
 * memory internally for memory operations. (in order to not clutter output)
 *
 */
public class SilentMemoryOperation extends AbstractOperation
{
    /**
     * Both counts stay 0 if the command fails or the reply has no matching child.
     */
    private int totalMemory = 0;
    private int freeMemory = 0;


    public SilentMemoryOperation()
    {
        super();

        this.refreshRequired = 0;
    }

    @Override
    protected void execTask() {
        SimpleNode resultingNode = null;

        try {
            // The memory command takes no parameters, so null is passed in place of a list.
            resultingNode = plugin.getCommandInterpreter().runCommand("memory", null);
        } catch (CommunicationException e) {
            plugin.log("communication exception for memory command", 3);
            plugin.log(e.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
            return;
        } catch (CommandException e) {
            plugin.log("command exception formatting memory command", 3);
            plugin.log(e.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
            return;
        }

        // Reads children of the reply without a null check, so it expects a reply whenever no
        // exception was thrown.
        Iterator<?> children = resultingNode.getChildren();
        SimpleNode child;
        // Child names are matched case-insensitively, and a repeated name keeps the last value. A
        // "bytes" value that is not numeric, or above Integer.MAX_VALUE, makes parseInt throw
        // NumberFormatException, which is not caught here.
        while (children.hasNext()) {
            child = (SimpleNode) children.next();
            if (child.getName().equalsIgnoreCase("free")) {
                freeMemory = Integer.parseInt(child.getAttribute("bytes"));
            }else if(child.getName().equalsIgnoreCase("total")){
                totalMemory= Integer.parseInt(child.getAttribute("bytes"));
            }
        }
    }

    public int getTotalMemory()
    {
        return this.totalMemory;
    }

    public int getFreeMemory()
    {
        return this.freeMemory;
    }



}
