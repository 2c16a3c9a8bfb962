package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.Constants;
import com.sonyericsson.sdkme.common.XMLParser;
import com.sonyericsson.sdkme.common.XmlNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Properties;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Handles connections to the Connection Proxy. Opens sockets to the proxy
 * and sends commands over them.
 */
public final class ProxyConnection implements Serializable
{
    /**
     * Max number of retries when unable to connect to the proxy. When this is
     * exceeded no more tries are done.
     */
    private int maxStartTries = 3;

    /**
     * Returns the socket from the last openInputStream call, or null if that call could not open
     * one.
     */
    public final Socket getSocket()
    {
        return this.socket;
    }
    
    /**
     * Tracks how many connection retries have been done.
     */
	private int startAttempts = 0;

    /**
     * Input stream of the kept-alive socket to the proxy. Read by parseDeviceOutput.
     */
    private InputStream deviceInput = null;
    
    /**
     * Socket opened by openInputStream.
     */
    private Socket socket = null;
    
    /**
     * This socket is "kept alive" to the proxy until it is closed with closeKeepAliveSocket.
     */
    private Socket keepAliveSocket = null;
    
    /**
     * Holds configuration and access to logger.
     */
    ToolAssistant assistant = null;
    
	/**
	 * Used for closing the socket set to keepAliveSocket.
	 */
	public final void closeKeepAliveSocket() 
	{
        this.assistant.logger.log("Closing socket to Connection Proxy...", -1);
		
        // Close the keep alive socket.
		if (this.keepAliveSocket == null)
		{
            this.assistant.logger.log("Trying to close socket to Connection Proxy with null socket!", 2);
			return;			
		}
		
		// Dispose the socket.
		try
		{
			this.assistant.logger.log("Trying to close socket to Connection Proxy. Socket:" + this.keepAliveSocket, 1);
            // Both directions are shut down before close. If the socket is already closed, this
            // throws, the error is only logged and close is skipped.
            this.keepAliveSocket.shutdownInput();
            this.keepAliveSocket.shutdownOutput();
            this.keepAliveSocket.close();
            this.assistant.logger.log("Socket to Connection Proxy closed", 2);
		}
		catch (IOException except)
		{
            this.assistant.logger.log("Error closing socket to Connection Proxy", 3);
            this.assistant.logger.log(except.toString(), 3);
		}
	}

    /**
     * Closes the given socket.
     * 
     * @param socket Socket that was opened for communicating with the Connection Proxy.
     */
    public final void closeSocket(Socket socket) 
    {
        // Close the socket.
        if (socket == null)
        {
            this.assistant.logger.log("Closing socket to Connection Proxy with null socket!", 2);
            return;            
        }
        
        // Dispose the socket.
        try
        {
            this.assistant.logger.log("Trying to close socket to Connection Proxy. Socket:" + socket, 1);
            // As in closeKeepAliveSocket, a socket that is already closed makes shutdownInput
            // throw, and the failure is only logged.
            socket.shutdownInput();
            socket.shutdownOutput();
            socket.close();
            this.assistant.logger.log("Socket to Connection Proxy closed", 2);
        }
        catch (IOException except)
        {
            this.assistant.logger.log("Error while closing socket to Connection Proxy", 3);
            this.assistant.logger.log(except.toString(), 3);
        }
    }

