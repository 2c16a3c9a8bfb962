/*
 * Sends commands to a device and reads its replies through the Device that the constructor builds
 * from the ToolAssistant. runCommand selects a branch by a command name compared ignoring case:
 * device queries go to device.runCommand, gc goes to the virtual machine and midlet or instance
 * commands go to the app manager. An empty argument list turns stop, pause, resume, remove and
 * rmsdelete into their "all" forms. Some branches remove the first argument from the list before
 * passing on the rest, so the caller's list is changed. A name that matches no branch returns
 * null.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.device.Device;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.InstallException;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Commandinterpreter is responsible for sending commands 
 * to the device and reading responses,
 * it uses underlying Device class for IO-operations.
 *
 */
public class CommandInterpreter {

    /**
     * Position of the midlet or instance id in the argument list.
     */
    private static final int FIRST_INDEX = 0;
    private Device device = null;
	private ToolAssistant assistant = null;

    /**
     * The same assistant is used for logging and for waiting on profile replies, and is also
     * handed to the Device.
     */
    public CommandInterpreter(ToolAssistant assistant) {
    	this.assistant = assistant;
        device = new Device(assistant);
    }

    public String checkInstallCommand(List<String> argumentList) 
    		throws CommunicationException, CommandException, InstallException {
    	// Passes the list straight to the app manager and returns its String result.
    	return device.getAppManager().checkInstallCommand(argumentList);    	
    }
    
    public void closeSocket() {
        device.closeSocket();
    }

    public Socket getHandsetOutSocket() {
        return device.getHandsetOutSocket();
    }

    public SimpleNode receive() throws IOException, SAXException {
        return device.receive();
    }

    /**
     *
     * @param command command name (opencommand, install, start etc)
     * @param argumentList e.g. paths, futher instructions etc...
     * @param listener listener passed on to the profile command
     * @return simplenode parsed from response
     * @throws CommunicationException if communication error occurs
     */
    public SimpleNode runCommand(String command, List<String> argumentList, CommandListener listener ) throws CommunicationException, CommandException {
        
        assistant.log("CommandInterpreter.runCommand: command="+command, 1);
        SimpleNode responseNode = null;
        // Without an id these five run their "all" form, as checkCommand and assembleCommand take
        // them (the watchdog's "ejava stop").
        if ((argumentList == null || argumentList.isEmpty()) && (command.equalsIgnoreCase("stop")
                || command.equalsIgnoreCase("pause") || command.equalsIgnoreCase("resume")
                || command.equalsIgnoreCase("remove") || command.equalsIgnoreCase("rmsdelete"))) {
            // The suffix is added to the name as given, e.g. "Stop" with a null list becomes
            // "Stopall", which still matches "stopall" below because the tests ignore case.
            command = command + "all";
        }
        if (command.equalsIgnoreCase("about")      ||
            command.equalsIgnoreCase("memory")     ||
            command.equalsIgnoreCase("storage")    ||
            command.equalsIgnoreCase("starttck")   ||
            command.equalsIgnoreCase("startoldtck")||
            command.equalsIgnoreCase("bearer")     ||
            command.equalsIgnoreCase("proxy")      ||
            command.equalsIgnoreCase("monitor")) {
            
            // These commands go to the device with the argument list unchanged.
            responseNode = device.runCommand(command, argumentList);

        } else if (command.equalsIgnoreCase("gc")) {

            responseNode = device.getVirtualMachine().runCommand(command);

        } else if (command.equalsIgnoreCase("pauseall")) {

            responseNode = device.getAppManager().pauseAllInstances();

        } else if (command.equalsIgnoreCase("pause")) {

            String instanceId = null;
            if (argumentList != null) {
                if (argumentList.size() > 0) {
                    // pause and resume remove the id from the list, which changes the caller's
                    // list, and pass only the remaining arguments to the instance found by that
                    // id.
                    instanceId = argumentList.remove(FIRST_INDEX);
                }
            }
            if (instanceId != null) {
                responseNode = device.getAppManager().getInstance(instanceId).pause(argumentList);
            }

        } else if (command.equalsIgnoreCase("resumeall")) {

            responseNode = device.getAppManager().resumeAllInstances();

        } else if (command.equalsIgnoreCase("resume")) {

            String instanceId = null;
            if (argumentList != null) {
                if (argumentList.size() > 0) {
                    instanceId = argumentList.remove(FIRST_INDEX);
                }
            }
            if (instanceId != null) {
                responseNode = device.getAppManager().getInstance(instanceId).resume(argumentList);
            }

        } else if (command.equalsIgnoreCase("stopall")) {

            responseNode = device.getAppManager().stopAllInstances();

        } else if (command.equalsIgnoreCase("stop")) {

            // stop and remove read the id with get, so it stays in the list and the whole list
            // goes to the app manager.
            String instanceId = null;
            if (argumentList != null) {
                if (argumentList.size() > 0) {
                    instanceId = argumentList.get(FIRST_INDEX);
                }
            }
            if (instanceId != null) {
                // If there is no id, no branch call is made and null is returned.
                responseNode = device.getAppManager().stopInstance(argumentList);
            }

        } else if (command.equalsIgnoreCase("removeall")) {

            responseNode = device.getAppManager().removeAllMidlets();

        } else if (command.equalsIgnoreCase("remove")) {

            String midletId = null;
            if (argumentList != null) {
                if (argumentList.size() > 0) {
                    midletId = argumentList.get(FIRST_INDEX);
                }
            }
            if (midletId != null) {
                responseNode = device.getAppManager().removeMidlet(argumentList);
            }

        } else if (command.equalsIgnoreCase("rmsdeleteall")) {

            responseNode = device.getAppManager().rmsDeleteAll();

        } else if (command.equalsIgnoreCase("rmsdelete")) {

            // Reached only with a non-empty list, since an empty or null list was turned into
            // rmsdeleteall above; the id selects the midlet whose records are deleted.
            String midletId = argumentList.get(FIRST_INDEX);
            if (midletId != null) {
                responseNode = device.getAppManager().getMidlet(midletId).rmsDelete();
            }

        } else if (command.equalsIgnoreCase("midlets")) {

            responseNode = device.getAppManager().midlets(argumentList);

        } else if (command.equalsIgnoreCase("details")) {

            // details has no "all" form, so it needs at least one argument.
            String midletId = argumentList.get(FIRST_INDEX);
            responseNode = device.getAppManager().getMidlet(midletId).details();

        } else if (command.equalsIgnoreCase("instances")) {

            responseNode = device.getAppManager().instances(argumentList);

        } else if (command.equalsIgnoreCase("start")) {

            // The id is removed, leaving the entry point and any flags for start.
            String midletId = argumentList.remove(FIRST_INDEX);
            responseNode = device.getAppManager().getMidlet(midletId).start(argumentList);

        } else if (command.equalsIgnoreCase("profile")) {

            String midletId = argumentList.remove(FIRST_INDEX);
            // Sent asynchronously: without a listener of the caller's (ejava profile) the reply is
            // waited for, as an install's is.
            GenericCommandListener reply = listener == null ? new GenericCommandListener() : null;
            // The profile call gets the caller's listener when one was given, and otherwise one
            // made here.
            responseNode = device.getAppManager().getMidlet(midletId).profile(argumentList,
                    reply == null ? listener : reply);
            if (reply != null) {
                // Only when this method made the listener is responseNode replaced by what
                // assistant.handleInstallCommand returns for it; with the caller's listener, the
                // profile call's own return value is returned.
                responseNode = assistant.handleInstallCommand(reply, false);
            }
            
        } else if (command.equalsIgnoreCase("install")) {

            // The whole list, JAD and/or JAR names, goes to the app manager unchanged.
            responseNode = device.getAppManager().install(argumentList);

        }
            
        return responseNode;
    }

