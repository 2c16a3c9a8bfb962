package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.Constants;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.exception.CommandException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * The CommandSender is the part of Toolcore that communicates with Tool Proxy.
 * */
public class CommandSender implements Serializable {
    /**
     * @serial
     */
    private static final long serialVersionUID = -7231704681949180724L;

    /**
     * Position of the command tag in the list given to assembleCommand; the attribute-value pairs
     * follow it.
     */
    private static final int COMMAND_INDEX = 0;
    
    private ToolAssistant assistant = null;
    private ProxyLauncher proxyLauncher = null;
    private int timeout = Constants.DEFAULT_TOOL_TIMEOUT;
    /**
     * Constructor for CommandSender
     * @param assistant the ToolAssistant used when CommandSender is constructed
     */
    public CommandSender(ToolAssistant assistant) {
        this.assistant = assistant;
        this.proxyLauncher = new ProxyLauncher(assistant);
        try {
            // Integer.parseInt throws NumberFormatException for null as well, so a missing or
            // non-numeric timeout.tool is logged and the default of 30000 is kept.
            this.timeout = Integer.parseInt(assistant.getConfigProperty("timeout.tool"));
        } catch (NumberFormatException e) {
            assistant.log("invalid timeout: " + assistant.getConfigProperty("timeout.tool"), 3);
        }
    }

    /**
     * Closes the socket connection to Tool Proxy.
     */
    public void closeSocket() {
        proxyLauncher.closeSocketToProxy();
    }
    
    /**
     * Returns the handset out socket
     * @return socket, or null if socket wasn't created 
     */
    public Socket getHandsetOutSocket() {
        return proxyLauncher.getHandsetOutSocket();
    }
    
    /**
     * Opens stream to tool. The stream <b>MUST</b> be closed by user.
     *
     * @return InputStream if open succeed, null if failed
     */
    public InputStream open() {
        return proxyLauncher.openStream("open");
    }

    /**
     * Opens a synchronous receive socket to Tool Proxy and 
     * returns the result as a SimpleNode. The method blocks
     * until a result from Tool Proxy is received.
     * Can be used in detached mode which doesn't require
     * user to explicit send any commands first.
     * 
     * @return the response as a SimpleNode
     * 
     * @throws IOException
     * @throws SAXException
     */
    public SimpleNode receive() throws IOException, SAXException {
        return proxyLauncher.receive();
    }
    
    /**
     * Used by command handlers to send a command to the handset.
     * This method is synchronous.
     *  
     * @param command the command tag to be sent
     * @param argumentList the attributes of the command 
     *                     as a list of attribute-value-attribute-value ... etc
     * 
     * @return A node with the response from the handset
     * @throws CommandException 
     */
    public SimpleNode send(String command, List<String> argumentList) throws CommandException {
        return send (command, argumentList, null);
    }

    /**
     * Used to send a command; the "profile" command is performed asynchronously.
     *
     * @param command the command tag to be sent
     * @param argumentList the attributes of the command
     * @param listener The listener for the command
     * @return node with unverified response from Tool Proxy
     * @throws CommandException
     */
    public SimpleNode send(String command, List<String> argumentList, CommandListener listener)
            throws CommandException {

        if (argumentList == null) {
            argumentList = new ArrayList<String>();
        }
        try {
            // The caller's list is modified: the command is inserted ahead of its arguments. A
            // list that refuses insertion at an index is copied so the command can still go first.
            argumentList.add(COMMAND_INDEX, command);
        } catch (UnsupportedOperationException e) {
            argumentList = new ArrayList<String>(argumentList);
            argumentList.add(COMMAND_INDEX, command);
        }

        SimpleNode commandNode = assistant.assembleCommand(argumentList);
        // Local copy, so the per-command override never changes the field. gc, install and pause
        // are sent with 0, as is any configured value of zero or less.
        int timeout = this.timeout;
        if (commandNode.getName().equalsIgnoreCase("gc")
                || commandNode.getName().equalsIgnoreCase("install")
                || commandNode.getName().equalsIgnoreCase("pause")
                || timeout <= 0) {
            timeout = 0;
        }

        assistant.log("CommandSender.send: commandNode=" + commandNode, 1);

        SimpleNode res = null;
        // profile goes out renamed to start through the asynchronous path. res stays null for it,
        // so callers get no node back. Through the two-argument overload the listener passed on is
        // null.
        if (commandNode.getName().equalsIgnoreCase("profile")) {
            commandNode.setName("start");
            proxyLauncher.sendCommandAsync(commandNode, listener);
        } else {
            res =  proxyLauncher.sendCommand(commandNode, timeout, true);
        }

        assistant.log("CommandSender.send: resultNode=" + res, 1);

        return res;
    }

    /**
     * Sends a command to Tool Proxy and keeps the socket open.
     *
     * @param command to send to the Tool Proxy
     * @param argumentList arguments to append to the command
     *
     * @return the response node
     *
     * @throws CommandException
     * @throws IOException
     */
    public SimpleNode sendAndKeepSocket(String command, List<String> argumentList)
            throws CommandException, IOException {

        if (argumentList == null) {
            argumentList = new ArrayList<String>();
        }

        // This also inserts into the caller's list, but with no fallback: a list that rejects
        // add(int, E) makes this throw UnsupportedOperationException.
        argumentList.add(COMMAND_INDEX, command);
        SimpleNode commandNode = assistant.assembleCommand(argumentList);
        return proxyLauncher.sendCommandKeepSocket(commandNode);
    }

    /**
     * Sends command to Tool Proxy and reports to the listener
     * when the result is back. The work is done asynchronously.
     * 
     * @param commandNode the command to be sent
     * @param listener to receive callbacks
     */
    public void sendAsync(SimpleNode commandNode, CommandListener listener)  {
        proxyLauncher.sendCommandAsync(commandNode, listener);
    }

}
