/*
 * Runs a connection proxy that links this host to a device over a COM port or a local IP
 * interface, reports progress to an SWT gui and exposes one read-only JMX attribute, connected.
 * The gui constructor registers for notifications from a remote SDK service, publishes this object
 * as an MBean, reads flags and saved settings, and may start a connect attempt at once. connect()
 * only starts from DISCONNECTED and hands the work to ConnectTask, which checks or replaces the
 * interface, connects a connection manager, sets up port mappings and asks the device for its
 * name. Failures and disconnect() return the state to DISCONNECTED. The connectionState field is
 * shared by the worker, JMX readers and gui tasks, and each change made through setConnectionState
 * is pushed to the gui thread with syncExec when a gui is present.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.CommonUtils;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.ProxyInfo;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.common.XmlNode;
import com.sonyericsson.sdkme.io.DisconnectListener;
import com.sonyericsson.sdkme.io.bridge.ConnectionManager;
import com.sonyericsson.sdkme.io.bridge.ConnectionManagerFactory;
import com.sonyericsson.sdkme.io.eslip.ESLIPConnectionException;
import com.sonyericsson.sdkme.io.eslip.ESLIPConnectionInUseException;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.io.tcpip.LocalInterfaceNotOkLocalLinkException;
import com.sonyericsson.sdkme.io.tcpip.ReferenceSocket;
import com.sonyericsson.sdkme.io.tcpip.RemoteDeviceNotFoundException;
import com.sonyericsson.sdkme.io.tcpip.TCPIPConnectionException;
import com.sonyericsson.sdkme.io.tcpip.TcpipResourceFactory;
import com.sonyericsson.sdkme.tools.ProxyConnection;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.error.CommandException;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.eclipse.swt.widgets.Display;

/**
 * Connection proxy for Sony Ericsson devices.
 */
public class SerialProxy extends Thread implements DynamicMBean, NotificationEmitter, NotificationListener {
    /**
     * Last device availability reported by the SDK service. handleNotification connects only when
     * this goes from false to true and disconnects only when it goes from true to false.
     */
    private boolean deviceAvailable = false;

    /**
     * Client link to the SDK service, filled in by registerSemcListener. If that call fails,
     * jmxConnector can be set while serverConnection stays null, so startProxy checks both before
     * its first auto-connect.
     */
    private JMXConnector jmxConnector;
    private MBeanServerConnection serverConnection;
    /**
     * Both collections are created in the constructors just before setupJmx, so they exist by the
     * time the MBean is registered and can take listener calls.
     */
    private List listeners;
    private Map listenerHandbacks;
    /**
     * Static hand-off fields read by Runnable tasks on the gui thread. guiShowMessage fills
     * errorTextA and messageType, and queryDeviceName and getDeviceName fill phone and phoneName
     * before PhoneNameUpdater runs.
     */
    static String errorTextA;
    static String messageType;
    static String phoneName;
    static ProxyInfo phone;
    /**
     * Assigned by both constructors, so getInstance returns the most recently constructed proxy.
     */
    static SerialProxy instance = null;
    /**
     * Loaded only by the gui constructor and handed to SerialParameters in startProxy.
     */
    private Properties configuration = null;

    /**
     * Holds the current interface or COM port name, its address, the device name and the baud
     * rate. It stays null until startProxy runs, and several connect paths test for null before
     * using it. readConnectionSettings, updateTcpInterface and updateComPort rewrite it.
     */
    SerialParameters serialParameters = null;

    // handle to gui
    GUI gui = null;
    /**
     * The gui constructor replaces this default with the logger it is given.
     */
    Logger logger = Logger.getLogger();
    /**
     * Set to true in createSerialSocketController as soon as the connection manager connects;
     * nothing in this class sets it back to false.
     */
    boolean startupSafe = false;
    /**
     * Built anew by ConnectionManagerFactory for each connect attempt and cleared by
     * releaseConnManager. disconnect calls it whenever the state is neither DISCONNECTED nor
     * DISCONNECTING.
     */
    ConnectionManager connManager = null;

    /**
     * Declared volatile so JMX getAttribute and the gui tasks see writes made by other threads
     * under the proxy lock.
     */
    volatile ConnectionStatus connectionState = ConnectionStatus.DISCONNECTED;

    /**
     * Running totals that are passed to the gui icons on every add. As ints they wrap to negative
     * values after 2147483647 bytes.
     */
    private int sentBytes = 0;
    private int receivedBytes = 0;
    /**
     * Set by the -nonslip command-line flag and read through isNonSlip.
     */
    private boolean nonSlip= false;
    private String pendingMessage = null;
    private static boolean flagSet = false;

    // true if error messages of the current connect attempt should be shown in the gui
    boolean showMessages = true;