	/**
     * Returns local port for connecting to proxy, read from the configuration.
     * Uses the command specific port if given, else the default port.
     *
     * @param commandName
     * 
     * @return integer
     */
    private int getProxyPort(String commandName)
    {
        int port = Constants.DEFAULT_TOOL_TCPIP_PORT;
        
        this.assistant.logger.log("Getting TCPIP port to connect to Connection Proxy for command name: " + commandName, 1);

        // The command specific key is built as "tool." + commandName + ".tcpip.port", so a command
        // "foo" reads "tool.foo.tcpip.port". If that key is absent, "tool.default.tcpip.port" is
        // used.
        final Properties properties = this.assistant.getConfiguration();
        
        // Default to default.
        String portString = properties.getProperty(ProxyConnection.PORT_KEY + commandName
                + ProxyConnection.PORT_KEY_SUFFIX);
        this.assistant.logger.log("Command/port specific parameters: " + ProxyConnection.PORT_KEY + commandName
		        + ProxyConnection.PORT_KEY_SUFFIX, 2);
        if (portString == null)
        {
            portString = properties.getProperty(ProxyConnection.DEFAULT_PORT_KEY + ProxyConnection.PORT_KEY_SUFFIX);            
        }
        
        this.assistant.logger.log("Acquired the following TCPIP port: '" + portString + "' to be used with command:"
                + commandName, 1);
        
        // If neither key is set, portString is null, parseInt throws NumberFormatException and the
        // port stays 6060. A non-numeric value behaves the same way.
        try
        {
            port = Integer.parseInt(portString);
        }
        catch (NumberFormatException except)
        {
            this.assistant.logger.log("Invalid port. Port=" + portString, 3);
            this.assistant.logger.log(except.toString(), 3);
            this.assistant.logger.log("Defaulting to port= " + port, 3);
        }

        this.assistant.logger.log("Returning tcp/ip port " + port + " for command '" + commandName
                + "' to be used for connecting to Connection Proxy.", 2);
        return port;
    }

	/**
	 * Starts a new proxyConnection.
	 * 
	 * @param tool Reference for tool assistant. 
	 */
	public ProxyConnection(ToolAssistant tool)
	{
	    // Every method logs through assistant, so it must not be null.
	    this.assistant = tool;
	}

    /**
     * Opens a socket to the proxy and returns an input stream for that socket.
     *
     * @param cmdName Name of the command that is using the stream.
     *
     * @return InpuStream that can be used for reading data from open socket.
     */
    public final InputStream openInputStream(String cmdName)
    {
        this.assistant.logger.log(" ", 2);
        this.assistant.logger.log("Starting to open a stream for a socket to the Connection Proxy for the command name = " 
                + cmdName, 2);

        InputStream in = null;

        // Opens a new socket to the proxy.
        final Socket newSocket = this.openSocket(cmdName);
        this.assistant.logger.log("Socket to be used for opening the stream = " + newSocket, 1);
        // The field is cleared first so that getSocket never exposes a socket from an earlier call
        // when this open fails.
        this.socket = null;
        
        // Open connection & input stream to proxy.
        if (newSocket != null)
        {
		    try 
		    {			
		        in = newSocket.getInputStream();
		    }
		    catch (Exception except)
		    {
		        this.assistant.logger.log("Couldn't read the stream from connection for the socket=" + newSocket, 3);
		        this.assistant.logger.log(except.toString(), 3);        	    
		    }
		    
		    // The socket is stored even when getInputStream failed, so the caller can still close
		    // it through getSocket and closeSocket.
		    this.socket = newSocket;
        }

        this.assistant.logger.log("Finnished opening a stream for a socket to the Connection Proxy for the command name = " 
                + cmdName + ".", 2);
        this.assistant.logger.log("", 2);
        // Null means no socket or no stream. The stream is raw bytes, and no charset decoding is
        // applied here.
        return in;
    }
    
    /**
     * Parses the output data from open device stream. This is used for 
     * example when device itsef is sending info (traces) directly.
     *
     * @return Corresponding XML for the output.
     *
     * @throws SAXException The raised SAXException.
     */
    public final XmlNode parseDeviceOutput() throws SAXException
    {
        XmlTreeHandler handler = null;
        
        try
        {
            final XMLReader reader = new XMLParser();
            handler = new XmlTreeHandler();
            reader.setContentHandler(handler);
            
            // Before sendCommandKeepSocket has run, deviceInput is null. The resulting exception
            // is caught by the generic handler below, and whatever root the handler holds is
            // returned.
            this.assistant.logger.log("Reading from device... parse the output. is=" + deviceInput + " bytes="
                    + deviceInput.available(), 0);            
            reader.parse(new InputSource(deviceInput));
            this.assistant.logger.log("Reading from device... finnished parsing", 0);            
        }
        catch (SAXException except)
        {
            this.assistant.logger.log("Failed reading from device. SAXException=" + except, 2);            
            throw except;
        }
        catch (Exception except)
        {
            // Exceptions other than SAXException are only logged, so the caller may get a partial
            // or null root instead of an error.
            this.assistant.logger.log("Failed reading from device. Exception=" + except, 2);            
        }
        
        this.assistant.logger.log("Reading from device... returning node=" + handler.root, 0);            
        
        return handler.root;
    }
    
