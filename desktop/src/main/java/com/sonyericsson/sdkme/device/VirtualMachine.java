package com.sonyericsson.sdkme.device;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.CommandSender;
import com.sonyericsson.sdkme.tools.exception.CommandException;

import java.io.Serializable;

/**
 * This class is a capability layer for virtual machine commands.
 */
public class VirtualMachine implements Serializable {

    /**
     * The serial version uid.
     */
    private static final long serialVersionUID = 3012639290038688277L;

    /**
     * The command sender.
     */
    private CommandSender commandSender = null;

    /**
     * Constructor. Creates the virtual machine capability layer.
     *
     * @param device
     *            the connected device
     */
    public VirtualMachine(Device device) {

        // The sender is read once from the device, so the Device must create it before
        // constructing this object.
        commandSender = device.getCommandSender();
    }
    
    /**
     * Runs a command in a given device. It attempts to send the command to the
     * device by calling the command sender's send() method.
     *
     * @param command
     *            the command to run
     * @return the response node from the device
     * @throws CommandException
     *             if the device said no
     */
    public SimpleNode runCommand(String command) throws CommandException {

        // A null argument list is sent, so only commands that need no arguments can be run this
        // way.
        return commandSender.send(command, null);
    }

}
