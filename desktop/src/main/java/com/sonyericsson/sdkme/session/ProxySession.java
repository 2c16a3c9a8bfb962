/*
 * Holds one command connection to the connection proxy and hands it out, together with an install
 * manager and a query helper that both send through it. getStorage turns the proxy's storage reply
 * into free and total byte counts, which AppManager compares against install sizes.
 */
package com.sonyericsson.sdkme.session;

import com.sonyericsson.sdkme.device.Storage;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.CommandSender;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.io.IOException;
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

	
	public ProxySession(ToolAssistant assistant)
	{
		this.assistant = assistant;
		// The connection has to exist before AppManager and ProxyCommand are built, because both
		// constructors fetch it through getConnection on this session.
		connection = new CommandSender(assistant);
		installs = new AppManager(assistant, this);
		commands = new ProxyCommand(this);
	}

	/**
	 * Close the socket to the proxy, if it was opened by sendAndKeepSocket.
	 */
	public final void closeSocket()
	{
		assistant.log("Closing the socket to the proxy opened with sendAndKeepSocket...", -1);
		connection.closeSocket();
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
		return connection.getHandsetOutSocket();
	}

	public final ProxyCommand getCommands()
	{
		return commands;
	}

	public final Storage getStorage() throws CommandException, CommunicationException
	{
		String free;
		String total;
		long freeBytes;
		long totalBytes;
		
		SimpleNode node = connection.send("storage", null, null);

		// Only a "storage" or "memory" reply is accepted. Anything else is raised as
		// CommunicationException carrying the formatted response.
		if (!node.getName().equalsIgnoreCase("storage") && 
			!node.getName().equalsIgnoreCase("memory")) {
			
			throw new CommunicationException(assistant.formatResponse(node));
		}

		if (node.getName().equalsIgnoreCase("storage") || 
			node.getName().equalsIgnoreCase("memory")) {
			// Because these start as empty strings, a reply lacking a total or free child makes
			// Long.parseLong throw NumberFormatException.
			free = "";
			total = "";
			SimpleNode child;
			Iterator iter = node.getChildren();
			while (iter.hasNext()) {
				child = (SimpleNode)iter.next();
				if (child.getName().equalsIgnoreCase("total")) {
					total =  child.getAttribute("bytes");
				} else if (child.getName().equalsIgnoreCase("free")) {
					free = child.getAttribute("bytes");
				}
			}
			// For a reply whose total child has bytes 4096 and whose free child has bytes 1024,
			// the result is Storage(1024, 4096), with free first. The result is also kept in the
			// storage field.
			freeBytes = Long.parseLong(free);
			totalBytes = Long.parseLong(total);
			storage = new Storage(freeBytes, totalBytes);
		} else {
			storage = null;
		}
		return storage;
	}

	public final SimpleNode readResponse() throws SAXException, IOException
	{
		return connection.receive();
	}

	public final SimpleNode sendCommand(String command, List args) throws CommandException
	{
		return connection.send(command, args, null);
	}

	public final InputStream getInputStream()
	{
		return connection.open();
	}
}
