/*
 * Exchanges XML commands with a Connection Proxy on the local host over TCP: a SimpleNode command
 * is written as XML bytes, and the XML reply is parsed back into a SimpleNode tree by
 * SimpleNodeHandler. Every send path first calls openProxy, which picks a port from the
 * configuration by command name and retries refused connections with a one-second pause.
 * sendCommand opens and closes a socket on each call and turns failures into "status" nodes with a
 * numeric code attribute. sendCommandKeepSocket keeps its socket and input stream in fields for
 * later receive and closeSocketToProxy calls, and sendCommandAndReturnSocket hands the socket to
 * the caller. sendCommandAsync writes in chunks on a new thread and reports progress and the
 * result through a CommandListener; the retry counter and kept socket are instance state, and only
 * the three-argument sendCommand is synchronized.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.Constants;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.common.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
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

public class ProxyLauncher implements Serializable
{
    private static final long serialVersionUID = 4996021609769423326L;

    /**
     * Passed to setSoTimeout, where zero means a read blocks with no time limit.
     */
    private static final int INFINITE_TIMEOUT = 0;

    /**
     * Read only by the static log helper, which fills it lazily from Logger.getLogger(); instance
     * methods log through the assistant instead.
     */
    private static Logger   logger = null;

    /**
     * Overwritten from the "proxy.tries" property on every openProxy call, falling back to 3 when
     * that property is missing or not numeric.
     */
    private int             maxProxyStartTries = 3;

    /**
     * Counts consecutive refused connections across openProxy's recursive retries; it is reset to
     * 0 when openProxy succeeds, gives up, is interrupted or hits another IOException.
     */
    private int             proxyStartTries = 0;

    /**
     * Pause in milliseconds between two connection attempts in openProxy.
     */
    private static final int STARTING_CONN_PROXY_RETRY_TIMEOUT = 1000;

    private String          sdkHome;

    /**
     * Stream of the socket opened by the last openStream call, or null if that call found no
     * socket or could not get its input stream.
     */
    private InputStream     handsetOut = null;

    /**
     * Assigned only by sendCommandKeepSocket and read by receive, so receive parses the reply on
     * the socket kept by the last sendCommandKeepSocket call.
     */
    private InputStream     is = null;

    private Socket          handsetOutSocket = null;

    /**
     * The socket kept open by sendCommandKeepSocket; closeSocketToProxy() closes it, and the next
     * sendCommandKeepSocket closes it before replacing it.
     */
    private Socket          socketToProxy = null;

    private ToolAssistant   assistant = null;

    /**
     * Set by each AsyncCommandWriter constructor and by setListener, so getListener returns
     * whichever was set last.
     */
    private CommandListener cListener = null;

    /**
     * Builds its own ToolAssistant, whereas the other constructor shares the assistant passed in.
     */
    public ProxyLauncher(PrintStream out)
    {
        sdkHome = Util.getSdkHome();
        assistant = new ToolAssistant();
    }

    public InputStream getHandsetOut()
    {
        return handsetOut;
    }

    public Socket getHandsetOutSocket()
    {
        return handsetOutSocket;
    }

    /**
     * Uses the node's name as the command name for the per-command port lookup.
     */
    public int getProxyPort(SimpleNode commandNode)
    {
        return getProxyPort(commandNode.getName());
    }

    /**
     * This closes the socket to the Connection Proxy. It's the calling class's
     * responsability to close the socket. This creates a dependancy with the
     * calling class because it needs to know which socket is to close.
     */
    public void closeSocketToProxy()
    {
        assistant.getLogger().log("Closing socket to Connection Proxy...", -1);
        if(null == socketToProxy)
        {
            assistant.getLogger().log("Trying to close socket to Connection Proxy with null socket!", 2);
            return;
        }
        try
        {
            assistant.getLogger().log("Trying to close socket to Connection Proxy. Socket:"+socketToProxy, 1);
            // Both directions are shut down before close; close sits in finally so the socket is
            // still closed when shutdown throws, for example on a socket that is already closed.
            socketToProxy.shutdownInput();
            socketToProxy.shutdownOutput();
        }
        catch(IOException e)
        {
            assistant.getLogger().log("Error closing socket to Connection Proxy", 3);
            assistant.getLogger().log(e.toString(), 3);
        }
        finally
        {
            try
            {
                socketToProxy.close();
                assistant.getLogger().log("Socket to Connection Proxy closed", 2);
            }
            catch(IOException e)
            {
                assistant.getLogger().log(e.toString(), 3);
            }
        }
    }

    /**
     * This closes the socket to the Connection Proxy. It's the calling class's
     * responsability to close the socket. This creates a dependancy with the
     * calling class because it needs to know which socket is to close.
     *
     * @param s
     */
    public void closeSocketToProxy(Socket s)
    {
        if(null == s)
        {
            assistant.getLogger().log("Closing socket to Connection Proxy with null socket!", 2);
            return;
        }
        try
        {
            assistant.getLogger().log("Trying to close socket to Connection Proxy. Socket:"+s, 1);
            // Same sequence as closeSocketToProxy(), but for a socket the caller holds, such as
            // one returned by sendCommandAndReturnSocket or opened inside sendCommand.
            s.shutdownInput();
            s.shutdownOutput();
        }
        catch(IOException e)
        {
            assistant.getLogger().log("Error while closing socket to Connection Proxy", 3);
            assistant.getLogger().log(e.toString(), 3);
        }
        finally
        {
            try
            {
                s.close();
                assistant.getLogger().log("Socket to Connection Proxy closed", 2);
            }
            catch(IOException e)
            {
                assistant.getLogger().log(e.toString(), 3);
            }
        }
    }

    /**
     * Looks up "tool.<commandName>.tcpip.port" and then "tool.default.tcpip.port". For a command
     * named "x" with only the default key set to "7000", the result is 7000. If both keys are
     * missing, parseInt receives null, throws NumberFormatException, and the result is
     * Constants.DEFAULT_TOOL_TCPIP_PORT.
     */
    public int getProxyPort(String commandName)
    {
        assistant.getLogger().log("Getting TCPIP port to connect to Connection Proxy for command name: "+commandName, 1);
        Properties config = assistant.getConfiguration();

        String portProp = "tool."+commandName+".tcpip.port";
        assistant.getLogger().log("Command/port specific parameters: "+portProp, 2);
        String portS = config.getProperty(portProp);
        if (portS == null)
        {
            portS = config.getProperty("tool.default.tcpip.port");
        }
        assistant.getLogger().log("Acquired the following TCPIP port: '"+portS+"' to be used with command:"+commandName, 1);

        int proxyPort = 0;
        try
        {
            proxyPort = Integer.parseInt(portS);
        }
        catch(NumberFormatException e)
        {
            assistant.getLogger().log("Invalid port. Port="+portS, 3);
            assistant.getLogger().log(e.toString(), 3);
            assistant.getLogger().log("Defaulting to port= 6060", 3);
            proxyPort = Constants.DEFAULT_TOOL_TCPIP_PORT;
        }
        assistant.getLogger().log("Returning tcp/ip port "+proxyPort
                +" for command '"+commandName+"' to be used for connecting to Connection Proxy.", 2);
        return proxyPort;
    }

    /**
     * Shares the given assistant, so configuration and logging come from the caller's
     * ToolAssistant.
     */
    public ProxyLauncher(ToolAssistant useThisAssistant)
    {
        assistant = useThisAssistant;
        sdkHome = Util.getSdkHome();
    }

    /**
     * Opens a fresh proxy connection for the named command and publishes its stream and socket
     * through getHandsetOut and getHandsetOutSocket. Both fields are cleared first, so they are
     * null when the connection fails.
     */
    public InputStream openStream(String name)
    {
        assistant.getLogger().log(" ", 2);
        assistant.getLogger().log("Starting to open a stream for a socket to the Connection Proxy for the command name = "+name, 2);
        // This local variable shadows the field of the same name, so closeSocketToProxy() does not
        // close this socket; a caller closes it through getHandsetOutSocket and
        // closeSocketToProxy(Socket).
        Socket socketToProxy = openProxy(name);
        assistant.getLogger().log("Socket to be used for opening the stream = "+socketToProxy, 1);
        InputStream is = null;
        handsetOut = null;
        handsetOutSocket = null;
        if(null!= socketToProxy)
        {
            try
            {
                is = socketToProxy.getInputStream();
                handsetOut = is;
            }
            catch (Exception e)
            {
                assistant.getLogger().log("Couldn't read the stream from connection for the socket="+socketToProxy, 3);
                assistant.getLogger().log(e.toString(), 3);
            }
            // The socket is published even when getInputStream failed, so getHandsetOutSocket can
            // be non-null while the returned stream is null.
            handsetOutSocket = socketToProxy;
        }
        assistant.getLogger().log("Finnished opening a stream for a socket to the Connection Proxy for the command name = "+name+".", 2);
        assistant.getLogger().log("", 2);
        return is;
    }

    /**
     * Parses one XML document from the stream kept by sendCommandKeepSocket and returns its root
     * node. SAX errors are rethrown. Other errors, including a null stream failing at available(),
     * are only logged, and the method then returns whatever root the handler built, which is null
     * unless a root element was fully closed.
     */
    public SimpleNode receive() throws IOException, SAXException
    {
        SimpleNodeHandler ch = null;
        try
        {
            XMLReader xr = new XMLParser();
            ch = new SimpleNodeHandler();
            xr.setContentHandler(ch);

            assistant.getLogger().log("Reading from device... parse the output. is="+is+" bytes="+is.available(), 0);
            xr.parse(new InputSource(is));
            assistant.getLogger().log("Reading from device... finnished parsing", 0);
        }
        catch(SAXException e)
        {
            assistant.getLogger().log("Failed reading from device. SAXException="+e, 2);
            throw e;
        }
        catch(Exception e)
        {
            assistant.getLogger().log("Failed reading from device. Exception="+e, 2);
        }
        assistant.getLogger().log("Reading from device... returning node="+ch.getNode(), 0);
        return ch.getNode();
    }


    /**
     * Reads "port.instancecontrol", defaulting to "6079" when the property is absent; a
     * non-numeric value is logged and the method returns 0.
     */
    private static int getControlPort()
    {
        int controlPort = 0;
        String portName =
                Util.getConfiguration().getProperty("port.instancecontrol", "6079");
        try
        {
            controlPort = Integer.parseInt(portName);
        }
        catch(NumberFormatException e)
        {
            String message = "Configuration error: Property port.instancecontrol not "+
                    "set or not numeric.\n (See file "+Util.getConfigLocation()+
                    ", a typical value could be 6079.";
            Logger.getLogger().log(message, 3);
        }
        return controlPort;
    }

    /**
     * Sends a command to the Connection Proxy and waits for the response.
     * @param commandNode
     * @param awaitConnected not used
     * @return SimpleNode response
     */
    public SimpleNode sendCommand(SimpleNode commandNode, boolean awaitConnected)
    {
        // Delegates with a timeout of zero, so it waits for the reply with no limit.
        return sendCommand(commandNode,INFINITE_TIMEOUT, awaitConnected);
    }

    /**
     * Sends a command to the Connection Proxy and waits for the response. The socket
     * is not closed - it's the calling class's responsability to close the socket, when the socket isn't used anymore.
     * @param commandNode
     * @return SimpleNode response
     * @throws IOException
     */
    public SimpleNode sendCommandKeepSocket(SimpleNode commandNode)
        throws IOException
    {
        // Delegates with a timeout of zero, so the read on the kept socket blocks until the proxy
        // replies or closes.
        return sendCommandKeepSocket(commandNode,INFINITE_TIMEOUT);
    }


    /**
     * Sends a command to the Connection Proxy and waits for timout
     * milliseconds for the response to arrive.
     * @param commandNode
     * @param timeout
     * @param awaitConnected not used
     * @return SimpleNode response
     */
    public synchronized SimpleNode sendCommand(SimpleNode commandNode, int timeout, boolean awaitConnected)
    {
        OutputStream os;
        InputStream is;
        SimpleNode node = null;
        Socket proxySocket = null;
        try
        {
            assistant.getLogger().log("Opening socket to the Connection Proxy to send a command="+commandNode.getName(), 2);
            // A new socket is opened on each call. Every later return, including the early ones
            // inside this try, still runs the finally block, which closes the socket.
            proxySocket = openProxy(commandNode.getName());
            if(null==proxySocket)
            {
                assistant.getLogger().log("Opening socket to the Connection Proxy failed for command="+commandNode.getName(), 3);
                // A null socket means openProxy ran out of retries or failed; the caller receives
                // status code 7 instead of a reply.
                SimpleNode n=new SimpleNode("status");
                n.addAttribute("code", "7");
                return n;
            }

            os=null;
            try
            {
                os = proxySocket.getOutputStream();
            }
            catch(Throwable t)
            {
                assistant.getLogger().log("Failed to send command="+commandNode.getName()+" to the proxy.", 3);
                if (null!=t)
                {
                    assistant.getLogger().log("Throwable: Couldn't open an output stream to connection socket:"+t.toString(), 3);
                }
                else
                {
                    assistant.getLogger().log("Throwable: Couldn't open an output stream to connection socket.", 3);
                }
                SimpleNode n=new SimpleNode("status");
                n.addAttribute("code", "60");
                return n;
            }
            try
            {
                assistant.getLogger().log("Sending command: " + commandNode.getName(),
                        2);
                assistant.getLogger().log("Sending command: " + commandNode,
                        1);
                os.write(commandNode.toXML());
                os.flush();
            }
            catch(Exception e)
            {
                assistant.getLogger().log("Failed to send command="+commandNode.getName()+" to the proxy.", 3);
                assistant.getLogger().log("Couldn't write to connection socket:"+e.toString(), 3);
                assistant.getLogger().log(e.toString(), 3);
                // Closed here and again by the finally block; the second close only logs the
                // exception that shutdown on a closed socket raises.
                closeSocketToProxy(proxySocket);
                SimpleNode n=new SimpleNode("status");
                n.addAttribute("code", "60");
                return n;
            }
            assistant.getLogger().log("Sending command: Collecting response from device...",
                    1);
            is=null;
            try
            {
                // A zero timeout blocks the read indefinitely; a positive one makes a stalled read
                // end in SocketTimeoutException, which becomes status code 60.
                proxySocket.setSoTimeout(timeout);
            }
            catch(SocketException e)
            {
                assistant.getLogger().log("Couldn't set socket timout while trying to send command="+commandNode.getName(), 3);
                assistant.getLogger().log(e.toString(), 3);
                SimpleNode n=new SimpleNode("status");
                n.addAttribute("code", "60");
                return n;
            }

            try
            {
                XMLReader xr = new XMLParser();
                // Create a new SimpleNodeHandler and apply it to the XML-Reader
                SimpleNodeHandler ch = new SimpleNodeHandler();
                xr.setContentHandler(ch);

                is=proxySocket.getInputStream();
                assistant.getLogger().log("SendCommand: Response collected. Parsing response",
                        1);
                // The reply is decoded as UTF-8 through a CharsetDecoder, which by default reports
                // malformed input as an exception rather than replacing it.
                Charset charset=Charset.forName("UTF-8");
                InputSource inputSource = new InputSource(new InputStreamReader(is, charset.newDecoder()));
                if (null != inputSource)
                {
                    xr.parse(inputSource);
                }
                else
                {
                    xr.parse(new InputSource(is));

                }
                // The parse only returns once the proxy ends the document or closes the stream,
                // and the handler yields the outermost element of the reply.
                node = ch.getNode();
                assistant.getLogger().log("SendCommand: Response from device was: " + node.toString(),
                        1);

            }
            catch(SAXException e)
            {
                assistant.getLogger().log("SendCommand: couldn't parse response from device",
                        3);
                assistant.getLogger().log(e.toString(), 3);
                node = new SimpleNode("status");
                // Parse failures give code 61, while read failures and timeouts give code 60, so
                // callers can tell a bad reply from a lost connection.
                node.addAttribute("code", "61");
            }
            catch(SocketTimeoutException e)
            {
                assistant.getLogger().log("SendCommand: read timout from proxy socket",
                        3);
                assistant.getLogger().log(e.toString(), 3);
                node = new SimpleNode("status");
                node.addAttribute("code", "60");
            }
            catch(IOException e)
            {
                assistant.getLogger().log("SendCommand: couldn't read from proxy socket",
                        3);
                assistant.getLogger().log(e.toString(), 3);
                node = new SimpleNode("status");
                node.addAttribute("code", "60");
            }
        }
        catch (Throwable t)
        {
            // Any other Throwable is logged and swallowed, leaving node null, so this method can
            // return null.
            assistant.getLogger().log("SendCommand: Throwable while trying to send command("+commandNode.getName()+").",-1);
            assistant.getLogger().log("SendCommand: Throwable while trying to send command: Throwable="+t.toString(),-1);
            t.printStackTrace();
        }
        finally
        {
            if(null!=proxySocket)
            {
                assistant.getLogger().log("SendCommand: Closing socket("+proxySocket+") to proxy after sending command("+commandNode.getName()+").",-1);
                closeSocketToProxy(proxySocket);
            }
        }
        assistant.getLogger().log("SendCommand: Returning node("+node+") after sending command="+commandNode.getName(),-1);
        return node;
    }

    /**
     * Sends a command to the Connection Proxy and waits for timout
     * milliseconds for the response to arrive. The socket is not closed - it's the
     * calling class's responsability to close the socket, when the socket isn't used anymore.
     * @param commandNode
     * @param timeout
     * @return SimpleNode response
     * @throws IOException
     */
    public SimpleNode sendCommandKeepSocket(SimpleNode commandNode, int timeout)
            throws IOException
    {
        OutputStream os;
        SimpleNode node;

        assistant.getLogger().log("Start opening socket (to keep) to proxy to send command="+commandNode, 2);
        // Any socket kept by an earlier call is closed first, so at most one kept socket is held
        // in the field at a time.
        if(null != socketToProxy)
        {
            closeSocketToProxy();
        }
        socketToProxy = openProxy(commandNode.getName());

            try
            {
                // If openProxy returned null, the call on the null socket throws inside this try,
                // and the caller receives status code 60.
                os = socketToProxy.getOutputStream();
                assistant.getLogger().log("Sending command: " + commandNode.getName(),
                        2);
                assistant.getLogger().log("Sending command: " + commandNode,
                        1);
                os.write(commandNode.toXML());
                os.flush();
            }
            catch(Exception e)
            {
                assistant.getLogger().log("Couldn't write to connection socket",
                        3);
                assistant.getLogger().log(e.toString(), 3);
                SimpleNode n=new SimpleNode("status");
                n.addAttribute("code", "60");
                return n;
            }
        assistant.getLogger().log("Sending command keep socket:Collecting response from device...", 1);

        node = null;
        try
        {
            // The kept socket keeps this timeout for later reads through receive as well.
            socketToProxy.setSoTimeout(timeout);
        }
        catch(SocketException e)
        {
            assistant.getLogger().log("Couldn't set socket timout",
                    3);
            assistant.getLogger().log(e.toString(), 3);
            SimpleNode n=new SimpleNode("status");
            n.addAttribute("code", "60");
            return n;
        }
        try
        {
            XMLReader xr = new XMLParser();
            // Create a new SimpleNodeHandler and apply it to the XML-Reader
            SimpleNodeHandler ch = new SimpleNodeHandler();
            xr.setContentHandler(ch);

            is = socketToProxy.getInputStream();

            assistant.getLogger().log("SendCommandKeepSocket: Response collected. Parsing response",
                    1);

            xr.parse(new InputSource(is));

            node = ch.getNode();
            assistant.getLogger().log("SendCommandKeepSocket: Response from device was: "
                    + node.toString(), 1);
        }
        catch(SAXException e)
        {
            assistant.getLogger().log("SendCommandKeepSocket: Couldn't parse response from device",
                    3);
            assistant.getLogger().log(e.toString(), 3);
            // A parse failure still returns a status node with code 61, while read problems are
            // thrown to the caller as IOException.
            node = new SimpleNode("status");
            node.addAttribute("code", "61");
        }
        catch(SocketTimeoutException e)
        {
            assistant.getLogger().log("SendCommandKeepSocket: Read timout from proxy socket",
                    3);
            assistant.getLogger().log(e.toString(), 3);
            // A timeout is rethrown as a plain IOException, so callers cannot tell it apart from
            // other read failures by type.
            throw(new IOException("SendCommandKeepSocket: Read timout from proxy socket"));
        }
        catch(IOException e)
        {
            assistant.getLogger().log("SendCommandKeepSocket: couldn't read from proxy socket",
                    3);
            assistant.getLogger().log(e.toString(), 3);
            throw(new IOException("SendCommandKeepSocket: Couldn't read from proxy socket"));
        }
        assistant.getLogger().log("Finnished opening socket (too keep) to proxy to send a command.", 2);
        // The socket stays open on every path; the caller must end with closeSocketToProxy().
        return node;
    }

    /**
     * Sends a command to the Connection Proxy and returns the socket.
     * @param commandNode
     * @return Socket - a socket to the Connection Proxy
     */
    public Socket sendCommandAndReturnSocket(SimpleNode commandNode)
    {
        OutputStream os;

        assistant.getLogger().log("Opening socket to proxy to send a command.", 2);
        // The socket is only written to here; the caller owns it, reads the reply and closes it
        // with closeSocketToProxy(Socket).
        Socket socketToProxy = openProxy(commandNode.getName());
        assistant.getLogger().log("Sending command: " + commandNode.getName(), 2);
        assistant.getLogger().log("Sending command: " + commandNode, 1);
        try
        {
            os = socketToProxy.getOutputStream();
            os.write(commandNode.toXML());
            os.flush();
        }
        catch(Exception e)
        {
            assistant.getLogger().log("couldn't write to proxy socket",3);
            assistant.getLogger().log(e.toString(),3);
            // When openProxy returned null, the failure surfaces here, the close call only logs
            // the null socket, and null is returned.
            closeSocketToProxy(socketToProxy);
            return null;
        }
        assistant.getLogger().log("returning socket", 2);
        return socketToProxy;
    }

    /**
     * Sends a command to the Connection Proxy and returns immediately. The
     * listener is later notified of the progress and the result by calling
     * percentDone(int) and setResultNode(SimpleNode) methods.
     * @param commandNode
     * @param listener
     */
    public void sendCommandAsync(SimpleNode commandNode,
            CommandListener listener)
    {
        Socket socketToProxy;

        assistant.getLogger().log("Opening socket to Connection Proxy to send command async.",
                2);
        // Opened on the calling thread so that a connection failure can be reported at once by
        // percentDone(-1), before any thread is started.
        socketToProxy = openProxy(commandNode.getName());
        if(null==socketToProxy)
        {
            assistant.getLogger().log("Unable to open socket to Connection Proxy to send command async",3);
            listener.percentDone(-1);
            return;
        }

        assistant.getLogger().log("Sending command: " + commandNode.getName(), 2);
        // A 600-byte command with chunkSize 256 is written as 256, 256 and 88 bytes.
        int delay = 30;
        int chunkSize = 256;
        assistant.getLogger().log("Sending command: " + commandNode
                + ". Handling over response to AsyncCommandWriter. ",
                1);
        AsyncCommandWriter acw;
        // The writer takes ownership of the socket: its thread writes the command, reads the reply
        // and closes the socket.
        acw = new AsyncCommandWriter(commandNode, delay, chunkSize, listener,
                socketToProxy,assistant.getLogger());
        // start() returns at once, so this method returns before anything is written; progress and
        // the result reach the listener from the new thread.
        Thread t = new Thread(acw, "AsyncCommandWriter");
        t.start();
        assistant.getLogger().log("Sent command'"+commandNode.getName()+"' async to Connection Proxy..",-1);
    }

    private Socket openProxy(String commandName)
    {
        assistant.getLogger().log("Starting to open a socket to Connection Proxy with command name= "
                + commandName+". If proxy isn't running it tries to start it.", 2);

        Socket socketToProxy = null;

        try
        {
            // The limit is re-read on every call, including each recursive retry; a missing
            // property makes parseInt(null) throw NumberFormatException, which falls back to 3.
            maxProxyStartTries =Integer.parseInt(assistant.getConfiguration()
                    .getProperty("proxy.tries"));
            assistant.getLogger().log("Max proxy start tries: " + maxProxyStartTries, 2);
        }
        catch(NumberFormatException e)
        {
            assistant.getLogger().log("Invalid specified Connection Proxy start tries: "
                    + assistant.getConfiguration().getProperty("proxy.tries"), 2);
            maxProxyStartTries = 3;
        }

        int port=getProxyPort(commandName);
        try
        {
            assistant.getLogger().log("Opening socket to Connection Proxy on port " + port,
                    2);
            // Connects only to the local host's address, so the proxy must listen on this machine.
            InetAddress localHost = InetAddress.getLocalHost();
            assistant.getLogger().log("Opening socket to Connection Proxy on port " + port+" and localhost="+localHost.toString(),
                    2);
            socketToProxy = new Socket(localHost,port);
        }
        catch(ConnectException e)
        {
            assistant.getLogger().log("Couldn't connect to Connection Proxy on port "+port, 3);
            assistant.getLogger().log("ConnectException: "+e.getLocalizedMessage(),2);
            assistant.getLogger().log(e.toString(), 1);
            // With a limit of 3, refusals move the counter 0→1→2→3, each followed by a one-second
            // sleep. The fourth refusal finds 3 >= 3, resets the counter and returns null, which
            // makes four attempts in total.
            if(proxyStartTries >= maxProxyStartTries)
            {
                assistant.getLogger().log("Unable to open connection (exceeded max number of tries)", 3);
                proxyStartTries = 0;
                return null;
            }
            proxyStartTries++;
            assistant.getLogger().log("Tried to start Connection Proxy "+proxyStartTries+" times.", 3);
            try
            {
                Thread.sleep(STARTING_CONN_PROXY_RETRY_TIMEOUT);
            }
            catch(InterruptedException ex)
            {
                assistant.getLogger().log("interrupted trying to start Connection Proxy", 3);
                assistant.getLogger().log(ex.getMessage(), 3);
                // Restores the interrupt flag that sleep cleared, so code up the stack can still
                // see the interrupt.
                Thread.currentThread().interrupt();
                proxyStartTries = 0;
                return null;
            }
            // Each retry recurses, so the depth of the recursion is bounded by the retry limit.
            return openProxy(commandName);
        }
        catch(IOException e)
        {
            // Other I/O errors, such as an unknown host, are not retried; socketToProxy stays
            // null, and null is returned after the counter is reset.
            assistant.getLogger().log("couldn't connect to Connection Proxy", 3);
            assistant.getLogger().log(e.getMessage(), 3);
        }

        // Reached after a successful connect or a non-refusal IOException; resetting here keeps a
        // later call from inheriting old refusals.
        proxyStartTries=0;
        assistant.getLogger().log("Finnished opening a socket to Connection Proxy with command name= "
                +commandName+". Returning socket="+socketToProxy, 2);
        return socketToProxy;
    }

    /**
     * Inner class, so it calls the outer assistant and closeSocketToProxy(Socket) and sets the
     * outer cListener. The constructor serialises the command and opens both socket streams; run
     * then writes the bytes in chunks and reads the reply.
     */
    class AsyncCommandWriter implements Runnable
    {
        SimpleNode commandNode;

        int delay;

        int chunkSize;

        CommandListener listener;

        Socket socket;

        Logger logger;

        OutputStream os;

        InputStream is;

        /**
         * Offset into commandBytes of the next byte to write; it advances by each chunk written in
         * run.
         */
        int bytesSent = 0;

        byte[] commandBytes;

        public AsyncCommandWriter(SimpleNode commandNode, int delay,
                int chunkSize, CommandListener listener, Socket socket,Logger logger)
        {
            assistant.getLogger().log("AsyncCommandWriter: Start",
                    -1);
            this.logger=logger;
            this.commandNode = commandNode;
            this.delay = delay;
            this.chunkSize = chunkSize;
            this.listener = listener;
            this.socket = socket;
            // Also becomes the launcher's current listener, so getListener returns the listener of
            // the most recent async command.
            cListener = listener;

            assistant.getLogger().log("AsyncCommandWriter: get the bytes of the command...",
                    -1);
            // The command is serialised once, so progress is measured against this fixed length.
            commandBytes = commandNode.toXML();
            assistant.getLogger().log("AsyncCommandWriter: No. of bytes for the command..."
                    + commandBytes.length, -1);

            try
            {
                // A failure here returns early from the constructor and leaves os or is null.
                os = socket.getOutputStream();
            }
            catch(IOException e)
            {
                assistant.getLogger().log("couldn't open output stream on proxy socket",3);
                assistant.getLogger().log(e.toString(),3);
                return;
            }

            try
            {
                is = socket.getInputStream();
            }
            catch(IOException e)
            {
                assistant.getLogger().log("couldn't open input stream from proxy socket",3);
                assistant.getLogger().log(e.toString(),3);
                return;
            }
        }

        /**
         * Parses the UTF-8 reply into a node, then in finally closes the socket and hands the node
         * to the listener. The catch blocks return after assigning a status node, but finally
         * still runs, so the listener receives code 61 on a parse error or code 60 on a read
         * error.
         */
        private void readResponse()
        {
            SimpleNode node = null;
            if(null!=listener) listener.setMessage("Reading response...");
            assistant.getLogger().log("Collecting response from AsyncCommandWriter. ", 0);
            try
            {
                XMLReader xr = new XMLParser();
                // Create a new SimpleNodeHandler and apply it to the XML-Reader
                SimpleNodeHandler ch = new SimpleNodeHandler();
                xr.setContentHandler(ch);
                assistant.getLogger().log("Parsing the response from device with the XML Reader.", 0);
                Charset charset=Charset.forName("UTF-8");
                InputSource phoneSource=new InputSource(new InputStreamReader(is, charset.newDecoder()));
                xr.parse(phoneSource);
                node = ch.getNode();
                assistant.getLogger().log("Response was parsed OK: " + node.toString(), 1);
            }
            catch(SAXException e)
            {
                assistant.getLogger().log("couldn't parse response from device",3);
                assistant.getLogger().log(e.toString(),3);
                node = new SimpleNode("status");
                node.addAttribute("code", "61");
                return;
            }
            catch(IOException e)
            {
                assistant.getLogger().log("couldn't read from proxy socket",3);
                assistant.getLogger().log(e.toString(),3);
                node = new SimpleNode("status");
                node.addAttribute("code", "60");
                return;
            }
            finally
            {
                closeSocketToProxy(socket);

                if(null!=listener) listener.setResultNode(node);
            }

        }

        /**
         * Writes every chunk and reports progress after each one. On a write error it reports -1
         * and delivers status code 60. Otherwise it checks for cancellation, reads the reply and
         * reports 100, which is sent whether or not the reply parsed.
         */
        public void run()
        {
            int bytesToSend = commandBytes.length-bytesSent;
            double percentDone;

            // A chunkSize of zero or less skips writing altogether; bytesToSend is recomputed at
            // the end of each pass so the last chunk can be shorter.
            while(bytesToSend > 0 && chunkSize>0)
            {
                // send bytes
                try
                {
                    if(bytesToSend > chunkSize)
                    {
                        os.write(commandBytes,bytesSent,chunkSize);
                        bytesSent+=chunkSize;
                    }
                    else
                    {
                        if(bytesToSend > 0)
                        {
                            os.write(commandBytes,bytesSent,bytesToSend);
                            bytesSent+=bytesToSend;
                        }
                    }
                    os.flush();
                    // Progress is scaled to at most 99 and cut to an int. For the 600-byte
                    // example, the reports are 42 (256/600×99), 84 (512/600×99) and 99.
                    percentDone = ((double)bytesSent)/(double)commandBytes.length;

                    /**
                     * Max 99% until response is read
                     */
                    if(listener!=null) listener.percentDone((int)(percentDone*99));
                }
                catch(IOException e)
                {
                    assistant.getLogger().log("couldn't write to proxy socket",3);
                    assistant.getLogger().log(e.toString(),3);
                    // Reported as -1, the same value sendCommandAsync uses when no connection
                    // could be opened, followed by a result node with status code 60.
                    listener.percentDone(-1);
                    listener.isCancelled();
                    closeSocketToProxy(socket);
                    SimpleNode node = new SimpleNode("status");
                    node.addAttribute("code", "60");
                    listener.setResultNode(node);
                    return;
                }
                bytesToSend = commandBytes.length-bytesSent;
            }

            // Checked only once, after every byte is written. A cancelled command gets its socket
            // closed with no reply read, no result node and no 100% report.
            if(listener.isCancelled())
            {
                // cancelled
                closeSocketToProxy(socket);
                return;
            }

            readResponse();

            // hundred percent done
            if(listener!=null)
            {
                listener.percentDone(100);
            }
        }
    }
    /**
     * Returns the listener stored by setListener or by the latest AsyncCommandWriter constructor.
     */
    public CommandListener getListener()
    {
        return cListener;
    }

    public void setListener(CommandListener listener)
    {
        cListener = listener;
    }
    public static void setLogger(Logger logger)
    {
        ProxyLauncher.logger = logger;
    }

    /**
     * Logs through the static logger, first filling it from Logger.getLogger() when it is null;
     * the message is dropped if both are null.
     */
    private static void log(String message, int logLevel)
    {
        if (logger != null)
        {
            logger.log(message, logLevel);
        }
        else
        {
            logger = Logger.getLogger();
            if (logger!=null)
            {
                logger.log(message, logLevel);
            }
        }
    }
}
