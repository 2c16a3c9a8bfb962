package com.sonyericsson.sdkme.device;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.CommandSender;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * A class with fields and methods used to represent the physical device.
 */
public class Device implements Serializable {

    /**
     * The serial version uid.
     */
    private static final long serialVersionUID = 5561893372410796280L;

    /**
     * The application manager.
     */
    private AppManager appManager = null;

    /**
     * The tool assistant.
     */
    private ToolAssistant assistant = null;

    /**
     * The command sender.
     */
    private CommandSender commandSender = null;

    /**
     * The virtual machine object.
     */
    private VirtualMachine vm = null;

    /**
     * The storage info.
     */
    private Storage storage = null;

    /**
     * Constructor. Create the device class object.
     *
     * @param assistant
     *            the tool assistant
     */
    public Device(ToolAssistant assistant) {

        this.assistant = assistant;

        // Order matters here. AppManager and VirtualMachine call getCommandSender() in their
        // constructors, so the sender must exist before either of them is built.
        commandSender = new CommandSender(assistant);
        appManager = new AppManager(assistant, this);
        vm = new VirtualMachine(this);
    }

    /**
     * Closes the socket to the proxy opened with sendAndKeepSocket.
     */
    public void closeSocket() {
        assistant.log("Closing the socket to the proxy opened with"
                + " sendAndKeepSocket...", -1);

        commandSender.closeSocket();
    }

    /**
     * Retrieves the application manager.
     *
     * @return the application capability layer object
     */
    public AppManager getAppManager() {

        return appManager;
    }

    /**
     * Retrieves the command sender.
     *
     * @return the command sender
     */
    public CommandSender getCommandSender() {

        return commandSender;
    }

    /**
     * Get socket to proxy.
     *
     * @return the socket used to communicate with the active handset
     */
    public Socket getHandsetOutSocket() {

        return commandSender.getHandsetOutSocket();
    }

    /**
     * Retrieves the VM capability layer object.
     *
     * @return the VM capability layer object
     */
    public VirtualMachine getVirtualMachine() {

        return vm;
    }

    /**
     * Gets memory information about the connected phone. Sends a "storage"
     * command to the ESLIP proxy to retrieve this information.
     *
     * @return a storage info object containing the free storage in bytes
     *         and the total storage, also in bytes
     * @throws CommunicationException
     *             if the storage node wasn't found
     * @throws CommandException
     *             if the phone responded with a false
     */
    public Storage getStorage() throws CommunicationException, CommandException {

        String storageCommand = "storage";

        // null is passed because the storage command takes no arguments.
        SimpleNode responseNode = commandSender.send(storageCommand, null);
        // Both element names are accepted. Any other reply becomes a CommunicationException
        // carrying the formatted response.
        if (!responseNode.getName().equalsIgnoreCase("storage")
                && !responseNode.getName().equalsIgnoreCase("memory")) {
            throw new CommunicationException(assistant
                    .formatResponse(responseNode));
        }

        // The result is kept in the field, but every call still queries the phone again.
        storage = parseStorage(responseNode);

        return storage;
    }

    /**
     * Delegates to the command sender's receive.
     *
     * @return the received SimpleNode
     * @throws IOException
     *             reading handsetOutSocket
     * @throws SAXException
     *             invalid syntax in received buffer
     */
    public SimpleNode receive() throws IOException, SAXException {

        return commandSender.receive();
    }

    /**
     * Runs a command in a given device. It attempts to send the command to the
     * device by calling the command sender's send() method.
     *
     * @param command
     *            the command to run
     * @param argumentList
     *            the list of parameters for the command
     * @return the response node from the device
     * @throws CommandException
     *             if the device said no
     */
    public SimpleNode runCommand(String command, List<String> argumentList)
            throws CommandException {

        return commandSender.send(command, argumentList);
    }

    /**
     * Open a stream connected to the proxy.
     *
     * @return receiver InputStream for the socket connecting to the proxy
     */
    public InputStream open() {

        return commandSender.open();
    }

    /**
     * Parses the given storage node and creates a storage info object.
     * Retrieves the total and free storage information from the node.
     *
     * @param storageNode
     *            the node to parse
     *
     * @return a storage info object or null if the node was invalid
     */
    static Storage parseStorage(SimpleNode storageNode) {

        Storage storageInfo = null;

        // The name check is repeated so this method also stands on its own. Any other name gives
        // null.
        if (storageNode.getName().equalsIgnoreCase("storage")
                || storageNode.getName().equalsIgnoreCase("memory")) {

            String totalStorage = "";
            String freeStorage = "";

            Iterator<SimpleNode> storageIterator = storageNode.getChildren();

            while (storageIterator.hasNext()) {

                SimpleNode node = storageIterator.next();

                // A repeated total or free child overwrites the earlier one.
                if (node.getName().equalsIgnoreCase("total")) {
                    totalStorage = node.getAttribute("bytes");
                } else if (node.getName().equalsIgnoreCase("free")) {
                    freeStorage = node.getAttribute("bytes");
                }
            }

            // If the total or free child is missing, its value stays empty and Long.parseLong
            // throws NumberFormatException. The Storage constructor takes free first, then total.
            storageInfo = new Storage(Long.parseLong(freeStorage), Long
                    .parseLong(totalStorage));
        }

        return storageInfo;
    }
}