    /**
     * Registers this object under one ObjectName on a new private MBean server and on the platform
     * server. It then creates an RMI registry on connection.proxy.jmxport (default 8888) using
     * Util.LOCAL_JMX_SOCKETS, and starts an RMI connector for the private server at
     * Util.getConnectionProxyUrl(). Every checked failure is rethrown as a RuntimeException, which
     * both constructors catch and log.
     */
    private void setupJmx() {
        try {
            logger.log("Setting up JMX interfaces for Connection Proxy.", 0);

            MBeanServer server = MBeanServerFactory.createMBeanServer();
            ObjectName objectName = new ObjectName("com.sonyericsson.sdk.mbean:type=connectionProxy");
            server.registerMBean(this, objectName);
            // The platform server is shared by the whole JVM. A second proxy in the same process
            // therefore gets InstanceAlreadyExistsException here, even though its private server
            // is new.
            ManagementFactory.getPlatformMBeanServer().registerMBean(this, objectName);
            // If the port is already taken, createRegistry throws a RemoteException, which is an
            // IOException and lands in the last catch branch.
            LocateRegistry.createRegistry(Integer.parseInt(Util.getConfigValue("connection.proxy.jmxport", "8888")),
                    null, Util.LOCAL_JMX_SOCKETS).list();

            // register connector
            JMXServiceURL url = new JMXServiceURL(Util.getConnectionProxyUrl());
            // The connector gets the same server socket factory as the registry, so both RMI
            // endpoints create their server sockets the same way.
            JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(url,
                    Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE,
                            Util.LOCAL_JMX_SOCKETS), server);
            cs.start();
            logger.log("JMX setup successful!", 0);
        } catch (MalformedObjectNameException e) {
            throw new RuntimeException("Cannot start the IpProvider. Perhaps another instance is already running?", e);
        } catch (InstanceAlreadyExistsException e) {
            throw new RuntimeException("Cannot start the IpProvider. Perhaps another instance is already running?", e);
        } catch (MBeanRegistrationException e) {
            throw new RuntimeException("Cannot start the IpProvider. Perhaps another instance is already running?", e);
        } catch (NotCompliantMBeanException e) {
            throw new RuntimeException("Cannot start the IpProvider. Perhaps another instance is already running?", e);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Cannot start the IpProvider. Perhaps another instance is already running?", e);
        } catch (IOException e) {
            throw new RuntimeException("Cannot start the IpProvider. Perhaps another instance is already running?", e);
        }
    }

    /* JMX interface below */
    public Object getAttribute(String attribute) throws AttributeNotFoundException {
        // connected is the only readable attribute. It is true only for exactly CONNECTED, so
        // CONNECTING, SENDING and RECEIVING all read as false.
        if ("connected".equals(attribute)) {
            return ConnectionStatus.CONNECTED.equals(connectionState);
        }
        throw new AttributeNotFoundException("Cannot find attribute '" + attribute + "'");
    }

    /**
     * No attribute can be written, which matches the non-writable flag given in getMBeanInfo.
     */
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException("No such attribute available for setting.");
    }

    /**
     * Ignores the requested names and always returns a list holding the single connected
     * attribute.
     */
    public AttributeList getAttributes(String[] attributes) {
        return new AttributeList(Arrays.asList(new Attribute[] { new Attribute("connected", ConnectionStatus.CONNECTED
                .equals(connectionState)) }));
    }

    /**
     * An empty result tells the JMX caller that no attribute was set.
     */
    public AttributeList setAttributes(AttributeList attributes) {
        return new AttributeList();
    }

    /**
     * No operations are exposed, so every invocation fails with the action name wrapped in an
     * MBeanException.
     */
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException {
        throw new MBeanException(new Exception("Cannot find action with name '" + actionName + "'"));
    }

    /**
     * Describes one readable Boolean attribute, no constructors, no operations and one
     * notification type named connectionStatusChanged.
     */
    public MBeanInfo getMBeanInfo() {
        MBeanAttributeInfo attrInfo = new MBeanAttributeInfo("connected", Boolean.class.getName(),
                "The connection state for the Connection Proxy", true, false, false);
        MBeanConstructorInfo[] cInfo = new MBeanConstructorInfo[] {};
        MBeanOperationInfo[] oInfo = new MBeanOperationInfo[] {};
        MBeanNotificationInfo[] nInfo = new MBeanNotificationInfo[] { new MBeanNotificationInfo(null,
                "connectionStatusChanged", "Notification when the connection status changes.") };

        return new MBeanInfo("connectionProxy", "Connection Proxy for Sony Ericsson devices.",
                new MBeanAttributeInfo[] { attrInfo }, cInfo, oInfo, nInfo, null);
    }

    /**
     * Removes the first list entry for the listener and its handback entry, whatever filter and
     * handback are passed in.
     */
    public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
        listeners.remove(listener);
        listenerHandbacks.remove(listener);
    }

    /**
     * The filter is not stored. Adding the same listener twice appends a second list entry and
     * overwrites its handback in the map.
     */
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
        listeners.add(listener);
        listenerHandbacks.put(listener, handback);
    }

    /**
     * Removes only the first list entry for the listener; its entry in the handback map is left as
     * it was.
     */
    public void removeNotificationListener(NotificationListener listener) {
        listeners.remove(listener);
    }

    /**
     * This is the notification type reported to NotificationEmitter callers.
     */
    public MBeanNotificationInfo[] getNotificationInfo() {
        return new MBeanNotificationInfo[] { new MBeanNotificationInfo(null, "deviceAddressChanged",
                "Notification about changes of the device address.") };
    }

    /* JMX interface above */

    public final void setDeviceAvailable(boolean available) {
        // handleNotification also writes this flag, but only the changes it sees itself trigger
        // connect or disconnect.
        deviceAvailable = available;
    }

    /**
     * Starts the SerialProxy
     *
     * @param args
     *            Command line arguments.
     */
    public static void main(final String[] args) {
        // Startup runs through GUI, which receives the command-line arguments.
        new GUI(args);
    }

    /**
     * This constructor has no gui. It registers with the SDK service and publishes JMX, but
     * processes no flags, loads no settings and does not call startProxy, so serialParameters
     * stays null.
     */
    public SerialProxy() {

        // Assigned before registration here; the gui constructor assigns it only after JMX setup.
        instance = this;

        try {
            // A failure here is only logged, and the proxy runs on without notifications from the
            // service.
            registerSemcListener();
        } catch (Exception e) {
            Logger.getLogger().log("Error when registering on the SEMC SDK Service. Is the service alive? " + e, 0);
        }

        try {
            listeners = Collections.synchronizedList(new ArrayList());
            listenerHandbacks = Collections.synchronizedMap(new HashMap());

            setupJmx();
        } catch (Exception e) {
            Logger.getLogger().log("Failed to setup JMX while starting connection proxy! " + e, 3);
        }
    }

    /*
     * Handle notifications from SEMC SDK Service.
     *
     * @see javax.management.NotificationListener#handleNotification(javax.management.Notification, java.lang.Object)
     */
    public void handleNotification(Notification notification, Object handback) {
        // Reloads the configuration on every notification, so a changed
        // connection.proxy.autoconnect value applies to the next deviceAvailable event.
        Util.resetConfiguration();
        boolean autoConnect = Boolean.valueOf(Util.getConfigValue("connection.proxy.autoconnect", "true"));

        log("Received a notification from the SEMC SDK Service: " + notification.getType(), 0);
        String type = notification.getType();

        if ("deviceAvailable".equals(type)) {
            // Connects only when the device becomes available, so a repeated deviceAvailable
            // notification does not start a second attempt; connect also returns early unless
            // DISCONNECTED. Errors from this automatic attempt are not shown in the gui, and retry
            // is off.
            if (!deviceAvailable && autoConnect) {
                connect(false,false);
            }

            // connect has only started the attempt by this point, so the flag is set while the
            // attempt may still be running.
            deviceAvailable = true;
            log("Setting device as available.", 0);
        } else if ("deviceUnavailable".equals(type)) {
            // Disconnects only if the device was marked available. Notification types other than
            // these two are ignored.
            if (deviceAvailable) {
                socketDisconnect();
                log("Device unavailable. Disconnecting...", 0);
            }
            deviceAvailable = false;
        }
    }

    /**
     * Opens a JMX client connection to Util.getSdkServiceUrl() and subscribes this object, with no
     * filter or handback, to the service MBean. The service's notifications then arrive in
     * handleNotification. Checked failures are rethrown as RuntimeException for the constructors
     * to log.
     */
    private void registerSemcListener() {
        try {
            jmxConnector = JMXConnectorFactory.newJMXConnector(new JMXServiceURL(Util.getSdkServiceUrl()), null);
            jmxConnector.connect();
            serverConnection = jmxConnector.getMBeanServerConnection();
            ObjectName objectName = new ObjectName("com.sonyericsson.sdk.mbean:type=semcSdkService");
            serverConnection.addNotificationListener(objectName, this, null, null);
            log("Registered as a listener on the SEMC SDK Service.", 0);
        } catch (IOException e) {
            throw new RuntimeException("Unable to connect to the SEMC SDK Service.", e);
        } catch (MalformedObjectNameException e) {
            throw new RuntimeException("Unable to connect to the SEMC SDK Service.", e);
        } catch (InstanceNotFoundException e) {
            throw new RuntimeException("Unable to communicate with the SEMC SDK Service.", e);
        }
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Full startup: the same SDK registration and JMX publication as the no-argument constructor,
     * then the given logger, the SWT display, the configuration, the flags and finally startProxy.
     * startProxy may start an auto-connect attempt before this constructor returns.
     */
    public SerialProxy(String[] args, GUI gui, Logger coreLogger) {
        // try to set up JMX
        try {
            registerSemcListener();
        } catch (Exception e) {
            Logger.getLogger().log("Error when registering on the SEMC SDK Service. Is the service alive?", 0);
        }

        try {
            listeners = Collections.synchronizedList(new ArrayList());
            listenerHandbacks = Collections.synchronizedMap(new HashMap());

            setupJmx();
        } catch (Exception e) {
            Logger.getLogger().log("Failed to setup JMX!", 0);
        }
        // Assigned only after JMX setup, so while setupJmx runs, getInstance still returns the
        // previous proxy or null.
        instance = this;
        logger = coreLogger;
        log("Constructing Connection Proxy...", 1);
        // In SWT, Display.getDefault creates the default display on this thread if none exists
        // yet.
        Display.getDefault();
        this.gui = gui;
        // Must be loaded before startProxy, which builds SerialParameters from it.
        configuration = Util.getConfiguration();

        // first process flags
        processFlags(args);

        log("Constructing Connection Proxy... Done Processing Flags", 0);

        startProxy();

        log("Constructing Connection Proxy... Done!", 0);
    }

        /**
         * Asks NetworkInterfaceList for the interface in the given list that matches the current
         * name. A match with a different name rewrites the interface name and address and
         * refreshes the gui. Returns true for any match and also on an exception. It returns false
         * only when nothing matched, and that is the case in which callers fall back to a COM-port
         * search.
         */
        private boolean updateTcpInterface(ArrayList ipInterfaceList) {
            boolean isTcpUpdated = false;
            boolean exceptionOccured = false;
            try {

                NetworkInterfaceList.setLogger(logger);
                InterfaceMatch match = NetworkInterfaceList.getUpdatedInterface(serialParameters.getInterfaceName(),ipInterfaceList);
                if (match != null) {
                    if (!match.interfaceName.equals(serialParameters.getInterfaceName())) {

                        log("Updating TCP... Updating to InterfaceName="+match.interfaceName, 0);

                        serialParameters.setInterfaceAddress(match.interfaceAddress);
                        serialParameters.setInterfaceName(match.interfaceName);
                        guiSetInterfaceName();

                    }
                    isTcpUpdated = true;
                } else {
                    log("Updating TCP... No interface found. No update will be done!", 0);
                }
            } catch (Exception e) {
                exceptionOccured = true;
                log("Exception while updating TCP.", 3);
                log(e.toString(), 0);
            }
            // An exception counts as updated, so callers skip the COM fallback after a failed
            // lookup.
            if (exceptionOccured) isTcpUpdated = true;
            return isTcpUpdated;
        }

        /**
         * Switches the interface to the port chosen by getUpdatedPort, clears the interface
         * address and refreshes the gui. Returns true on a change or an exception, and false when
         * no port was chosen.
         */
        private boolean updateComPort(String[] availablePorts, boolean forceInterfaceUpdate) {
            boolean isComUpdated = false;
            boolean exceptionOccured = false;
            try {

                log("Updating COM... No interface found. Trying to find a better com-port... current interface="+serialParameters.getInterfaceName(), 0);

                String portName = getUpdatedPort(serialParameters.getInterfaceName(),availablePorts, forceInterfaceUpdate);
                // A null or empty port name leaves serialParameters unchanged.
                if (portName != null && !portName.equals("")) {

                    serialParameters.setInterfaceAddress("");
                    serialParameters.setInterfaceName(portName);
                    guiSetInterfaceName();

                    isComUpdated = true;

                } else {
                    log("Updating COM... No update will be done!", 0);
                }
            } catch (Exception e) {
                exceptionOccured = true;
                log("Exception while updating COM.", 3);
                log(e.toString(), 0);
            }
            if (exceptionOccured) isComUpdated = true;
            return isComUpdated;
        }

    /**
     * Acts only when the current name is COM1 or an update is forced, and only when at least four
     * ports are listed. It scans from the end of the list and stops after the fourth name accepted
     * by isComPortInterface. The result is that fourth COM port from the end, or the first list
     * entry if fewer than four qualify. Example, if isComPortInterface accepts exactly the COMn
     * names: [A, COM1, COM2, COM3, COM4, COM5] gives COM5, COM4, COM3, then COM2, which is
     * returned.
     */
    private String getUpdatedPort(String currentPortOrInterfaceName, String[] availablePorts, boolean forceInterfaceUpdate) {
        String portName = null;
        log("Getting updated port... currentPortOrInterfaceName="+currentPortOrInterfaceName+" forceInterfaceUpdate="+forceInterfaceUpdate, 0);
        if (currentPortOrInterfaceName != null && (currentPortOrInterfaceName.equals("COM1") || forceInterfaceUpdate)) {
            if ( availablePorts != null && availablePorts.length >= 4) {
                int found = 0;

                // walk the ports from the highest down, stopping after 4 com-ports
                for (int i = availablePorts.length-1; i >= 0 && found < 4; i--) {
                    portName = availablePorts[i];
                    if (NetworkInterfaceList.isComPortInterface(portName)) {
                        found++;
                    }
                }
            } else {
                log("Getting updated port... availablePorts == null || availablePorts.length < 4", 0);
            }
            log("Getting updated port... Returning port="+portName, 3);

        } else {
            log("Getting updated port... currentPortOrInterfaceName == null || (!currentPortOrInterfaceName.equals(Constants.DEFAULT_COMM_PORT) && !forceUpdate)", 0);
        }
        return portName;
    }



    /**
     * Release the reference to the associated connection manager instance.
     */
    final void releaseConnManager() {
        // The failure paths in createSerialSocketController call this after the state is already
        // DISCONNECTED. disconnect calls it between DISCONNECTING and DISCONNECTED.
        connManager = null;
        ConnectionManager.reset();
    }

    /**
     * Show the specified message in the gui.
     *
     * @param msg message to show
     * @param details additional details to show
     * @param type message type to show (e.g. WARNING or INFORMATION)
     */
    final void guiShowMessage(String msg, String details, String type) {
        // The text travels in static fields that are read later on the gui thread. asyncExec
        // returns at once, so the calling worker does not wait for the message to be shown.
        errorTextA = msg;
        messageDetail  = details;
        messageType = type;
        gui.display.asyncExec(new SerialInfoTask(this));
    }

    /**
     * Show the specified message in the gui.
     *
     * @param msg message to show
     * @param type message type to show (e.g. WARNING or INFORMATION)
     */
    final void guiShowMessage(String msg, String type) {
        guiShowMessage(msg, null, type);
    }

    /**
     * -nonslip sets nonSlip, and every argument, recognised or not, is logged at level 3.
     */
    private void processFlags(String[] args) {
        // go through all flags
        for (int n = 0; n < args.length; n++) {
            if (args[n].equals("-nonslip")) {
                nonSlip = true;
            } else if (args[n].startsWith("-autoconnect:")) {
                args[n].endsWith("true");
            } else if (args[n].startsWith("-startipprovider:")) {
                args[n].endsWith("true");
            }
            log("processFlags args[" + n + "] = " + args[n], 3);
        }
        log("processFlags args.length = " + args.length, 0);
    }

    /*
    * Loads settings and tries to auto connect, depending on the proxy settings.
    */
    private void startProxy() {
        log("Connection Proxy starting...", 3);

        // set up serial parameters
        log("Initialising serial parameters...", 2);
        // SerialParameters is first built from the loaded configuration, then saved settings
        // override its fields in readConnectionSettings.
        serialParameters = new SerialParameters(configuration);
        log("Initialising serial parameters... Reading connection settings", 0);
        readConnectionSettings();

        log("Initialising serial parameters... Returning Serial parameter="+serialParameters, 0);

        // not ready
        setConnectionState(ConnectionStatus.DISCONNECTED);

        boolean autoConnect = Boolean.valueOf(Util.getConfigValue("connection.proxy.autoconnect", "true"));

        // for first automatic connection try
        if (autoConnect && jmxConnector != null && serverConnection != null) {
            try {
                // Any exception while reading the attribute skips the auto-connect without logging
                // anything.
                ObjectName objectName = new ObjectName("com.sonyericsson.sdk.mbean:type=semcSdkService");
                InetAddress addr = (InetAddress) serverConnection.getAttribute(objectName, "deviceAddress");
                if (addr != null) {
                    log("Connection Proxy auto connecting...", 3);
                    connect(true, true);
                    log("Connection Proxy: AutoConnect() finnished.", 0);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Always false; ReportTask passes this value on to the gui.
     */
    public final boolean isScanning() {
        return false;
    }

    /**
     * Reads connection settings.
     */
    public final void readConnectionSettings() {
        // Overlays saved settings on serialParameters. Interface name, device name and baud rate
        // are each applied only when their setting exists, so a missing setting keeps the current
        // value. serialParameters must already exist. ConnectTask calls this again at the start of
        // every attempt, so settings changed between attempts take effect.
        String value;

        value = Util.getSetting("setting.interface.name");
        log("Reading connection settings... interfaceNameSetting="+value+" serialParameters.getInterfaceName="+serialParameters.getInterfaceName(), 0);
        if (value != null) {
            serialParameters.setInterfaceName(value);
        }

        value = Util.getSetting("setting.device.name");
        log("Reading connection settings... deviceNameSetting="+value, 0);
        if (value != null) {
            serialParameters.setDeviceName(value);
        }

        value = null;

        log("Reading connection settings... scanPortSetting="+value, 0);


        value = Util.getSetting("setting.baud.rate");
        log("Reading connection settings... baudRateSetting="+value, 0);
        if (value != null) {
            serialParameters.parseBaudRate(value);
        }
    }

    /**
     * Try to connect to the phone.
     * <p>
     * The actual connect is done in a worker thread.
     *
     * @param showMessages true if error messages should be shown in the gui
     * @param retry passed on to the connection manager when connecting
     * @return ConnectionResult that is finished when the connect is finished.
     */
    protected synchronized final ConnectionResult connect(boolean showMessages, final boolean retry) {

        // Returns at once with an unfinished result, which ConnectTask finishes later. If the
        // state is not DISCONNECTED, a fresh result is returned and no attempt is started.
        final boolean allowRetry = retry;
        final ConnectionResult result = new ConnectionResult();
        log("SerialProxy.connect() called. State = " + connectionState.toString(), 3);

        if (!connectionState.equals(ConnectionStatus.DISCONNECTED)) {
            log("SerialProxy.connect() returning. Must be disconnected before trying to connect to device.", 3);
            return result;
        }
        // Stored on the proxy rather than the task, so the running attempt reads the flag from the
        // latest connect call.
        this.showMessages = showMessages;

        log("SerialProxy.connect() Connecting to device", 3);

        ConnectTask connectTask = new ConnectTask(this, result, allowRetry);
        connectTask.start();

        log("SerialProxy.connect() Connection procedure finnished. result=" + result, 1);

        return result;
    }

    /**
     * Disconnect from connected device.
     */
    public final void socketDisconnect() {
        log("socketDisconnect", 0);
        disconnect(false);
    }

    /**
     * Disconnect from connected device.
     * @param shutdown currently ignored
     */
    protected synchronized final void disconnect(boolean shutdown) {
        // Acts only from CONNECTING, CONNECTED, SENDING or RECEIVING. In DISCONNECTED or
        // DISCONNECTING it does nothing, so a repeated call changes nothing.
        log("Disconnecting Connection Proxy from device... " + "exitAfterDisconnect=" + false, 2);
        if (!connectionState.equals(ConnectionStatus.DISCONNECTED)
                && !connectionState.equals(ConnectionStatus.DISCONNECTING)) {
            log("Disconnecting Connection Proxy from device...", 3);
            // The intermediate DISCONNECTING state reaches the gui through syncExec before the
            // manager is closed.
            setConnectionState(ConnectionStatus.DISCONNECTING);

            log("Disconnecting Connection Proxy from device...Disconnecting connManager", 2);
            connManager.disconnect();
            log("Disconnecting Connection Proxy from device...Releasing connManager", 2);
            releaseConnManager();

            setConnectionState(ConnectionStatus.DISCONNECTED);
            log("Disconnecting Connection Proxy from device...Connection Proxy disconnected", 3);
        }


    }

    /*
    * Shuts the proxy down: spawns the TerminateTask if not disconnected and
    * disconnects a connected device, otherwise closes the logger.
    */
    protected synchronized final void shutdown() {
        log("Connection proxy shutting down...", 3);

        // Whenever the proxy is not DISCONNECTED, TerminateTask is started and ends the JVM after
        // its delay, whether or not the disconnect below completes.
        if (!connectionState.equals(ConnectionStatus.DISCONNECTED)) {
            Thread termThread = new Thread(new TerminateTask(this), "SerialProxy shutdown");
            termThread.start();
        }

        // Only CONNECTED is disconnected here. Every other state closes the logger at once
        // instead.
        if (connectionState.equals(ConnectionStatus.CONNECTED)) {
            disconnect(false);
        } else {
            log("Connection proxy shutdown", 3);
            logger.close();
        }
    }

    /**
     * Return the shared instance of the SerialProxy.
     * @return the instance to use
     */
    public static SerialProxy getInstance() {
        return instance;
    }

    /**
     * Returns established serial parameters.
     *
     * @return serial parameters.
     */
    public final SerialParameters getSerialParameters() {
        return serialParameters;
    }

    public final void addSentBytes(int noOfBytes) {
        // Not synchronized. The gui receives the running total, not the increment.
        this.sentBytes+=noOfBytes;
        gui.setToolIcon(sentBytes);
    }

    public final void addReceivedBytes(int noOfBytes) {
        this.receivedBytes+=noOfBytes;
        gui.setTrayIcon(receivedBytes);
    }

    public final void guiSetReady() {
        gui.startAnimation();
    }

    public final void guiSetBusy() {
        gui.stopAnimation();
    }

    /**
     * Log a message with an attached trace level.
     *
     * @param message The message.
     * @param level The trace level.
     */
    public final synchronized void log(String message, int level) {
        // Synchronized on the proxy, so logging waits while connect, disconnect or a state change
        // holds the same lock.
        logger.log(message, level);
    }

    public final boolean isLogLevelEnabled(int level) {
        return logger.isLoggable(level);
    }

    public final Logger getLogger() {
        return logger;
    }
    public final ConnectionStatus getConnectionState() {
        return connectionState;
    }

    public final synchronized void setConnectionState(ConnectionStatus state) {
      applyConnectionState(state,0);
    }

    /**
     * Writes the state, then blocks in syncExec until the gui thread has run ReportTask, while
     * still holding the proxy lock. With no gui, or a disposed display, only the field and the log
     * change. The delay argument is not used.
     */
    private synchronized void applyConnectionState(ConnectionStatus state, int delay) {
        this.connectionState = state;
        log("Setting connection state to: " + connectionState.toString(), 3);
        if (null != gui && !gui.display.isDisposed()) {
            ReportTask reportTask = new ReportTask(this, 0);
            gui.display.syncExec(reportTask);
        }
    }

    /**
     * Runs PhoneNameUpdater on the gui thread and waits for it. The task reads the static phone
     * and phoneName set by queryDeviceName and getDeviceName.
     */
    protected final void guiSetPhoneName() {
        if (null != gui && !gui.display.isDisposed()) {
            gui.display.syncExec(new PhoneNameUpdater(this));
        }
    }

    /**
     * phoneName is cleared before the gui check, so the static field is emptied even when there is
     * no gui.
     */
    protected final void guiSetDeviceNameEmpty() {
        phoneName = "";
        if (null != gui && !gui.display.isDisposed()) {
            gui.display.syncExec(new ClearNameTask(this));
        }
    }

    /**
     * Uses syncExec, so callers such as updateTcpInterface block until the gui shows the new name.
     */
    protected final void guiSetInterfaceName() {
        if (null != gui && !gui.display.isDisposed()) {
            gui.display.syncExec(new ListUpdateTask(this));
        }
    }

    protected final String getInterfaceName() {
        return serialParameters.getInterfaceName();
    }

    /**
     * Report if proxy is in startup safe state
     * @return startupSafe true if a connection has been made successfully
     */
    public final boolean isStartupSafe() {
        return startupSafe;
    }

    public final boolean isNonSlip() {
        return nonSlip;
    }

    /**
     * Asks the device for its name using the about command.
     *
     * @return the device name, or an empty string if the device did not answer
     */
    final String queryDeviceName() {
        // Return cases: an empty string after a command failure, a parse failure or a status
        // reply, which getDeviceName retries. Null when resolveDeviceName finds no name, which
        // getDeviceName treats as an unknown device. "Unknown" for any other reply tag. Otherwise
        // the resolved or reported name.
        String deviceName = "Unknown";
        ToolAssistant assistant = new ToolAssistant();



        // use about command
        log("Asking for devicename...", 1);
        List commandArgs = Collections.singletonList("about");



        XmlNode commandNode = null;
        XmlNode responseNode  = null;

        try {
            // Only builds the about command node; it is sent further down through a
            // ProxyConnection on the same assistant.
            commandNode = assistant.runCommandWithArgs(commandArgs);
        } catch (CommandException e) {

            log("command exception querying for about: " + e.toString(), 3);
            return "";

        }


        ProxyConnection proxyConnection = new ProxyConnection(assistant);

        log("Asking for devicename...Sending about command...", 0);
        responseNode = proxyConnection.sendCommand(commandNode, 0, false);

        log("Asking for devicename...Parsing respone from sent command... responseNode="+responseNode, 0);

        // phone is reset first, so a failed query leaves no earlier device info for
        // PhoneNameUpdater to show.
        phone = null;

        // The response is used without a null check, so sendCommand has to return a node.
        if (responseNode.getTag().equalsIgnoreCase("about")) {

            try {
                phone = CommonUtils.parseAboutInfo(responseNode);
            } catch (Exception e) {
                log("error parsing phone", 2);
                return "";
            }

            log("Asking for devicename...Matching device... phone="+phone, 0);

            deviceName = CommonUtils.resolveDeviceName(phone, null);

            log("Asking for devicename...Matching device... name="+deviceName, 0);
            if (deviceName != null) {
                // If the reported host starts with the resolved name, the device's own reported
                // name replaces it. Example: resolved name ab with host abc gives phone.getName().
                if (phone.getHost().startsWith(deviceName)) {
                    deviceName = phone.getName();
                }
            }
            log("Asking for devicename...name="+deviceName+" (jp="+phone.getHost()+" profile="+phone.getDescription()+").", 0);
        } else if (responseNode.getTag().equalsIgnoreCase("status")) {
            deviceName="";
        }
        log("Asking for devicename... Returning name="+deviceName, 0);

        return deviceName;
    }

    /* Connects to the phone in a worker thread so the gui stays responsive. */
    private class ConnectTask extends SwingWorker {
        final ConnectionResult params;
        final boolean allowRetry;
        final SerialProxy proxy;
        ConnectTask(SerialProxy proxy, ConnectionResult params, boolean allowRetry) {
            this.proxy = proxy;
            this.params=params;
            this.allowRetry=allowRetry;
        }
        /**
         * Returns whatever connect returns, which is always null here.
         */
        public Object construct() {
            return connect(params, allowRetry);
        }
    
        /**
         * Runs the attempt in steps, and any step can end it: reload settings and clear the shown
         * name, enter CONNECTING, check or replace the interface unless a static device IP is set,
         * create the connection manager, connect it and map ports, then query the device name.
         * Failing steps finish the result themselves. The success path finishes it after
         * getDeviceName, which sets CONNECTED or disconnects.
         */
        private Object connect(ConnectionResult result, boolean allowRetry) {
            SerialSocketController ssControl;

        	proxy.readConnectionSettings();
        	proxy.guiSetDeviceNameEmpty();
            proxy.setConnectionState(ConnectionStatus.CONNECTING);

            ssControl=null;

            boolean staticIpEnabled = true;
            // With a static device IP set, interface discovery and the unconfigured-interface
            // check are skipped.
            if (!NetworkInterfaceList.isStaticDeviceIpSet()) {
                staticIpEnabled = getConnectionParameters(result);
                if (!staticIpEnabled) return ssControl;
            }

            // A fresh manager is stored on the proxy for each attempt; disconnect and
            // releaseConnManager reach it there.
            proxy.connManager = ConnectionManagerFactory.createInstance(proxy);
            proxy.log("sw.Connecting... Create serial socket controller", 2);

            if (!createSerialSocketController(result, allowRetry))
                return ssControl;

            proxy.log("sw.Connecting... Get device name", 2);
            getDeviceName();
            proxy.log("sw.Connecting... result.finish()", 2);
            result.finish();
            proxy.log("sw.Connecting... returning ssControl", 2);

            return ssControl;
        }

    /**
     * Returns false after finishing the result when an unconfigured interface is found or the
     * local-link exception is thrown. True lets the attempt continue.
     */
    private boolean getConnectionParameters(SerialProxy.ConnectionResult result) {
        proxy.log("Getting connection params: update local interface if not available...", 0);
        try {

            ArrayList filteredInterfaceList = updateInterfaceIfNotAvailable();

            proxy.log("Getting connection params: check for unconfigured local interfaces...", 0);
            boolean dhcpErrorFound = checkForUnconfiguredInterfaces(result, filteredInterfaceList);
            if (dhcpErrorFound) {
                return false;
            }

        } catch (LocalInterfaceNotOkLocalLinkException e) {
            proxy.log("Getting connection params: LocalInterfaceNotOkLocalLinkException opening TCP/IP Socket: "+e, 3);
            showMessageLocalInterfaceNotOkLocalLink(e.getInterfaceName(), e.getInterfaceAddress());
            result.finish();
            return false;
        }

        proxy.log("Getting connection params done.", 0);

        return true;
    }

    /**
     * Asks up to five times, 300 ms apart, while the answer is empty. An interrupt restores the
     * interrupt flag and stops retrying. Example: empty, empty, then a name gives three queries
     * and two sleeps.
     */
    protected void getDeviceName() {
        NetworkInterfaceList.setLogger(proxy.getLogger());
        proxy.log("getDeviceName: (using about command).", 2);
        phoneName="";

        int tries = 0;
        while ("".equals(phoneName) && tries < 5) {
            tries++;
            phoneName = proxy.queryDeviceName();
            if ("".equals(phoneName)) {
                proxy.log("getDeviceName: Try to get device name failed. No. of attempts=" + tries, 2);
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }


        // Null means the about reply matched no known device. The configured default.device is
        // used instead, so the attempt goes on as connected unless that setting is empty.
        if (phoneName==null) {
            //device is not recognized
            proxy.log("getDeviceName: Device is not recognized, using "+Util.getConfigSetting("default.device"), 3);
            phoneName=Util.getConfigSetting("default.device");
            if (proxy.showMessages) proxy.guiShowMessage("common.error.proxy.notconnected.device.unknown", "WARNING");
        }
        // A non-empty name marks the proxy CONNECTED and saves the name as setting.device.name,
        // which readConnectionSettings loads on the next attempt.
        if (!"".equals(phoneName)) {
            proxy.guiSetPhoneName();
            proxy.setConnectionState(ConnectionStatus.CONNECTED);
            Util.setSetting("setting.device.name", phoneName);
            proxy.log("getDeviceName: Connection Proxy connected to device '" + phoneName + "' through interface "+proxy.getSerialParameters().getInterfaceName(), 3);
        } else {
            if (proxy.getSerialParameters() != null)
                proxy.log("getDeviceName: Connection Proxy NOT connected to device through interface "+proxy.getSerialParameters().getInterfaceName(), 3);
            else proxy.log("getDeviceName: Connection Proxy NOT connected to device.", 3);
            // The message follows the interface kind, checked in the order COM, USB, Bluetooth,
            // then isMosesInterface. A name that matches none of these shows no message.
            if (proxy.showMessages) {
                if ( proxy.getSerialParameters() == null || proxy.getSerialParameters().getInterfaceName() == null)
                    proxy.guiShowMessage("common.error.proxy.notconnected.unknown", "WARNING");
                else {
                String ifaceName = proxy.getSerialParameters().getInterfaceName();
                if (NetworkInterfaceList.isComPortInterface(ifaceName)) proxy.guiShowMessage("common.error.proxy.notconnected.com", "WARNING");
                else
                if (NetworkInterfaceList.isSonyEricssonUSBInterface(ifaceName)) proxy.guiShowMessage("common.error.proxy.notconnected.usb", "WARNING");
                else
                    if (NetworkInterfaceList.isBluetoothInterface(ifaceName)) proxy.guiShowMessage("common.error.proxy.notconnected.bt", "WARNING");
                else
                if (NetworkInterfaceList.isMosesInterface(ifaceName)) proxy.guiShowMessage("common.error.proxy.notconnected.moses", "WARNING");
                }
            }
            proxy.log("getDeviceName: Failed to get device name.", 3);

            // disconnect moves the state back through DISCONNECTING to DISCONNECTED and releases
            // the manager.
            proxy.disconnect(false);
        }
    }










    /**
     * Connects the connection manager and sets up its port mappings; a zero result from
     * setupPortMapping counts as failure. Each exception type shows its own gui message. Every
     * failure finishes the result and returns false with the state at DISCONNECTED, either through
     * disconnect or by setting the state and calling releaseConnManager. True means the manager
     * connected and at least one mapping exists.
     */
    private boolean createSerialSocketController(ConnectionResult result, boolean allowRetry) {
        try {
            NetworkInterfaceList.setLogger(proxy.getLogger());


            proxy.log("createSerialSocketController: Connecting reference socket...", 2);
            proxy.connManager.connect(allowRetry);
            proxy.log("createSerialSocketController: Reference socket connected", 2);


            // Set before the mapping check, so a later mapping failure leaves it true.
            proxy.startupSafe = true;


            if (0 == proxy.connManager.setupPortMapping()) {

                proxy.log("createSerialSocketController: No port mappings in configuration file: .../lib/sdkme.properties" ,3);
                proxy.log("createSerialSocketController: Add port mappings using the format: port.sstcpmap.tcpip.XXX: YYY" ,3);

                if (proxy.showMessages) proxy.guiShowMessage("common.error.proxy.noportmappings", "WARNING");

                proxy.disconnect(false);
                result.finish();
                return false;
            }

        } catch (ESLIPConnectionInUseException e) {
            proxy.log("createSerialSocketController: ESLIPConnectionInUseException opening ESLIP connection: " + e.toString(), 3);

            proxy.log("createSerialSocketController: Connection failed because the port is in use by (" + e.getOwner() + ") portname=" + e.getPortName(), 3);
            // This branch calls gui.showMessage directly, with the owner and port as details,
            // instead of going through guiShowMessage.
            if (proxy.showMessages) proxy.gui.showMessage("common.error.proxy.portinuse", e.getOwner() + " (" + e.getPortName() + ")", "WARNING");

            // reset connect state and release connection manager
            proxy.setConnectionState(ConnectionStatus.DISCONNECTED);
            proxy.log("createSerialSocketController: Releasing connection manager...", 2);
            proxy.releaseConnManager();
            result.finish();
            return false;
        }
        catch (ESLIPConnectionException e) {
            proxy.log("createSerialSocketController: ESLIPConnectionException opening ESLIP connection: " + e.toString(), 3);

            if (proxy.showMessages) {
            // COM1 gets an informational message; any other interface name gets a warning.
            if ("COM1".equalsIgnoreCase(proxy.getSerialParameters().getInterfaceName()))
                    proxy.guiShowMessage("common.error.proxy.notconnected.com.default", "INFORMATION");
            else
                    proxy.guiShowMessage("common.error.proxy.notconnected.com", "WARNING");
            }
            proxy.setConnectionState(ConnectionStatus.DISCONNECTED);
            proxy.log("createSerialSocketController: Releasing connection manager...", 2);
            proxy.releaseConnManager();
            result.finish();
            return false;
        }catch (IOException e) {
            proxy.log("createSerialSocketController: IOException opening TCP/IP Socket: " + e.toString(), 3);

            if (proxy.showMessages) {
                proxy.guiShowMessage("common.error.proxy.portinuse", e.getMessage(), "WARNING");
            }
            // This branch uses disconnect, which sets the states and releases the manager in one
            // call.
            proxy.disconnect(false);
            result.finish();
            return false;
        }  catch (TCPIPConnectionException e) {
            proxy.log("createSerialSocketController: TCPIPConnectionException opening TCP/IP Socket: " + e.toString(), 3);

            showMessageConnectionFailed();
            proxy.log("createSerialSocketController: Releasing connection manager...", 2);
            proxy.releaseConnManager();
            result.finish();
            return false;
        } catch (LocalInterfaceNotOkLocalLinkException e) {
            proxy.log("createSerialSocketController: LocalInterfaceNotOkLocalLinkException opening TCP/IP Socket: " + e.toString(), 3);
            showMessageLocalInterfaceNotOkLocalLink(e.getInterfaceName(), e.getInterfaceAddress());
            proxy.log("createSerialSocketController: Releasing connection manager...", 2);
            proxy.releaseConnManager();
            result.finish();
            return false;
        }    catch (RemoteDeviceNotFoundException e) {
                proxy.log("createSerialSocketController: RemoteDeviceNotFoundException opening TCP/IP Socket: " + e, 3);
                showMessageRemoteDeviceNotFound();
                proxy.log("createSerialSocketController: Releasing connection manager...", 2);
                proxy.releaseConnManager();
                result.finish();
                return false;
            }
        proxy.log("createSerialSocketController: Reference socket connected", 2);
        return true;
        }

    /**
     * Checks in the order USB, Bluetooth, isMosesInterface, COM, with an unknown-interface message
     * as the fallback. The state is reset to DISCONNECTED even when messages are suppressed.
     */
    private void showMessageConnectionFailed() {
        if (proxy.showMessages) {
          if ( proxy.getSerialParameters() == null || proxy.getSerialParameters().getInterfaceName() == null)
                    proxy.guiShowMessage("common.error.proxy.notconnected.unknown", "WARNING");
          else {
          String ifaceName = proxy.getSerialParameters().getInterfaceName();

          if ( NetworkInterfaceList.isSonyEricssonUSBInterface(ifaceName)) proxy.guiShowMessage("common.error.proxy.notconnected.usb", "WARNING");
                else
          if ( NetworkInterfaceList.isBluetoothInterface(ifaceName)) proxy.guiShowMessage("common.error.proxy.notconnected.bt", "WARNING");
              else
          if ( NetworkInterfaceList.isMosesInterface(ifaceName)) proxy.guiShowMessage("common.error.proxy.notconnected.moses", "WARNING");
                else
          if ( NetworkInterfaceList.isComPortInterface(ifaceName)) proxy.guiShowMessage("common.error.proxy.notconnected.com", "WARNING");
              else proxy.guiShowMessage("common.error.proxy.notconnected.unknown", "WARNING");
          }
      }
      proxy.setConnectionState(ConnectionStatus.DISCONNECTED);
    }

    /**
     * A null or empty name shows the message without details. Otherwise the details give the name
     * and the host name of its address, so interfaceAddress must be non-null whenever a name is
     * passed. getHostName may perform a reverse name lookup. The state is reset either way.
     */
    private void showMessageLocalInterfaceNotOkLocalLink(String interfaceName, InterfaceAddress interfaceAddress) {
        if (proxy.showMessages) {
            if (interfaceName == null || interfaceName.isEmpty()) {
                proxy.guiShowMessage("proxy.error.local.interface.not.ok.local.link", "WARNING");
            } else {
                String interfaceInfo = "\n\ninterfaceName="+interfaceName+"\naddress="+interfaceAddress.getAddress().getHostName();
                proxy.guiShowMessage("proxy.error.local.interface.not.ok.local.link", interfaceInfo, "WARNING");
            }
        }
    proxy.setConnectionState(ConnectionStatus.DISCONNECTED);
}

    /**
     * Resets the state whether or not the message is shown.
     */
    private void showMessageRemoteDeviceNotFound() {
        if (proxy.showMessages){
            proxy.guiShowMessage("proxy.error.no.device.found", "WARNING");
      }
      proxy.setConnectionState(ConnectionStatus.DISCONNECTED);
    }

    /**
     * Checks that the saved interface still exists and replaces it if not. A name other than COM1
     * is looked up among COM ports or filtered IP interfaces. If it is missing, or the name is
     * null or COM1, updateTcpInterface runs over freshly filtered IP interfaces, falling back to a
     * forced updateComPort. Returns the IP list fetched last, or null when none was fetched or
     * serialParameters is null.
     */
    private ArrayList updateInterfaceIfNotAvailable() throws LocalInterfaceNotOkLocalLinkException{

        ArrayList ipInterfaceList = null;
        boolean ipInterfacesFetched = false;
        boolean interfaceFound = false;
        String[] availablePorts=null;
        boolean availablePortsFetched = false;
        NetworkInterfaceList.setLogger(proxy.getLogger());

        // With null parameters the method returns null, and checkForUnconfiguredInterfaces then
        // skips its check because it tests for null parameters too.
        if (proxy.getSerialParameters() == null) {

            proxy.log("Connecting... Failed to get parameters.", 3);
            return null;

        }

        String loc_interfaceName = proxy.getSerialParameters().getInterfaceName();
        proxy.log("Connecting... Updating interface/port if current not available... currentInterfaceName ="+loc_interfaceName, 0);
        if (loc_interfaceName!= null && !loc_interfaceName.equals("COM1")) {
            if (NetworkInterfaceList.isComPortInterface(loc_interfaceName)) {
                if (!availablePortsFetched) {
                    try {
                        CommPortList.setLogger(proxy.getLogger());
                        availablePorts = CommPortList.getAvailablePorts(true);
                        availablePortsFetched = true;
                    } catch (IOException e) {
                        proxy.log("Getting updated port... Could not get available ports. Exception="+e.getMessage(), 2);
                    }
                }
                interfaceFound = CommPortList.portExists(loc_interfaceName, availablePorts);
            } else {
                if (!ipInterfacesFetched) {
                    proxy.log("Connecting... Updating interface/port if current not available... Getting IP-interfaces", 0);
                    ipInterfaceList = getLocalIpInterfaces();
                    ipInterfacesFetched = true;
                }
                if (ipInterfaceList != null) {
                    proxy.log("Connecting... Updating interface/port if current not available... No. of IP-interfaces="+ipInterfaceList.size(), 0);

                    Iterator iterator = ipInterfaceList.iterator();

                    while (iterator.hasNext() && !interfaceFound) {
                        NetworkInterfaceList.IpConfigInterface tmpIpConfigInterface = (NetworkInterfaceList.IpConfigInterface) iterator.next();

                        // Matches against the interface description, not its name.
                        if (tmpIpConfigInterface.description.equals(loc_interfaceName)) {
                            interfaceFound = true;
                        }
                    }
                }
            }

            if (interfaceFound) {
                proxy.log("Connecting... Updating interface/port if current not available... Interface/port found matching current interface="+loc_interfaceName, 0);
                proxy.guiSetInterfaceName();

            } else {
                proxy.log("Connecting... Updating interface/port if current not available... No interface/port found matching current interface="+loc_interfaceName, 1);
                // A fresh filtered list is fetched for the match and replaces the one read above.
                ipInterfaceList = getLocalIpInterfaces();
                ipInterfacesFetched = true;
                boolean isTcpUpdated = proxy.updateTcpInterface(ipInterfaceList);
                if (!isTcpUpdated) {
                    proxy.log("Connecting... No interface found. Trying to find a better com-port... current interface="+proxy.getSerialParameters().getInterfaceName(), 0);

                    try {
                        availablePorts = CommPortList.getAvailablePorts(true);
                        availablePortsFetched = true;
                    } catch (IOException e) {
                        proxy.log("Getting updated port... Could not get available ports. Exception="+e.getMessage(), 2);
                    }

                    // Passing true lets getUpdatedPort replace a name other than COM1. If the port
                    // listing failed, availablePorts is null and no port is chosen.
                    proxy.updateComPort(availablePorts, true);

                }

            }


        } else {
            proxy.log("Connecting... Update needed! Getting ip interfaces...", 0);
            ipInterfaceList = getLocalIpInterfaces();
            proxy.log("Connecting... Ip interfaces gotten. No.="+ipInterfaceList.size(), 0);
            ipInterfacesFetched = true;
            boolean isTcpUpdated  = proxy.updateTcpInterface(ipInterfaceList);
            if (!isTcpUpdated) {
                proxy.log("Connecting... No interface found. Trying to find a better com-port... current interface="+proxy.getSerialParameters().getInterfaceName(), 0);

                try {
                    CommPortList.setLogger(proxy.getLogger());
                    availablePorts = CommPortList.getAvailablePorts(true);
                    availablePortsFetched = true;
                } catch (IOException e) {
                    proxy.log("Getting updated port... Could not get available ports. Exception="+e.getMessage(), 2);
                }
                proxy.updateComPort(availablePorts, true);

             }
        }
        return ipInterfaceList;
    }

    /**
     * Reads all IP interfaces from NetworkInterfaceList and filters them in place; the same list
     * object is returned.
     */
    private ArrayList<NetworkInterfaceList.IpConfigInterface> getLocalIpInterfaces() throws LocalInterfaceNotOkLocalLinkException {
        ArrayList<NetworkInterfaceList.IpConfigInterface> ipInterfaceList;

        ipInterfaceList = NetworkInterfaceList.getIPInterfaces(false);
        proxy.log("Getting Local IP interfaces.... No. of interfaces="+ipInterfaceList.size(), 0);
        filterInterfaces(ipInterfaceList);
        proxy.log("Getting Local IP interfaces.... After filtering no. of interfaces="+ipInterfaceList.size(), 0);


        proxy.log("Getting Local IP interfaces... Returning ("+ipInterfaceList.size()+") IP interfaces ...", 0);
        return ipInterfaceList;
    }

    /**
     * Removes interfaces matched by isMosesInterface that fail isMosesRunning, and Bluetooth
     * interfaces that fail isBluetoothConnected. All other interfaces are kept without any check.
     * Each continue skips the shared iterator.remove at the end of the loop.
     */
    private void filterInterfaces(ArrayList<NetworkInterfaceList.IpConfigInterface> ipInterfaceList) {
        NetworkInterfaceList.IpConfigInterface tmpIpConfigInterface;
        Iterator iterator = ipInterfaceList.iterator();

        while (iterator.hasNext() ) {
            tmpIpConfigInterface = (NetworkInterfaceList.IpConfigInterface) iterator.next();
            proxy.log("Filter interfaces... Checking interface="+tmpIpConfigInterface.description, 0);

            if (NetworkInterfaceList.isMosesInterface(tmpIpConfigInterface.description)) {
                // This check opens and closes a test connection for each matching interface, so
                // filtering takes as long as those connects.
                if (isMosesRunning(tmpIpConfigInterface.description, "127.0.0.1")) continue;
                proxy.log("Filter interfaces... Removing non running Moses interface="+tmpIpConfigInterface.description, 2);
            }	else if (NetworkInterfaceList.isBluetoothInterface(tmpIpConfigInterface.description)) {
                if (isBluetoothConnected(tmpIpConfigInterface)) continue;
                proxy.log("Filter interfaces... Removing non connected bluetooth interface="+tmpIpConfigInterface.description, 2);
            }	else {
                continue;
            }
            iterator.remove();
        }
    }

    /**
     * The test target is InetAddress.getLocalHost(). If the local host name cannot be resolved,
     * the result is false.
     */
    private boolean isMosesRunning(String interfaceName, String inetAddressString) {
        proxy.log("isMosesRunning:... interfaceName="+interfaceName+" inetAddressString="+inetAddressString, 1);
        InterfaceAddress interfaceAddress = NetworkInterfaceList.getInterfaceAddress(interfaceName);
        proxy.log("isMosesRunning: Getting deviceIPAddress... interfaceAddress="+interfaceAddress, 0);

        InetAddress deviceIPAddress;
        try {
            deviceIPAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            proxy.log("isMosesRunning: Failed to get/verify Moses ip address. UnknownHostException="+e, 3);
            return false;
        }

        return isConnectionPossible(interfaceAddress, deviceIPAddress);
    }

    /**
     * True when the reference socket returns a socket for the address pair. In both cases the
     * socket and the reference socket are closed, so the check leaves no connection open. A close
     * failure is only logged and does not change the result.
     */
    private boolean isConnectionPossible(InterfaceAddress	interfaceAddress, InetAddress	deviceIPAddress) {

        proxy.log("isConnectionPossible: Starting... interfaceAddress="+interfaceAddress+" deviceIPAddress="+deviceIPAddress, 0);


        ReferenceSocket refSocket = null;

        Socket soc = null;
        boolean result = true;
        refSocket = TcpipResourceFactory.getReferenceSocket((DisconnectListener) SerialProxy.getInstance());
        proxy.log("isConnectionPossible: Trying to connect... Connecting local interface("+interfaceAddress+") to deviceIPAddress="+deviceIPAddress+" ref.socket="+refSocket, 0);
        soc = refSocket.connect(interfaceAddress, deviceIPAddress, false);

        if(null == soc) {
            proxy.log("isConnectionPossible: No. refSocket="+refSocket+" Closing reference socket!", 0);
            result = false;
            disconnectRefSocket(refSocket);
        } else {
            proxy.log("isConnectionPossible: Yes. refSocket"+refSocket+" Socket="+soc, 0);
            proxy.log("isConnectionPossible: Tries to close socket... soc="+soc, 0);
            try {
                soc.close();
            } catch (IOException e) {
                proxy.log("isConnectionPossible: Failed to close socket="+soc+" IOException="+e, 3);
            }
            disconnectRefSocket(refSocket);
        }

        return result;
    }





    private void disconnectRefSocket(ReferenceSocket refSocket) {
        if (refSocket != null) {
            proxy.log("disconnectRefSocket: disconnecting reference socket...", 0);
            refSocket.disconnect();
            refSocket = null;
        }
    }

    private boolean isBluetoothConnected(NetworkInterfaceList.IpConfigInterface	ipInterface) {
        proxy.log("isBluetoothConnected:... ipInterface="+ipInterface, 1);
        InterfaceAddress interfaceAddress = NetworkInterfaceList.getInterfaceAddress(ipInterface.description);
        String deviceIPAddress = NetworkInterfaceList.getDeviceIp(ipInterface.description);
        InetAddress inetAddress = null;
        proxy.log("isBluetoothConnected... ipInterface="+ipInterface+" with interfaceAddress="+interfaceAddress+" has deviceIP="+deviceIPAddress, 0);


        if (deviceIPAddress != null && !deviceIPAddress.equals("0.0.0.0")) {
            proxy.log("isBluetoothConnected... Trying to verify device ip="+deviceIPAddress, 0);
            try {
                inetAddress = InetAddress.getByName(deviceIPAddress);
            } catch (UnknownHostException e) {
                proxy.log("isBluetoothConnected: Failed to get/verify bluetooth ip address. UnknownHostException="+e, 3);
                return false;
            }
            proxy.log("isBluetoothConnected... Verified! device ip="+inetAddress, 0);

            return true;	}
        proxy.log("isBluetoothConnected... Bluetooth-interface not connected! ipInterface="+ipInterface, 0);

        return false;
    }


    /**
     * Runs only for an IP interface or for COM1; other COM ports are skipped. If
     * NetworkInterfaceList reports an unconfigured interface, it shows the dhcp message with that
     * interface's name and description even when messages are suppressed. It then sets
     * DISCONNECTED, finishes the result and returns true.
     */
    private boolean checkForUnconfiguredInterfaces(SerialProxy.ConnectionResult result, ArrayList<NetworkInterfaceList.IpConfigInterface>	 ipInterfaceList) {
        NetworkInterfaceList.setLogger(proxy.getLogger());
        if(proxy.getSerialParameters() != null && proxy.getSerialParameters().getInterfaceName() != null && (!NetworkInterfaceList.isComPortInterface(proxy.getSerialParameters().getInterfaceName()) || proxy.getSerialParameters().getInterfaceName().equals("COM1")))   {
            if (ipInterfaceList == null) {
                proxy.log("Detecting unconfigured IP interfaces... Check for unconfigured interfaces. interfaceList==null", 1);
            } else {
                proxy.log("Detecting unconfigured IP interfaces... Check for unconfigured interfaces. interfaceList.size()="+ipInterfaceList.size(), 1);
            }

            String currentInterfaceName = proxy.getSerialParameters().getInterfaceName();
            NetworkInterfaceList.IpConfigInterface ipInterface = NetworkInterfaceList.detectUnconfiguredInterfaces(currentInterfaceName,ipInterfaceList, false);
            if (ipInterface != null) {
                proxy.log("Connecting... Detected unconfigured IP interfaces. Interface="+ipInterface.description, 3);
                proxy.guiShowMessage("common.error.proxy.dhcp","\n\nNetwork Connection Name:\n"+ipInterface.name+"\nDevice Name:\n"+ipInterface.description, "WARNING");
                proxy.setConnectionState(ConnectionStatus.DISCONNECTED);
                result.finish();
                return true;
            }
        } else {
            proxy.log("No detection of unconfigured interfaces will be done as the connect attempt is on a com-port!", 2);
        }
        return false;
    }

    }

    /**
     * Completion flag for one connect attempt. finish returns the same object so the call can be
     * chained.
     */
    class ConnectionResult {
        public boolean isFinished = false;

        public ConnectionResult finish() {
            isFinished = true;
            return this;
        }
    }

    /*
     * The possible states of the connection.
     */
    public static enum ConnectionStatus {
        /**
         * disconnect handles SENDING and RECEIVING like CONNECTED, while getAttribute reports them
         * as not connected.
         */
        DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, SENDING, RECEIVING
    };

     /**
      * Detail text from the last guiShowMessage call, read on the gui thread together with
      * errorTextA and messageType.
      */
     static String messageDetail;

     static public boolean isFlagSet() {
        return flagSet ;
    }

    static public void setFlagSet(boolean flagSetting) {
        flagSet = flagSetting;
    }


}
