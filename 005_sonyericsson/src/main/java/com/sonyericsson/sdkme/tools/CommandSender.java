/*
 * Sends tool commands to a device over a ProxyConnection and returns the parsed XML reply. A
 * command name and its arguments are turned into an XmlNode by assistant.runCommandWithArgs. send
 * then passes that node either synchronously with a timeout or, for "profile", asynchronously to a
 * ToolListener. The timeout comes from the "timeout.tool" property and defaults to 30000.
 */
package com.sonyericsson.sdkme.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

import com.sonyericsson.sdkme.common.XmlNode;
import com.sonyericsson.sdkme.tools.exceptions.CommandException2;

public final class CommandSender
    implements Serializable
{

    /**
     * If "timeout.tool" is not an integer, the failure is logged and the 30000 default stays.
     */
    public CommandSender(ToolAssistant toolassistant)
    {
        assistant = null;
        connection = null;
        timeout = 30000;
        assistant = toolassistant;
        connection = new ProxyConnection(assistant);
        try
        {
            timeout = Integer.parseInt(toolassistant.getProperty2("timeout.tool"));
        }
        catch(NumberFormatException numberformatexception)
        {
            toolassistant.log((new StringBuilder()).append("invalid timeout: ").append(toolassistant.getProperty2("timeout.tool")).toString(), 3);
        }
    }

    /**
     * Closes the connection's keep-alive socket.
     */
    public final void disconnect()
    {
        connection.closeKeepAliveSocket();
    }

    public final Socket getSocket()
    {
        return connection.getSocket();
    }

    public final InputStream openInputStream()
    {
        return connection.openInputStream("open");
    }

    public final XmlNode readResult()
        throws SAXException
    {
        return connection.parseDeviceOutput();
    }

    public final XmlNode send(String s, List list, ToolListener toollistener)
        throws CommandException2
    {
        if(list == null)
            list = new ArrayList();
        try {
			// The command name goes first. A list that rejects insertion at an index is copied so
			// the name can still go first.
			list.add(0, s);
		} catch (UnsupportedOperationException e) {
			list = new ArrayList(list);
			list.add(0, s);
		}
        XmlNode xmlnode = assistant.runCommandWithArgs(list);
        // long-running commands wait without a timeout
        int i = timeout;
        // The gc, install and pause tags are compared ignoring case; a configured timeout of zero
        // or less also ends up as 0.
        if(xmlnode.getTag().equalsIgnoreCase("gc") || xmlnode.getTag().equalsIgnoreCase("install") || xmlnode.getTag().equalsIgnoreCase("pause") || i <= 0)
            i = 0;

        assistant.log((new StringBuilder()).append("CommandSender.send: commandNode=").append(xmlnode).toString(), 1);
        XmlNode xmlnode1 = null;
        // A profile command is renamed "start" and sent asynchronously. send then returns null,
        // and results reach the listener instead.
        if(xmlnode.getTag().equalsIgnoreCase("profile"))
        {
            xmlnode.setTag("start");
            connection.sendCommandAsync(xmlnode, toollistener);
        } else
        {
            xmlnode1 = connection.sendCommand(xmlnode, i, true);
        }
        assistant.log((new StringBuilder()).append("CommandSender.send: resultNode=").append(xmlnode1).toString(), 1);
        return xmlnode1;
    }

    /**
     * Puts the name first in the list and sends over the keep-alive socket with timeout 0.
     */
    public final XmlNode sendAndWait(String s, List list)
        throws CommandException2, IOException
    {
        if(list == null)
            list = new ArrayList();
        list.add(0, s);
        return connection.sendCommandKeepSocket(assistant.runCommandWithArgs(list), 0);
    }

    public final void sendAsync(XmlNode xmlnode, ToolListener toollistener)
    {
        connection.sendCommandAsync(xmlnode, toollistener);
    }

    private ToolAssistant assistant;
    private ProxyConnection connection;
    private int timeout;
}