    /**
     * Sends a command to device and returns the result nodes.
     *
     * @param in XML that contains one command.
     * @param cmdTimeout The timeout value.
     * @param closeSocket Not used; the socket is always closed after the command.
     * @return result XML
     */
    public final synchronized XmlNode sendCommand(XmlNode in, int cmdTimeout, boolean closeSocket)
	{
		XmlNode resultDocument = null;

        // Open connection.
        Socket sendSocket = null;
        
        // The finally block closes sendSocket on every path, including the early status returns
        // inside this try, so callers never own the socket.
        try
        {
            
	        this.assistant.logger.log("Opening socket to the Connection Proxy to send a command=" + in.getTag(), 2);
	        sendSocket = this.openSocket(in.getTag());
	        
	        if (sendSocket == null)
	        {
	            this.assistant.logger.log("Opening socket to the Connection Proxy failed for command=" + in.getTag(), 3);
	            final XmlNode status = new XmlNode("status");
				// Code 7 means no socket could be opened. Codes 60 mark stream, write, timeout and
				// read failures, and 61 marks an unparsable response.
				status.setAttribute("code", "7");
				return status;
	        }
	
	        // Send the XML String to ser port.
	        OutputStream out = null;
	
			try 
			{			
			    out = sendSocket.getOutputStream();
			}
			catch (Throwable except)
			{
                this.assistant.logger.log("Failed to send command=" + in.getTag() + " to the proxy.", 3);            
				this.assistant.logger.log("Throwable: Couldn't open an output stream to connection socket:" + except.toString(), 3);            
				final XmlNode status = new XmlNode("status");
				status.setAttribute("code", "60");
				return status;
			}
	        
			try
			{
		        this.assistant.logger.log("Sending command: " + in.getTag(), 2);
		        this.assistant.logger.log("Sending command: " + in, 1);
	            out.write(in.serialize(false));
	            out.flush();   
			}
			catch (Exception except)
			{
                this.assistant.logger.log("Failed to send command=" + in.getTag() + " to the proxy.", 3);            
				this.assistant.logger.log("Couldn't write to connection socket:" + except.toString(), 3);
                this.assistant.logger.log(except.toString(), 3);        	    
		    	closeSocket(sendSocket);
				final XmlNode status = new XmlNode("status");
				status.setAttribute("code", "60");
				return status;
			}
	        
	      	this.assistant.logger.log("Sending command: Collecting response from device...", 1);
			
          	try
          	{
				// The timeout is in milliseconds. A value of 0 disables it, and a read can then
				// block until the proxy closes or answers.
				sendSocket.setSoTimeout(cmdTimeout);
          	}
			catch(SocketException except)
			{
				this.assistant.logger.log("Couldn't set socket timout while trying to send command=" + in.getTag(), 3);
                this.assistant.logger.log(except.toString(), 3);        	    
                final XmlNode status = new XmlNode("status");
				status.setAttribute("code", "60");
				return status;
			}
        
          	try
          	{	            
				final XMLReader reader = new XMLParser();
				final XmlTreeHandler handler = new XmlTreeHandler();
				reader.setContentHandler(handler);
	            
	            // Collect all the data and parse the resulting XMLfrom device.
				final InputStream responseInput = sendSocket.getInputStream();
				
				this.assistant.logger.log("SendCommand: Response collected. Parsing response", 1);            
				
		    	// newDecoder reports malformed input instead of replacing it, so invalid UTF-8
		    	// from the proxy surfaces as an IOException and yields code 60 rather than 61.
		    	final Charset charset = Charset.forName("UTF-8");
				final InputSource inputSource = new InputSource(new InputStreamReader(responseInput, charset.newDecoder()));
				reader.parse(inputSource);
				resultDocument = handler.root;
	
				this.assistant.logger.log("SendCommand: Response from device was: " + resultDocument.toString(), 1);            
	        }
          	catch (SAXException except)
          	{
				this.assistant.logger.log("SendCommand: couldn't parse response from device", 3);            
				this.assistant.logger.log(except.toString(), 3);        	    
				resultDocument = new XmlNode("status");
				resultDocument.setAttribute("code", "61");
            }
          	catch(SocketTimeoutException except)
	        {
                this.assistant.logger.log("SendCommand: read timout from proxy socket", 3);            
                this.assistant.logger.log(except.toString(), 3);        	    
				resultDocument = new XmlNode("status");
				resultDocument.setAttribute("code", "60");
	        }
          	catch (IOException except)
          	{
				this.assistant.logger.log("SendCommand: couldn't read from proxy socket", 3);            
				this.assistant.logger.log(except.toString(), 3);        	    
				resultDocument = new XmlNode("status");
				resultDocument.setAttribute("code", "60");
			}
        }
        catch(Throwable except)
        {
            this.assistant.logger.log("SendCommand: Throwable while trying to send command(" + in.getTag() + ").", -1);            
            this.assistant.logger.log("SendCommand: Throwable while trying to send command: Throwable=" + except.toString(), -1);            
            except.printStackTrace();
        }
        finally
        {
            if(sendSocket != null)
            {
                this.assistant.logger.log("SendCommand: Closing socket(" + sendSocket + ") to proxy after sending command(" + in.getTag() + ").", -1);            
                this.closeSocket(sendSocket);
            }
        }
        this.assistant.logger.log("SendCommand: Returning node(" + resultDocument + ") after sending command=" + in.getTag(), -1);
		
		return resultDocument;
	}

