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
import java.util.List;

/**
 * DeviceSession.java
 * 
 * This class encapsulates the resources to the connected device.
 * 
 */
public final class DeviceSession implements Serializable {

    private DeviceManager deviceManager = null;
	private ToolAssistant assistant = null;
	private CommandSender tool = null;
	private DeviceQuery queries = null;
    private Storage storage = null;

	/**
	 * Constructor.
	 * 
	 * @param assistant Pointer to ToolAssistant instance.
	 */
	public DeviceSession(ToolAssistant assistant) {
		this.assistant = assistant;
		// The link must exist before the manager and the query object are built, because both
		// constructors read it back through getTool.
		this.tool = new CommandSender(assistant);
		this.deviceManager = new DeviceManager(this.assistant, this);
		this.queries = new DeviceQuery(this);
	}
    
    /**
     * Disconnects from the device.
     */
    public void disconnect() {
        tool.closeSocket();
    }
    
	/**
	 * Returns the entries manager.
	 * @return the Entries Manager
	 */
	public DeviceManager getDeviceManager() {
		return deviceManager;
	}
	
    /**
     * Returns the low level connectivity to the device. Used
     * internally. 
     * 
     * @return Pointer to the CommandSender.
     */
	public CommandSender getTool() {
		return tool;
	}
		
    /**
     * Returns a socket to the device
     * @return a socket
     */
	public Socket getSocket() {
		return tool.getHandsetOutSocket();
    }
    
    /**
     * Returns the device queries interface.
     * @return the DeviceQuery interface.
     */
    public DeviceQuery getQueries() {
        return queries;
    }
	
    /**
     * Returns information about the Handset memory size. The
     * value returned is the total size of the memory, not the 
     * available space.
     * 
     * @return the storage information.
     * @throws CommunicationException Error for the case that the device answered with an unexpected response. 
     * @throws CommandException Error for the case that the command could not be executed.
     */
	public Storage getStorageInfo() throws CommunicationException, CommandException  {
        SimpleNode response = tool.send("storage", null);
        // The reply name is accepted as either "storage" or "memory", ignoring case. Any other
        // reply becomes a CommunicationException that carries the formatted response.
        if (!(response.getName().equalsIgnoreCase("storage")) && 
        		!(response.getName().equalsIgnoreCase("memory"))) {
            throw new CommunicationException(assistant.formatResponse(response));
        }
        // The parsed result is kept in the field, but every call still queries the device again.
        storage = Device.parseStorage(response);
        return storage;
	}	

    /**
     * Reads a response from the Handset.
     * 
     * @return Tool.Response the response read from the device.
     * @throws IOException Error for the case that the device could not be read. 
     * @throws org.xml.sax.SAXException Error for the case that the response could not be parsed. 
     */
	public SimpleNode getDeviceDescriptor() throws IOException, org.xml.sax.SAXException {
        // Reads whatever response comes next on the link; no command is sent first.
        return tool.receive();
    }	
	 
    /**
     * Sends a raw command to the phone via the current tool link.
     * 
     * @param command Command to the device.
     * @param params Parameters List with command parameters, null indicates to call without parameters.
     * @return Tool.Response Generated response.
     * @throws CommandException Error for the case that the command could not be executed. 
     */
    public SimpleNode sendCommand(String command, List params) throws CommandException {
        return tool.send(command, params);
    }
	
    /** 
     * Returns the input stream from the device.      
     * @return Input Stream to the device.
     */
    public InputStream openStream() {
        return tool.open();
    }
    
}
