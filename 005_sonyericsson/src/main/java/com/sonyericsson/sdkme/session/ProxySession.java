package com.sonyericsson.sdkme.session;

import com.sonyericsson.sdkme.device.Storage;
import com.sonyericsson.sdkme.common.XmlNode;
import com.sonyericsson.sdkme.tools.CommandSender;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.errors.CommandException2;
import com.sonyericsson.sdkme.tools.errors.CommandException3;

import java.io.InputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

public final class ProxySession implements java.io.Serializable {
	private AppManager installs = null;
	private ToolAssistant assistant = null;
	private CommandSender connection = null;
	private ProxyCommand commands = null;
	private Storage storage = null;

	
	/**
	 * Order matters: the connection must exist first, because AppManager and ProxyCommand read it
	 * through getConnection in their constructors.
	 */
	public ProxySession(ToolAssistant assistant)
	{
		this.assistant = assistant;
		connection = new CommandSender(assistant);
		installs = new AppManager(assistant, this);
		commands = new ProxyCommand(this);
	}

	/**
	 * Close the socket to the proxy, if it was opened by sendAndKeepSocket.
	 */
	public final void closeSocket()
	{
		// The message is logged at level -1.
		assistant.log("Closing the socket to the proxy opened with sendAndKeepSocket...", -1);
		connection.disconnect();
	}

	public final AppManager getInstalls()
	{
		return installs;
	}

	public final CommandSender getConnection()
	{
		return connection;
	}

	public final Socket getSocket()
	{
		return connection.getSocket();
	}

	public final ProxyCommand getCommands()
	{
		return commands;
	}

	public final Storage getStorage() throws CommandException2, CommandException3
	{
		String free;
		String total;
		long freeBytes;
		long totalBytes;
		
		XmlNode node = connection.send("storage", null, null);

		// Only a "storage" or "memory" reply is accepted. Anything else is raised as
		// CommandException3 carrying the formatted response.
		if (!node.getTag().equalsIgnoreCase("storage") && 
			!node.getTag().equalsIgnoreCase("memory")) {
			
			throw new CommandException3(assistant.formatResponse(node));
		}

		if (node.getTag().equalsIgnoreCase("storage") || 
			node.getTag().equalsIgnoreCase("memory")) {
			// If the "free" or "total" child or its bytes attribute is missing, parseLong throws
			// NumberFormatException. For example, <free bytes="2048"/> gives freeBytes 2048.
			free = "";
			total = "";
			XmlNode child;
			Iterator iter = node.childIterator();
			while (iter.hasNext()) {
				child = (XmlNode)iter.next();
				if (child.getTag().equalsIgnoreCase("total")) {
					total =  child.getAttribute("bytes");
				} else if (child.getTag().equalsIgnoreCase("free")) {
					free = child.getAttribute("bytes");
				}
			}
			freeBytes = Long.parseLong(free);
			totalBytes = Long.parseLong(total);
			// The result is also kept in the storage field and replaced on every call.
			storage = new Storage(freeBytes, totalBytes);
		} else {
			storage = null;
		}
		return storage;
	}

	public final XmlNode readResponse() throws SAXException
	{
		return connection.readResult();
	}

	public final XmlNode sendCommand(String command, List args) throws CommandException2
	{
		return connection.send(command, args, null);
	}

	public final InputStream getInputStream()
	{
		return connection.openInputStream();
	}
}