    /**
     * Opens a socket to the proxy and keeps it open after sending the command,
     * so that the device output can be read from it later.
     *
     * @param in XML that contains one command.
     * @param cmdTimeout Not used; the kept socket has no read timeout.
     * @return result XML
     * @throws IOException The raised IOException.
     *
     * @see ProxyConnection#openSocket(java.lang.String)
     * @see ProxyConnection#parseDeviceOutput()
     */
    public final XmlNode sendCommandKeepSocket(XmlNode in, int cmdTimeout) throws IOException
    {
		// This method is not synchronized and overwrites keepAliveSocket and deviceInput, so only
		// one kept socket is tracked per instance at a time.
		XmlNode resultDocument = null;

        // Open connection.
		this.assistant.logger.log("Start opening socket (to keep) to proxy to send command=" + in, 2);            
        // If openSocket returns null, the getOutputStream call below throws and the catch turns
        // that into status code 60.
        if (keepAliveSocket != null)
        {
            this.closeKeepAliveSocket();
        }
        keepAliveSocket = this.openSocket(in.getTag());

        // Send the XML String to ser port.
        OutputStream out = null;

		try 
		{			
		    out = keepAliveSocket.getOutputStream();
		}
		catch (Exception except)
		{
			this.assistant.logger.log("Couldn't write to connection socket", 3);
			this.assistant.logger.log(except.toString(), 3);
		    
			final XmlNode status = new XmlNode("status");
			status.setAttribute("code", "60");
			return status;
		}
        
        try
        {
	        this.assistant.logger.log("Sending command: " + in.getTag(), 2);
	        this.assistant.logger.log("Sending command: " + in, 1);
            out.write(in.serialize(false));
            out.flush();
        }
        catch (Exception except)
		{
        	this.assistant.logger.log("Couldn't write to connection socket", 3);
			this.assistant.logger.log(except.toString(), 3);
			
			final XmlNode status = new XmlNode("status");
			status.setAttribute("code", "60");
			return status;
		}
        
		this.assistant.logger.log("Sending command keep socket:Collecting response from device...", 1);
		
      	try
      	{
      	    // The timeout is set to 0 so that reads on the kept socket never time out.
			keepAliveSocket.setSoTimeout(0);
      	}
		catch(SocketException except)
		{
            this.assistant.logger.log("Couldn't set socket timout", 3);
            this.assistant.logger.log(except.toString(), 3);
			final XmlNode status = new XmlNode("status");
			status.setAttribute("code", "60");
			return status;
		}
      	
      	try
      	{	            
			final XMLReader reader = new XMLParser();
			final XmlTreeHandler handler = new XmlTreeHandler();
			reader.setContentHandler(handler);

            // Collect all the data and parse the resulting XMLfrom device.
            deviceInput = keepAliveSocket.getInputStream();
			
			this.assistant.logger.log("SendCommandKeepSocket: Response collected. Parsing response", 1);                        

			reader.parse(new InputSource(deviceInput));
			resultDocument = handler.root;

			this.assistant.logger.log("SendCommandKeepSocket: Response from device was: " + resultDocument.toString(), 1);                        
        }
      	catch (SAXException except)
      	{
            this.assistant.logger.log("SendCommandKeepSocket: Couldn't parse response from device", 3);
            this.assistant.logger.log(except.toString(), 3);
		    
			resultDocument = new XmlNode("status");
			resultDocument.setAttribute("code", "61");
        }
      	catch(SocketTimeoutException except)
        {
      	    this.assistant.logger.log("SendCommandKeepSocket: Read timout from proxy socket", 3);
      	    this.assistant.logger.log(except.toString(), 3);
      	    // Read failures are thrown to the caller as IOException, while a parse failure still
      	    // returns a status node with code 61.
      	    throw new IOException("SendCommandKeepSocket: Read timout from proxy socket");
        }
      	catch (IOException except)
      	{
			this.assistant.logger.log("SendCommandKeepSocket: couldn't read from proxy socket", 3);
			this.assistant.logger.log(except.toString(), 3);
			
			throw new IOException("SendCommandKeepSocket: Couldn't read from proxy socket");
		}
		
		this.assistant.logger.log("Finnished opening socket (too keep) to proxy to send a command.", 2);            
		return resultDocument;
    }
    