    /**
     *
     * @param command command name (opencommand, install, start etc)
     * @param argumentList e.g. paths, futher instructions etc...
     * @return simplenode parsed from response
     * @throws CommunicationException if communication error occurs
     */
    public SimpleNode runCommand(String command, List<String> argumentList) throws CommunicationException, CommandException {

        // With no listener, a profile command waits for its reply inside runCommand.
        return runCommand(command, argumentList, null);
    }
    
    /**
     *
     * @param command command name; only start produces a result
     * @param argumentList midlet id followed by further arguments
     * @return simplenode parsed from response, or null
     * @throws IOException if an IO error occurs
     */
    public SimpleNode runCommandKeepSocket(String command, List<String> argumentList)
            throws CommandException, IOException {
        
        // Only start produces a node here; every other name returns null.
        SimpleNode resultNode = null;

        if (command.equalsIgnoreCase("about")      ||
            command.equalsIgnoreCase("memory")     ||
            command.equalsIgnoreCase("storage")    ||
            command.equalsIgnoreCase("gc")         ||
            command.equalsIgnoreCase("stop")       ||
            command.equalsIgnoreCase("pause")      ||
            command.equalsIgnoreCase("resume")) {

            // nothing to do with a kept socket

        } else if (command.equalsIgnoreCase("remove")) {
            
            String midletId = argumentList.get(FIRST_INDEX);
            if (!midletId.equals("*")) {
            }

        } else if (command.equalsIgnoreCase("rmsdelete")) {

            String midletId = argumentList.get(FIRST_INDEX);
            if (!midletId.equals("*")) {
            }

        } else if (command.equalsIgnoreCase("midlets")      ||
                   command.equalsIgnoreCase("details")      ||
                   command.equalsIgnoreCase("instances"))   {

            // nothing to do with a kept socket
            
        } else if (command.equalsIgnoreCase("start")) {

            // As in runCommand, the id is removed from the caller's list before the rest goes to
            // startKeepSocket.
            String midletId = argumentList.remove(FIRST_INDEX);
            resultNode = device.getAppManager().getMidlet(midletId).startKeepSocket(argumentList);

        }
    
        return resultNode;
    }

    public String runInstallAsync(List<String> argumentList,  CommandListener listener) 
    		throws CommunicationException, CommandException, InstallException {
    	
    	// Unlike install in runCommand, the result is a String and replies go to the listener.
    	return device.getAppManager().installAsync( argumentList,  listener);
    }

    
    public InputStream runOpenCommand() {
        // Returns the stream the device opens, with no command sent by this class.
        return device.open();
    }

}