    /**
     * Sends a command to device asynchronously. Opens a socket to the proxy and
     * hands writing the command and reading the response over to an
     * AsyncCommandWriter thread. If no socket can be opened the listener gets
     * progress -1.
     *
     * @param in XML that contains one command.
     * @param listener the ToolListener that is listening the command successfully executed event or any other event that may occur during the execution.
     */
    public final void sendCommandAsync(XmlNode in, ToolListener listener)
	{
        this.assistant.logger.log("Opening socket to Connection Proxy to send command async.", 2);        
        // Open connection.
        final Socket sendSocket = this.openSocket(in.getTag());
        
        if (sendSocket == null)
        {
            this.assistant.logger.log("Unable to open socket to Connection Proxy to send command async", 3);
            // Progress -1 is the only failure signal the listener gets when no socket could be
            // opened.
            listener.setProgress(-1);
            return;
        }
        this.assistant.logger.log("Sending command: " + in.getTag(), 2);
		this.assistant.logger.log("Sending command: " + in + ". Handling over response to AsyncCommandWriter. ", 1);            
		// The open socket is handed to the writer thread, and this method does not close it.
		final Runnable writer =  new AsyncCommandWriter(this, in, 30, 256, listener, sendSocket, this.assistant.logger);
		final Thread t = new Thread(writer, "AsyncCommandWriter");
		t.start();
		this.assistant.logger.log("Sent command'" + in.getTag() + "' async to Connection Proxy..", -1);        
	}
    
    /**
     * Opens a new socket to the proxy on the local host. If unable to connect,
     * waits a second and retries until the configured number of tries is
     * exceeded.
     * 
     * @param cmdName Name of the requested command.
     * 
     * @return The open socket to proxy. Or a null if unable to open one.
     */
    private Socket openSocket(String cmdName)
	{
        this.assistant.logger.log("Starting to open a socket to Connection Proxy with command name= " + cmdName 
                + ". If proxy isn't running it tries to start it.", 2);        

	    // Try to get the maxstarttries number. If invalid puts 3.
		try
        {
            // A missing property makes parseInt receive null, which also throws
            // NumberFormatException, so an unset value falls back to 3 just as a malformed one
            // does.
            this.maxStartTries = Integer.parseInt(this.assistant.getConfiguration().getProperty(ProxyConnection.MAX_PROXY_START_TRIES));
            this.assistant.logger.log("Max proxy start tries: " + this.maxStartTries, 2);            
        }
        catch (NumberFormatException except)
        {
            this.assistant.logger.log("Invalid specified Connection Proxy start tries: " + this.assistant.getConfiguration().getProperty(ProxyConnection.MAX_PROXY_START_TRIES), 2);            		    
            // Set value to 3.
            this.maxStartTries = 3;
        }
	    
	    // Get connection port for the command.
		final int port = this.getProxyPort(cmdName);
        
        Socket reportSocket = null;

        // Open connection.
        try
        {
            this.assistant.logger.log("Opening socket to Connection Proxy on port " + port, 2);
			// The connection goes to the address the local host name resolves to, so the proxy
			// must accept connections on that address and not only on loopback.
			final InetAddress localhost = InetAddress.getLocalHost();
            this.assistant.logger.log("Opening socket to Connection Proxy on port " + port + " and localhost="
                    + localhost.toString(), 2);            
			
            reportSocket = new Socket(localhost, port);
        }
        catch (ConnectException except)
        {
            this.assistant.logger.log("Couldn't connect to Connection Proxy on port " + port, 3);
            this.assistant.logger.log("ConnectException: " + except.getLocalizedMessage(), 2);
            this.assistant.logger.log(except.toString(), 1);    	    
            
            // A refused connection is retried only while startAttempts is below maxStartTries, so
            // the first try plus up to maxStartTries retries are made. With the default of 3 that
            // is four connects and about three seconds of sleeping before null is returned.
            if (this.startAttempts < this.maxStartTries)
            {
            	this.startAttempts++;
                this.assistant.logger.log("Tried to start Connection Proxy " + this.startAttempts + " times.", 3);            
                try
                {
	                // The one second pause gives a proxy that is still starting time to accept
	                // connections before the next try.
	                Thread.sleep(1000);
                }
                catch (InterruptedException e) 
                {
                    this.assistant.logger.log("interrupted trying to start Connection Proxy", 3);
                    this.assistant.logger.log(e.getMessage(), 3);
                    Thread.currentThread().interrupt();
                    this.startAttempts = 0;
                    return null;
                }
                
                // Each retry re-enters openSocket, so the tries setting and the port are read
                // again on every attempt. The recursion depth is bounded by maxStartTries, and
                // startAttempts is a field, so the count is shared by every caller of this
                // instance.
                return this.openSocket(cmdName);                
            }

            this.assistant.logger.log("Unable to open connection (exceeded max number of tries)", 3);            
            
            // Reset the start attempts so we can try again later if needed.
            this.startAttempts = 0;
            
            return null;
        }
		catch (IOException except)
		{
            // Any other IOException is not retried. reportSocket stays null, and the code below
            // returns null after resetting the counter.
            this.assistant.logger.log("couldn't connect to Connection Proxy", 3);
            this.assistant.logger.log(except.getMessage(), 3);
		}

        // Reset the start attempts so we can try again later if needed.
        this.startAttempts = 0;
        this.assistant.logger.log("Finnished opening a socket to Connection Proxy with command name= " + cmdName
                + ". Returning socket=" + reportSocket, 2);        
        return reportSocket;
    }

    /**
     * Constant holding the max number of tries to connect to the Connection Proxy.
     */
    private static final String MAX_PROXY_START_TRIES = "proxy.tries";

    /**
     * Port key prefix for command specific port-configuration parameters.
     */
    private static final String PORT_KEY = "tool.";

    /**
     * Port key suffix for command specific port-configuration parameters.
     */
    private static final String PORT_KEY_SUFFIX = ".tcpip.port";
    
    /**
     * Port key prefix for default port-configuration parameter.
     */
    private static final String DEFAULT_PORT_KEY = "tool.default";
}
