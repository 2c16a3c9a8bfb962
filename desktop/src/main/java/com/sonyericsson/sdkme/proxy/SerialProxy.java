/*
 * Runs the desktop connection proxy, which links a device to local tools through a
 * ConnectionManager. It reads settings and command-line flags, chooses a local IP interface or COM
 * port, and connects or disconnects on a background worker. Every state change goes to the SWT GUI
 * and to JMX notification listeners. It also listens to a remote SDK service MBean and reacts to
 * "deviceAvailable" and "deviceUnavailable" notifications, and it exposes itself as an MBean with
 * a read-only "connected" attribute. State is shared through the volatile connectionState and
 * static fields (instance, phoneName, phone, the message texts); connect and disconnect are
 * synchronized, and connect only proceeds from DISCONNECTED.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Phone;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.common.Util;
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
import com.sonyericsson.sdkme.tools.ProxyLauncher;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.exception.CommandException;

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
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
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
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.eclipse.swt.widgets.Display;

/**
 * Controlling class for serial communication
 */
public class SerialProxy extends Thread implements DisconnectListener, NotificationListener, DynamicMBean, NotificationEmitter {

	/**
	 * JMX objects
	 */
	private JMXConnector connector;
	/**
	 * Connection to the remote SDK service's MBean server, set by registerForSemcSdkNotifications;
	 * init only reads the device address when both this and connector are non-null.
	 */
	private MBeanServerConnection mBeanServerConnection;
	/**
	 * Read by handleNotification to decide whether an availability notification changes anything;
	 * it is set from outside through setDeviceAvailable and cleared on "deviceUnavailable".
	 */
	private boolean deviceAvailable = false;

	/**
	 * JMX notification listeners
	 */
	private List<NotificationListener>      notificationListeners;
	/**
	 * One handback per listener, keyed by the listener itself; adding the same listener again
	 * replaces its handback.
	 */
	private Map<NotificationListener,Object> notificationListenerHandbacks;
	/**
	 * Incremented once per notifyJMXListeners round, so every listener in one round gets the same
	 * sequence number.
	 */
	private long notificationSequenceNumber = 0;

	/**
	 * Sets up the JMX interface of the Connection Proxy.
	 */
	private void setupJMX() {
		// Builds a private MBeanServer, registers this object under one name in both that server
		// and the platform server, creates an RMI registry and starts a connector server bound to
		// the private server. Every checked failure becomes a RuntimeException with the cause
		// attached, and both constructors catch it and only log it.
		try {
			logger.log("Setting up JMX interfaces for Connection Proxy.", 0);
			MBeanServer mBeanServer;
			// A separate server is needed because the remote connector below publishes this one,
			// not the platform server.
			mBeanServer = MBeanServerFactory.createMBeanServer();
			ObjectName connectionProxyObjectName = new ObjectName("com.sonyericsson.sdk.mbean:type="+ "connectionProxy");
			mBeanServer.registerMBean(this, connectionProxyObjectName);
			// Registering in two distinct servers under the same ObjectName is allowed; a second
			// SerialProxy in the same JVM fails here with InstanceAlreadyExistsException.
			ManagementFactory.getPlatformMBeanServer().registerMBean(this, connectionProxyObjectName);
			// The registry port comes from connection.proxy.jmxport and defaults to 8888; a
			// non-numeric value throws NumberFormatException, which is unchecked and reaches the
			// constructor's catch. The result of list() is discarded.
			LocateRegistry.createRegistry(Integer.parseInt(Util.getConfigSetting("connection.proxy.jmxport", "8888")), null, Util.LOCAL_JMX_SOCKETS).list();
			JMXServiceURL url = new JMXServiceURL(Util.getConnectionProxyJMXURL());
			// The connector server's sockets come from the same LOCAL_JMX_SOCKETS factory as the
			// registry, and it serves the private mBeanServer.
			JMXConnectorServer connectorService = JMXConnectorServerFactory.newJMXConnectorServer(url,
					Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, Util.LOCAL_JMX_SOCKETS), mBeanServer);
			connectorService.start();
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

	/* (non-Javadoc)
	 * @see javax.management.DynamicMBean#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		// "connected" is the only attribute; it is true only for CONNECTED, so CONNECTING,
		// SENDING, RECEIVING and DISCONNECTING all read as false.
		if("connected".equals(attribute)) {
			return ConnectionStatus.CONNECTED.equals(getConnectionState());
		} else {
			throw new AttributeNotFoundException("Cannot find attribute '"+attribute+"'");
		}
	}

	/* (non-Javadoc)
	 * @see javax.management.DynamicMBean#setAttribute(javax.management.Attribute)
	 */
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		// No attribute is writable, so every set request fails.
		throw new AttributeNotFoundException("No such attribute available for setting.");
	}

	/* (non-Javadoc)
	 * @see javax.management.DynamicMBean#getAttributes(java.lang.String[])
	 */
	public AttributeList getAttributes(String[] attributes) {
		// The requested names are ignored and the list always holds the single "connected"
		// attribute.
		return new AttributeList(Arrays.asList(new Attribute("connected", ConnectionStatus.CONNECTED.equals(getConnectionState()))));
	}

	/* (non-Javadoc)
	 * @see javax.management.DynamicMBean#setAttributes(javax.management.AttributeList)
	 */
	public AttributeList setAttributes(AttributeList attributes) {
		// An empty result list means no attribute was set.
		return new AttributeList();
	}

	/* (non-Javadoc)
	 * @see javax.management.DynamicMBean#invoke(java.lang.String, java.lang.Object[], java.lang.String[])
	 */
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		// The MBean declares no operations, so every invocation fails with the action name in the
		// message.
		throw new MBeanException(new Exception("Cannot find action with name '"+actionName+"'"));
	}

	/* (non-Javadoc)
	 * @see javax.management.DynamicMBean#getMBeanInfo()
	 */
	public MBeanInfo getMBeanInfo() {
		// One attribute: readable, not writable, and not an "is" getter.
		MBeanAttributeInfo[] mBeanAttributeInfos = new MBeanAttributeInfo[] {
			new MBeanAttributeInfo("connected", Boolean.class.getName(), "The connection state for the Connection Proxy", true, false, false)
		};
		// An empty operations array matches invoke, which rejects every action.
		MBeanOperationInfo[] mBeanOperationInfos = new MBeanOperationInfo[0];
		// Declares a "connectionStatusChanged" notification with no class name; the notifications
		// actually sent carry "true" or "false" as their type.
		MBeanNotificationInfo[] mBeanNotificationInfos = new MBeanNotificationInfo[] {
			new MBeanNotificationInfo(null, "connectionStatusChanged", "Notification when the connection status changes.")
		};
		return new MBeanInfo("connectionProxy", "Connection Proxy for Sony Ericsson devices.", mBeanAttributeInfos, new MBeanConstructorInfo[0], mBeanOperationInfos, mBeanNotificationInfos, null);
	}

	/* (non-Javadoc)
	 * Sends a notification to all the registered listeners.
	 */
	private void notifyJMXListeners() {
		// Iterates over a copy of the synchronized list, so a listener that adds or removes
		// listeners inside its callback does not break the loop. The type string is the connected
		// flag as text: state CONNECTING sends type "false", CONNECTED sends "true".
		notificationSequenceNumber++;
		long timestamp = System.currentTimeMillis();
		for (NotificationListener notificationListener : new ArrayList<NotificationListener>(notificationListeners)) {
			Object handback = notificationListenerHandbacks.get(notificationListener);
			String type = Boolean.valueOf(ConnectionStatus.CONNECTED.equals(getConnectionState())).toString();
			notificationListener.handleNotification(new Notification(type, "CONNECTION_PROXY", notificationSequenceNumber, timestamp), handback);
		}
	}

	/* (non-Javadoc)
	 * @see javax.management.NotificationEmitter#removeNotificationListener(javax.management.NotificationListener, javax.management.NotificationFilter, java.lang.Object)
	 */
	public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws ListenerNotFoundException {
        // The filter and handback arguments are ignored; a listener that was never added is a
        // no-op rather than a ListenerNotFoundException.
        notificationListeners.remove(listener);
        notificationListenerHandbacks.remove(listener);
	}

	/* (non-Javadoc)
	 * @see javax.management.NotificationBroadcaster#addNotificationListener(javax.management.NotificationListener, javax.management.NotificationFilter, java.lang.Object)
	 */
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
			throws IllegalArgumentException {
        // The filter is ignored, so each listener gets every notification; adding the same
        // listener twice puts it in the list twice, and it is then called twice per round.
        notificationListeners.add(listener);
        notificationListenerHandbacks.put(listener, handback);
	}

	/* (non-Javadoc)
	 * @see javax.management.NotificationBroadcaster#removeNotificationListener(javax.management.NotificationListener)
	 */
	public void removeNotificationListener(NotificationListener listener)
			throws ListenerNotFoundException {
		// List.remove drops one occurrence; this overload leaves the handback map unchanged.
		notificationListeners.remove(listener);
	}

	/* (non-Javadoc)
	 * @see javax.management.NotificationBroadcaster#getNotificationInfo()
	 */
	public MBeanNotificationInfo[] getNotificationInfo() {
		// Reports a "deviceAddressChanged" notification type, separate from the one listed in
		// getMBeanInfo.
		return new MBeanNotificationInfo[] {
				new MBeanNotificationInfo(null, "deviceAddressChanged", "Notification about changes of the device address.")
		};
	}

	/**
	 * Sets whether a device is available.
	 */
	public void setDeviceAvailable(boolean deviceAvailable) {
		this.deviceAvailable = deviceAvailable;
	}

	/**
	 * Handle returned at once by connect and polled by scan; it is marked finished either by
	 * connect's early return or by the worker on the paths shown before it returns.
	 */
	class ConnectionResult {
		public boolean isFinished = false;

		/**
		 * Marks the connection procedure as finished.
		 * @return this connection result for convenience
		 */
		public ConnectionResult finish() {
			isFinished = true;
			return this;
		}
	}

	/**
	 * Startup is handed to GUI together with the raw command-line arguments.
	 */
	public static void main(String[] args) {
		new GUI(args);
	}

	/**
	 * Connection states
	 */
	public enum ConnectionStatus {
		/**
		 * getConnectionStateName maps text back to these constants by exact name.
		 */
		DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, SENDING, RECEIVING
	}

	/**
	 * Last SerialProxy constructed; both constructors set it, and isConnectionPossible passes it
	 * to TcpipResourceFactory.
	 */
	private static SerialProxy instance = null;

	/**
	 * Properties
	 */
	Properties configProperties = null;

	/**
	 * Serial parameters
	 */
	private SerialParameters serialParameters = null;

	/**
	 * Autoconnect from command line
	 */
	private int autoConnectCmdLine = AC_NOT_SPECIFIED;
	/**
	 * Three-way value: NOT_SPECIFIED makes shouldAutoConnect fall back to the connect.startup
	 * setting, while the other two override it.
	 */
	private static final int AC_NOT_SPECIFIED = 0;
	private static final int AC_AUTO_CONNECT = 1;
	private static final int AC_NOT_AUTO_CONNECT = 2;

	/**
	 * Start IPProvider from command line
	 */
	private int ipproviderCmdLine = IPS_NOT_SPECIFIED;
	/**
	 * Same three-way encoding, set by processFlags from "-startipprovider:".
	 */
	private static final int IPS_NOT_SPECIFIED = 0;
	private static final int IPS_START = 1;
	private static final int IPS_NOT_START = 2;

	/**
	 * The GUI
	 */
	GUI gui = null;
	/**
	 * Set to Display.getDefault() by the GUI constructor; the UI calls in this class go through
	 * gui.display instead.
	 */
	Display display;

	/**
	 * Logger
	 */
	private Logger logger = Logger.getLogger();

	/**
	 * Shutdown/startup safety
	 */
	boolean shutdownSafe = false;
	/**
	 * Becomes true once the reference socket connects in createSerialSocketController;
	 * shutdownSafe becomes true after each completed disconnect.
	 */
	boolean startupSafe = false;

	/**
	 * Connection manager
	 */
	private ConnectionManager connManager = null;

	/**
	 * Current connection state
	 */
	volatile ConnectionStatus connectionState = ConnectionStatus.DISCONNECTED;

	/**
	 * Bytes sent
	 */
	int bytesSent = 0;

	/**
	 * Bytes received
	 */
	int bytesReceived = 0;

	/**
	 * Whether the user requested non-slip data to be shown
	 */
	private boolean showNonSlipData = false;

	/**
	 * The setting to use when performing a scan
	 */
	private String scanPortSetting = null;

	/**
	 * Thrown error or not
	 */
	private static boolean abnormalThreadTermination = false;

	/**
	 * Texts and type of the message dialog to show
	 */
	static String messageName;
	static String additionalInfo;
	static String messageType;


	/**
	 * Whether to show error dialogs or not
	 */
	private boolean showErrorDialogs = true;

	/**
	 * Timestamps for last actions
	 */
	private long lastReceivedTimestamp;
	private long lastSendTimestamp;

	// -------------------------------------------------------------------------

	/**
	 * Constructor
	 */
	public SerialProxy() {
		// Sets the singleton before anything else. This constructor leaves gui, configProperties
		// and serialParameters null and does not call init, so only the JMX and notification parts
		// work after it.
		instance = this;

		try {
			// A registration failure is only logged; connector and mBeanServerConnection may then
			// stay null.
			registerForSemcSdkNotifications();
		} catch (Exception e) {
		    Logger.getLogger().log("Error when registering on the SEMC SDK Service. Is the service alive? " + e, 0);
		}

		try {
			/* Setup JMX too */
			notificationListeners = Collections.synchronizedList(new ArrayList<NotificationListener>());
			notificationListenerHandbacks = Collections.synchronizedMap(new HashMap<NotificationListener, Object>());
			setupJMX();
		} catch (Exception e) {
			Logger.getLogger().log("Failed to setup JMX while starting connection proxy! " + e, 3);
		}
	}

	@Override
	public void handleNotification(Notification notification, Object handback) {
		// Configuration is reloaded on every notification, so a changed autoconnect setting takes
		// effect without a restart.
		Util.clearConfig();
		boolean shouldAutoconnect = Boolean.valueOf(Util.getConfigSetting("connection.proxy.autoconnect", "true"));

		log("Received a notification from the SEMC SDK Service: " + notification.getType(), 0);
		String type = notification.getType();
		// A "deviceAvailable" notification connects only if the device was not already marked
		// available and autoconnect is on. Any other type except "deviceUnavailable" is only
		// logged.
		if("deviceAvailable".equals(type)) {
			if(!deviceAvailable) {
				if(shouldAutoconnect) {
					// No dialogs and no retry. The call returns at once; if the proxy is not
					// DISCONNECTED it just returns a finished result.
					connect(false, false);
				}
			}
			log("Setting device as available.", 0);
		} else if("deviceUnavailable".equals(type)) {
			// Disconnects only if the device was previously marked available, but clears the flag
			// in either case.
			if(deviceAvailable) {
				socketDisconnect();
				log("Device unavailable. Disconnecting...", 0);
			}
			deviceAvailable = false;
		}
	}

	/**
	 * Registers as a notification listener on the JMX interface of the SEMC SDK Service.
	 */
	private void registerForSemcSdkNotifications() {
		try {
			// Connects with a null environment and subscribes this object with no filter and no
			// handback. The checked failures become RuntimeExceptions, which the constructors
			// catch.
			connector = JMXConnectorFactory.newJMXConnector(new JMXServiceURL(Util.getSemcSdkServiceJMXURL()), null);
			connector.connect();
			mBeanServerConnection = connector.getMBeanServerConnection();
			ObjectName ipProviderObjectName = new ObjectName("com.sonyericsson.sdk.mbean:type=semcSdkService");
			mBeanServerConnection.addNotificationListener(ipProviderObjectName, this, null, null);
			log("Registered as a listener on the SEMC SDK Service.", 0);
		} catch (IOException e) {
			throw new RuntimeException("Unable to connect to the SEMC SDK Service.", e);
		} catch (MalformedObjectNameException e) {
			throw new RuntimeException("Unable to connect to the SEMC SDK Service.", e);
		} catch (InstanceNotFoundException e) {
			throw new RuntimeException("Unable to communicate with the SEMC SDK Service.", e);
		}
	}

    @Override
    protected void finalize() throws Throwable {
            super.finalize();
    }

	/**
	 * Steps run in reverse order to registration: remove the listener, drop the connection
	 * reference, then close the connector. Every failure is turned into a RuntimeException.
	 */
	private void unregisterForSemcSdkNotifications() {
		try {
			ObjectName ipProviderObjectName = new ObjectName("com.sonyericsson.sdk.mbean:type=semcSdkService");
			mBeanServerConnection.removeNotificationListener(ipProviderObjectName, this);
			mBeanServerConnection = null;
			connector.close();
			connector = null;
		} catch (MalformedObjectNameException e) {
			throw new RuntimeException("Unable to connect to the SEMC SDK Service.", e);
		} catch (InstanceNotFoundException e) {
			throw new RuntimeException("Unable to communicate with the SEMC SDK Service.", e);
		} catch (ListenerNotFoundException e) {
			throw new RuntimeException("Unable to communicate with the SEMC SDK Service.", e);
		} catch (IOException e) {
			throw new RuntimeException("Unable to communicate with the SEMC SDK Service.", e);
		}
	}

	/**
	 * Constructor
	 * @param args the command line arguments
	 */
	public SerialProxy(String[] args, GUI gui, Display display, Logger logger) {

		// Registration failures are logged and ignored, as in the other constructor.
		try {
			registerForSemcSdkNotifications();
		} catch (Exception e) {
		    Logger.getLogger().log("Error when registering on the SEMC SDK Service. Is the service alive?", 0);
		}

		// The listener collections are created before setupJMX for the same reason as in the
		// no-argument constructor.
		try {
			/* Setup JMX too */
			notificationListeners = Collections.synchronizedList(new ArrayList<NotificationListener>());
			notificationListenerHandbacks = Collections.synchronizedMap(new HashMap<NotificationListener, Object>());
			setupJMX();
		} catch (Exception e) {
		    Logger.getLogger().log("Failed to setup JMX!", 0);
		}

		// Here the singleton is set only after JMX setup, and the passed logger then replaces the
		// default one used by the earlier log calls.
		instance = this;
		this.logger = logger;

		// Read config and process command line
		log("Constructing Connection Proxy...", 1);

		this.display = Display.getDefault();
		this.gui = gui;
		// Configuration must be loaded before init, because initSerialParameters builds
		// SerialParameters from configProperties.
		configProperties = Util.getConfiguration();
		// Flags must be processed before init, because shouldAutoConnect reads autoConnectCmdLine.
		processFlags(args);
		// Instance control listens on port.instancecontrol, default 6079; no reference to the
		// controller is kept here.
		new SerialProxyController(this, Util.getIntConfigSetting("port.instancecontrol", 6079), logger);

		log("Constructing Connection Proxy... Done Processing Flags", 0);

		// Initialise
		init();

		// Needs a non-null gui; this runs only after init has possibly started an asynchronous
		// connect.
		this.gui.setProgramStatus(true);

		log("Constructing Connection Proxy... Done!", 0);
	}

	/**
	 * Initializes the proxy
	 */
	public void init() {
		log("Connection Proxy starting...", 3);

		// Init serial parameters
		initSerialParameters();

		// Set status messages
		setConnectionState(ConnectionStatus.DISCONNECTED);

		// Check if we should autoconnect
		boolean autoConnect = Boolean.valueOf(Util.getConfigSetting("connection.proxy.autoconnect", "true"));

		/*
		 * Autoconnect at start as the settings or -autoconnect: say; else only if the SEMC SDK
		 * Service already reports a device address.
		 */
		if(shouldAutoConnect()) {
			autoConnect();
		} else if(autoConnect && (connector != null) && (mBeanServerConnection != null)) {
			try {
				ObjectName ipProviderObjectName = new ObjectName("com.sonyericsson.sdk.mbean:type=semcSdkService");
				// Any failure here, including a value that is not an InetAddress, is swallowed by
				// the empty catch, and the proxy then stays disconnected.
				InetAddress deviceIP = (InetAddress) mBeanServerConnection.getAttribute(ipProviderObjectName,
						"deviceAddress");
				if (deviceIP != null) {
					autoConnect();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Initialise serial parameters and other default values
	 */
	private void initSerialParameters()
	{
		// Builds defaults from the configuration, then overlays the saved user settings through
		// readConnectionSettings.
		log("Initialising serial parameters...", 2);

		//Initialise values
		serialParameters  = new SerialParameters(configProperties);
		log("Initialising serial parameters... Reading connection settings", 0);
		readConnectionSettings();

		log("Initialising serial parameters... Returning Serial parameter=" + serialParameters, 0);
	}

	/**
	 * Returns false only when NetworkInterfaceList finds no usable interface. If the found
	 * interface's description differs from the current name, the address and name are replaced and
	 * the GUI is refreshed. An exception is logged and still returns true.
	 */
	private boolean updateSerialParametersTcp(ArrayList<NetworkInterfaceList.IpConfigInterface> interfaceList) {
		try{
			NetworkInterfaceList.setLogger(logger);
			NetworkInterfaceList.IpConfigInterface ipConfigInterface = NetworkInterfaceList.getUpdatedInterface(serialParameters.getInterfaceName(), interfaceList);
			if(ipConfigInterface != null) {
				if(!ipConfigInterface.description.equals(serialParameters.getInterfaceName())) {
					log("Updating TCP... Updating to InterfaceName=" + ipConfigInterface.description, 0);
					serialParameters.setInterfaceAddress(ipConfigInterface.ipAddress);
					serialParameters.setInterfaceName(ipConfigInterface.description);
					guiSetInterfaceName();
				}
			} else {
				log("Updating TCP... No interface found. No update will be done!", 0);
				return false;
			}
		} catch(Exception e) {
			log("Exception while updating TCP.", 3);
			log(e.toString(), 0);
		}
		return true;
	}

	/**
	 * Returns false when no port name comes back or it is empty. On success the interface address
	 * is cleared, since a COM port has no IP address. An exception is logged and returns true.
	 */
	private boolean updateSerialParametersCom(String[] ports, boolean forceInterfaceUpdate) {
		try{
			log("Updating COM... No interface found. Trying to find a better com-port... current interface=" + serialParameters.getInterfaceName(), 0);
			String portName = getUpdatedComPort(serialParameters.getInterfaceName(), ports, forceInterfaceUpdate);
			if(portName != null && !portName.equals("")){
				serialParameters.setInterfaceAddress("");
				serialParameters.setInterfaceName(portName);
				guiSetInterfaceName();
			} else {
				log("Updating COM... No update will be done!", 0);
				return false;
			}
		} catch(Exception e) {
			log("Exception while updating COM.", 3);
			log(e.toString(), 0);
			return true;
		}
		return true;
	}

	/**
	 * Acts only when the current name is "COM1" or an update is forced, and needs at least four
	 * ports; otherwise it returns null. It walks the array from the end, counts COM-port entries
	 * and stops after four, returning the last element visited. Example: [COM1, COM3, COM4, COM5,
	 * COM6], all COM ports, visits COM6, COM5, COM4 and COM3, then stops and returns "COM3".
	 */
	private String getUpdatedComPort(String currentPortOrInterfaceName, String[] ports,
			boolean forceInterfaceUpdate)  {
		String port = null;
		int noOfPorts = 0;

		log("Getting updated port... currentPortOrInterfaceName=" + currentPortOrInterfaceName + " forceInterfaceUpdate=" + forceInterfaceUpdate, 0);

		if(currentPortOrInterfaceName != null &&
		  (currentPortOrInterfaceName.equals("COM1")
		 || forceInterfaceUpdate))
		{
			//Try to get a new interface
			if(ports != null && ports.length >= 4)
			{
				for (int i = ports.length-1; i >= 0 && noOfPorts < 4; i--)
				{
					port = ports[i];

					//Pick interface here...
					if(NetworkInterfaceList.isComPortInterface(port))
					{
						noOfPorts += 1;
					}
				}
			}
			else
			{
				log("Getting updated port... availablePorts == null || availablePorts.length < 4", 0);
			}
			log("Getting updated port... Returning port=" + port, 3);
		}
		else
		{
			log("Getting updated port... currentPortOrInterfaceName == null || (!currentPortOrInterfaceName.equals(Constants.DEFAULT_COMM_PORT) && !forceUpdate)", 0);

		}
		return port;
	}

	/**
	 * Automatically connect to a device.
	 * Note: does not overwrite parameters in gui if found.
	 */
	private void autoConnect() {
		// Unlike the notification path, autoconnect shows error dialogs and lets the connection
		// manager retry.
		log("Connection Proxy auto connecting...", 3);

		// Connect Proxy automatically
		connect(true, true);

		log("Connection Proxy: AutoConnect() finnished.", 0);
	}

	/*
	 * Privates
	 */


	/**
	 * Releases the connection manager instance.
	 */
	private void releaseConnectionManager() {
		// The field is cleared before the shared instance is released, so nothing in this object
		// keeps the released manager.
		connManager = null;
		ConnectionManager.releaseInstance();
	}

	/*
	 * Accessors
	 */

	/**
	 * Should we autoconnect?
	 * @return auto connect
	 */
	public boolean shouldAutoConnect() {
		// The command line wins over the settings. Example: "-autoconnect:false" gives
		// AC_NOT_AUTO_CONNECT and returns false even when connect.startup is true.
		return (autoConnectCmdLine == AC_NOT_SPECIFIED)
			? Util.getBooleanSetting("connect.startup", true)
			: (autoConnectCmdLine == AC_AUTO_CONNECT);
	}

	/**
	 * Should we autoconnect?
	 * @return auto connect
	 */
	public boolean shouldAutoConnectProperties() {
		// Reads only the setting and ignores any "-autoconnect:" flag.
		return Util.getBooleanSetting("connect.startup", true);
	}

	/**
	 * @return program status
	 */
	public boolean programStatus() {
		// False when no GUI is attached.
		return gui != null && gui.programStatus();
	}

	/**
	 * Opens message dialog asynchronously
	 * @param messageName
	 * @param additionalInfo
	 * @param type
	 */
	void guiShowMessage(final String messageName, final String additionalInfo, final String type) {
		// The static fields keep only the last message requested. The dialog is queued on the UI
		// thread, so this returns before it is shown, and it needs a non-null gui.
		SerialProxy.messageName = messageName;
		SerialProxy.additionalInfo = additionalInfo;
		SerialProxy.messageType = type;

		gui.display.asyncExec(new Runnable() {
			public void run() {
				gui.showMessage(messageName, additionalInfo, type);
			}
		});
	}

	/**
	 * Opens message dialog asynchronously
	 * @param messageName
	 * @param type
	 */
	void guiShowMessage(String messageName, String type) {
		guiShowMessage(messageName, null, type);
	}

	/**
	 * Processes the flags stored in the string array and updates the
	 * status of relevant member variables
	 * @param args        the flags to process
	 */
	private void processFlags(String[] args) {
		// Matches each argument exactly or by prefix, and a later flag overrides an earlier one.
		// Only values ending in "true" mean true: "-autoconnect:yes" gives AC_NOT_AUTO_CONNECT.
		// Unknown arguments are only logged.
		for (int i = 0; i < args.length; i++) {

			if (args[i].equals("-nonslip")) {
				showNonSlipData = true;
			} else if (args[i].startsWith("-autoconnect:")) {
				autoConnectCmdLine = args[i].endsWith("true") ? AC_AUTO_CONNECT : AC_NOT_AUTO_CONNECT;
			} else if (args[i].startsWith("-startipprovider:")) {
				ipproviderCmdLine = args[i].endsWith("true") ? IPS_START : IPS_NOT_START;
			}
			log("processFlags args[" + i +"] = " + args[i], 3);
		}
		log("processFlags args.length = " + args.length, 0);
	}

	/**
	 * Scans the supplied ports for a device.
	 * @param portsToScan the ports to scan
	 * @param connect whether to reconnect if no device was found
	 * @return the port that resulted in a connection, otherwise null
	 */
	public String scan(String[] portsToScan, final boolean connect) {

		// Tries each port in turn through the normal connect path, using scanPortSetting to make
		// readConnectionSettings target that port. It stops at the first port that reaches
		// CONNECTED, then either reconnects or disconnects and saves any found port as
		// setting.interface.name.
		String result = null;
		try {
			boolean connected = false;
			try {
				// A failed refresh is logged, and the scan goes on with whatever port list is
				// already known.
				CommPortList.refreshAvailablePorts();
			} catch (IOException e) {
				log("Could not refresh available ports. Will try to continue anyway.", 2);
			}

			// The proxy must be DISCONNECTED first, or each connect below would return at once
			// without trying the port.
			disconnect(false);

			log("SCANNING " + portsToScan.length +" PORTS", 3);
			for (int i = 0; (i < portsToScan.length) && (result == null); i++) {
				log("SCANNING " + portsToScan[i], 3);
				// The worker reads this in readConnectionSettings, so it must be set before
				// connect is called.
				scanPortSetting = portsToScan[i];

				ConnectionResult connectionResult = connect(false, false);

				// Busy-waits with yields until the worker or connect's early return marks the
				// result finished.
				while (!connectionResult.isFinished){Thread.yield();}

				log("SCANNING PORT "+portsToScan[i]+": " + connectionState.toString(), 2);

				if (getConnectionState().equals(ConnectionStatus.CONNECTED)) {
					result = portsToScan[i];
					connected = true;
				}
			}

			/* If no connection were established in scan, reconnect */
			if (connect && !connected) {
				connect(false, false);
			}
			else {
				/* Otherwise disconnect */
				disconnect(false);
			}

			if (result != null) {
				Util.setSetting("setting.interface.name", result);
				log("SCANNING RESULT: " + result, 3);
			} else {
				log("SCANNING RESULT = null", 3);
			}

			return result;
		} finally {
			// Runs even if an exception escapes. Clearing scanPortSetting makes isScanning false,
			// and re-setting the same state pushes that change to the GUI and JMX listeners.
			scanPortSetting = null;
			setConnectionState(getConnectionState());
			log("FINISHED SCANNING COMM PORTS.", 3);
		}
	}

	/**
	 * Check if we are scanning
	 * @return scanning or not
	 */
	public boolean isScanning() {
		return (scanPortSetting != null);
	}

	/**
	 * Update serialParameters
	 * Reads new serial parameters from the settings.
	 */
	public void readConnectionSettings() {

		// Order matters: the saved interface and device names are applied first, a scan setting
		// then overrides both, and the baud rate is applied last.
		String interfaceNameSetting = Util.getSetting("setting.interface.name");
		log("Reading connection settings... interfaceNameSetting="+interfaceNameSetting + " serialParameters.getInterfaceName=" + serialParameters.getInterfaceName(), 0);
		if (interfaceNameSetting != null) {
			serialParameters.setInterfaceName(interfaceNameSetting);
		}

		String deviceNameSetting = Util.getSetting("setting.device.name");
		log("Reading connection settings... deviceNameSetting="+deviceNameSetting, 0);
		if (deviceNameSetting != null) {
			serialParameters.setDeviceName(deviceNameSetting);
		}

		log("Reading connection settings... scanPortSetting="+scanPortSetting, 0);
		if (scanPortSetting != null) {
			// The text is split at the first colon: "COM4:dev" gives interface "COM4" and device
			// "dev", while "COM4" alone sets only the interface.
			int devNameIndex = scanPortSetting.indexOf(':');
			if(devNameIndex == -1) {
				serialParameters.setInterfaceName(scanPortSetting);
			} else {
				String interfaceName = scanPortSetting.substring(0, devNameIndex);
				String devName = scanPortSetting.substring(devNameIndex + 1);
				log("Reading connection settings... Scanning... interfaceName=" + interfaceName + " :devName" + devName, 0);
				serialParameters.setInterfaceName(interfaceName);
				serialParameters.setDeviceName(devName);
			}
		}

		String baudRateSetting = Util.getSetting("setting.baud.rate");
		log("Reading connection settings... baudRateSetting="+baudRateSetting, 0);
		if (baudRateSetting != null) {
			serialParameters.setBaudRate(baudRateSetting);
		}
	}

	/**
	 * Starts connecting to the device in a separate thread
	 * @param showDialogs whether to show error dialogs
	 * @param retryIfFailed whether the connection manager should retry
	 * @return the result, marked as finished when the connection procedure is done
	 */
	protected synchronized ConnectionResult connect(boolean showDialogs, boolean retryIfFailed)
	{
		// Synchronized, so two callers cannot both pass the DISCONNECTED check. The returned
		// result is polled by scan and is finished either here or by the worker.
		final ConnectionResult result = new ConnectionResult();
		final boolean retry = retryIfFailed;

		log("SerialProxy.connect() called. State = " + connectionState.toString(), 3);

		// Check connection status
		if (!getConnectionState().equals(ConnectionStatus.DISCONNECTED))
		{
			log("SerialProxy.connect() returning. Must be disconnected before trying to connect to device.", 3);

			// Already finished, so a caller that waits on it does not block.
			return result.finish();
		}

		/* Initialise state values */
		showErrorDialogs = showDialogs;
		// Set directly, without a GUI update, so the state leaves DISCONNECTED before the lock is
		// released and a second connect is refused.
		connectionState = ConnectionStatus.CONNECTING;

		// Connect to phone
		log("SerialProxy.connect() Connecting to device", 3);

		// construct is the body the worker runs once sw.start() is called; its steps are read
		// settings, pick an interface, connect the manager, then confirm by asking the device for
		// its name.
		SwingWorker sw = new SwingWorker() {

			/**
			 * Starts connection procedure in separate thread
			 * @return nothing
			 */
			public Object construct() {
				return connect(result, retry);
			}

			/**
			 * Connects to the set interface at the set baud rate
			 * @param result a ConnectionResult
			 * @return the connected SerialSocketController object or null
			 */
			private Object connect(ConnectionResult result, boolean retry) {

				// Update connection settings
				readConnectionSettings();
				guiSetDeviceNameEmpty();
				// Repeats the state already set by the outer method, this time with the GUI update
				// and the JMX notification.
				setConnectionState(ConnectionStatus.CONNECTING);

				// Create controller
				if(!NetworkInterfaceList.isStaticDeviceIpSet() && !getConnectionParameters(result)) {
					return null;
				}

				// A fresh manager is created for each attempt, and the failure paths release it
				// again.
				connManager = ConnectionManagerFactory.createInstance(SerialProxy.this);
				log("sw.Connecting... Create serial socket controller", 2);
				SerialSocketController ssControl = null;
				if (!createSerialSocketController(result, retry)) {
					return null;
				}

				// Check connection by getting the name of the device
				log("sw.Connecting... Get device name", 2);
				// Sets CONNECTED on success, or disconnects and shows the matching dialog on
				// failure.
				getDeviceName();

				// Return result
				log("sw.Connecting... result.finish()", 2);
				result.finish();
				log("sw.Connecting... returning ssControl", 2);
				return ssControl;
			}

			// Returns false, with the result already finished, when an unconfigured interface was
			// reported or the local interface is not an OK local link.
			private boolean getConnectionParameters(ConnectionResult result) {
				log("Getting connection params: update local interface if not available...", 0);
				try{
					ArrayList<NetworkInterfaceList.IpConfigInterface> interfaceList = updateInterfaceIfNotAvailable();
					log("Getting connection params: check for unconfigured local interfaces...", 0);
					if(checkForUnconfiguredInterfaces(result, interfaceList)){
						return false; //No need to continue...
					}
				} catch(LocalInterfaceNotOkLocalLinkException e) {
					/* Exception opening TCP/IPSocket */
					log("Getting connection params: LocalInterfaceNotOkLocalLinkException opening TCP/IP Socket: " + e, 3);
					showMessageLocalInterfaceNotOkLocalLink(e.getInterfaceName(), e.getInterfaceAddress());

					// Return result
					result.finish();

					// Return fail
					return false;
				}
				log("Getting connection params done.", 0);
				return true;
			}

			// Asks up to five times, sleeping WAIT_ASK_FOR_DEVICE after each empty answer; if all
			// five fail it has slept 5 × 300 = 1500 ms. An interrupt restores the flag and stops
			// retrying.
			protected void getDeviceName() {
				NetworkInterfaceList.setLogger(logger);
				log("getDeviceName: (using about command).", 2);
				phoneName = "";

				int tries = 0;
				while("".equals(phoneName) && tries < 5) {
					tries += 1;
					phoneName = askForPhoneName();
					if("".equals(phoneName)) {
						log("getDeviceName: Try to get device name failed. No. of attempts=" + tries, 2);
						try {Thread.sleep(WAIT_ASK_FOR_DEVICE);} catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
					}
				}

				// A null name, which matchDevice can produce, is replaced by the default.device
				// setting and treated as connected, with a warning.
				if(phoneName == null) {
					log("getDeviceName: Device is not recognized, using " + Util.getConfigSetting("default.device"), 3);
					phoneName = Util.getConfigSetting("default.device");
					if(showErrorDialogs) {
						guiShowMessage("common.error.proxy.notconnected.device.unknown", "WARNING");
					}
				}

				// Any non-empty name, including "Unknown" from an unrecognised reply, counts as a
				// working connection and is saved as setting.device.name.
				if(!"".equals(phoneName)) {
					guiSetPhoneName();
					setConnectionState(ConnectionStatus.CONNECTED);
					Util.setSetting("setting.device.name", phoneName);

					//Update status
					log("getDeviceName: Connection Proxy connected to device '" + phoneName + "' through interface " + getSerialParameters().getInterfaceName(), 3);
				} else {
					//Update status
					if(getSerialParameters() != null) {
						log("getDeviceName: Connection Proxy NOT connected to device through interface " + getSerialParameters().getInterfaceName(), 3);
					}
					else {
						log("getDeviceName: Connection Proxy NOT connected to device.", 3);
					}

					// Connection has failed. Check connection method.
					if(showErrorDialogs) {
						if(getSerialParameters() == null || getSerialParameters().getInterfaceName() == null) {
							guiShowMessage("common.error.proxy.notconnected.unknown", "WARNING");
						} else {
							String interfaceName = getSerialParameters().getInterfaceName();

							if(NetworkInterfaceList.isComPortInterface(interfaceName)) {
								guiShowMessage("common.error.proxy.notconnected.com", "WARNING");
							} else if(NetworkInterfaceList.isSonyEricssonUSBInterface(interfaceName)) {
								guiShowMessage("common.error.proxy.notconnected.usb", "WARNING");
							} else if(NetworkInterfaceList.isBluetoothInterface(interfaceName)) {
								guiShowMessage("common.error.proxy.notconnected.bt", "WARNING");
							} else if(NetworkInterfaceList.isMosesInterface(interfaceName)) {
								guiShowMessage("common.error.proxy.notconnected.moses", "WARNING");
							}
						}
					}

					log("getDeviceName: Failed to get device name.", 3);

					// The state is still CONNECTING, so disconnect goes ahead and closes the
					// manager.
					disconnect(false);
				} //no phone name
			}

			/**
			 * Creates the SerialSocketController
			 * @return true if ok, false if not
			 */
			private boolean createSerialSocketController(ConnectionResult result, boolean retry) {
				// Connects the reference socket (retrying if asked) and requires at least one port
				// mapping. Each failure finishes the result and returns false. The ESLIP and
				// TCP/IP errors set DISCONNECTED and release the manager directly, while a missing
				// mapping and an IOException go through disconnect.
				try {
					NetworkInterfaceList.setLogger(logger);

					log("createSerialSocketController: Connecting reference socket...", 2);
					connManager.connect(retry);

					log("createSerialSocketController: Reference socket connected", 2);
					startupSafe = true;

					// Check that port mappings are configured
					boolean mappingsOK = connManager.setupPortMapping() != 0;

					if(!mappingsOK) {
						log("createSerialSocketController: No port mappings in configuration file: .../lib/sdkme.properties", 3);
						log("createSerialSocketController: Add port mappings using the format: port.sstcpmap.tcpip.XXX: YYY", 3);
						if(showErrorDialogs) {
							guiShowMessage("common.error.proxy.noportmappings", "WARNING");
						}

						disconnect(false);

						// Return result
						result.finish();

						// Return fail
						return false;
					}
				} catch (ESLIPConnectionInUseException e) {
					/* Exception opening ES LIP */
					log("createSerialSocketController: ESLIPConnectionInUseException opening ESLIP connection: " + e.toString(), 3);

					log("createSerialSocketController: Connection failed because the port is in use by ("
							+ e.getOwner() + ") portname="+ e.getPortName(), 3);

					if(showErrorDialogs) {
						// The owner and port name are passed as extra dialog text.
						gui.showMessage("common.error.proxy.portinuse", e.getOwner() + " (" + e.getPortName()+")", "WARNING");
					}

					setConnectionState(ConnectionStatus.DISCONNECTED);
					log("createSerialSocketController: Releasing connection manager...", 2);
					releaseConnectionManager();

					// Return result
					result.finish();

					// Return fail
					return false;
				} catch (ESLIPConnectionException e) {
					/* Exception opening ES LIP */
					log("createSerialSocketController: ESLIPConnectionException opening ESLIP connection: " + e.toString(), 3);

					if(showErrorDialogs)
					{
						// The default port gets an informational message instead of a warning; the
						// comparison ignores case.
						if("COM1".equalsIgnoreCase(serialParameters.getInterfaceName()))
						{
							guiShowMessage("common.error.proxy.notconnected.com.default", "INFORMATION");
						}
						else
						{
							guiShowMessage("common.error.proxy.notconnected.com", "WARNING");
						}
					}

					setConnectionState(ConnectionStatus.DISCONNECTED);
					log("createSerialSocketController: Releasing connection manager...", 2);
					releaseConnectionManager();

					// Return result
					result.finish();

					// Return fail
					return false;
				}
				catch (IOException e) {
					/* Exception opening TCP/IPSocket */
					log("createSerialSocketController: IOException opening TCP/IP Socket: " + e.toString(), 3);

					if(showErrorDialogs) {
						guiShowMessage("common.error.proxy.portinuse", e.getMessage(), "WARNING");
					}

					disconnect(false);

					// Return result
					result.finish();

					// Return fail
					return false;
				} catch(TCPIPConnectionException e) {
					/* Exception opening TCP/IPSocket */
					log("createSerialSocketController: TCPIPConnectionException opening TCP/IP Socket: " + e.toString(), 3);

					showMessageConnectionFailed();

					log("createSerialSocketController: Releasing connection manager...", 2);
					releaseConnectionManager();

					// Return result
					result.finish();

					// Return fail
					return false;
				} catch(LocalInterfaceNotOkLocalLinkException e) {
					/* Exception opening TCP/IPSocket */
					log("createSerialSocketController: LocalInterfaceNotOkLocalLinkException opening TCP/IP Socket: " + e.toString(), 3);

					showMessageLocalInterfaceNotOkLocalLink(e.getInterfaceName(), e.getInterfaceAddress());
					log("createSerialSocketController: Releasing connection manager...", 2);
					releaseConnectionManager();

					// Return result
					result.finish();

					// Return fail
					return false;
				} catch(RemoteDeviceNotFoundException e) {
					/* Exception opening TCP/IPSocket */
					log("createSerialSocketController: RemoteDeviceNotFoundException opening TCP/IP Socket: " + e, 3);

					showMessageRemoteDeviceNotFound();

					log("createSerialSocketController: Releasing connection manager...", 2);
					releaseConnectionManager();

					// Return result
					result.finish();

					// Return fail
					return false;
				}

				log("createSerialSocketController: Reference socket connected", 2);
				return true;
			}

			// Checks USB, then Bluetooth, then interfaces accepted by isMosesInterface, then COM,
			// and falls back to the unknown message. The state becomes DISCONNECTED whether or not
			// a dialog is shown.
			private void showMessageConnectionFailed(){
				if(showErrorDialogs) {
					if( (serialParameters == null) || (serialParameters.getInterfaceName() == null) ) {
						guiShowMessage("common.error.proxy.notconnected.unknown", "WARNING");
					} else {
						String interfaceName = serialParameters.getInterfaceName();

						if(NetworkInterfaceList.isSonyEricssonUSBInterface(interfaceName)) {
							guiShowMessage("common.error.proxy.notconnected.usb", "WARNING");
						} else if(NetworkInterfaceList.isBluetoothInterface(interfaceName)) {
							guiShowMessage("common.error.proxy.notconnected.bt", "WARNING");
						} else if(NetworkInterfaceList.isMosesInterface(interfaceName)) {
							guiShowMessage("common.error.proxy.notconnected.moses", "WARNING");
						} else if(NetworkInterfaceList.isComPortInterface(interfaceName)) {
							guiShowMessage("common.error.proxy.notconnected.com", "WARNING");
						} else {
							guiShowMessage("common.error.proxy.notconnected.unknown", "WARNING");
						}
					}
				}

				setConnectionState(ConnectionStatus.DISCONNECTED);
			}

			private void showMessageLocalInterfaceNotOkLocalLink(String interfaceName, InterfaceAddress interfaceAddress) {
				if(showErrorDialogs) {
					if(interfaceName == null || interfaceName.isEmpty()) {
						guiShowMessage("proxy.error.local.interface.not.ok.local.link", "WARNING");
					} else {
						// getHostName may trigger a reverse DNS lookup on this worker thread.
						String additionalInfo = "\n\ninterfaceName=" + interfaceName + "\naddress=" + interfaceAddress.getAddress().getHostName();
						guiShowMessage("proxy.error.local.interface.not.ok.local.link", additionalInfo, "WARNING");
					}
				}

				// Always resets the state, even when dialogs are off.
				setConnectionState(ConnectionStatus.DISCONNECTED);
			}

			private void showMessageRemoteDeviceNotFound() {
				if(showErrorDialogs) {
					guiShowMessage("proxy.error.no.device.found", "WARNING");
				}

				setConnectionState(ConnectionStatus.DISCONNECTED);
			}

			// Keeps the current interface when it still exists; otherwise, or when the name is
			// "COM1" or null, it tries an IP interface first and then a forced COM-port update. It
			// returns the IP interface list when one was fetched; a COM port that is still present
			// returns null.
			private ArrayList<NetworkInterfaceList.IpConfigInterface> updateInterfaceIfNotAvailable() throws LocalInterfaceNotOkLocalLinkException {
				NetworkInterfaceList.setLogger(logger);

				if(getSerialParameters() == null) {
					log("Connecting... Failed to get parameters.", 3);
					return null;
				}

				ArrayList<NetworkInterfaceList.IpConfigInterface> interfaceList = null;
				boolean interfacesFetched = false;
				boolean currentInterfaceFound = false;
				String[] ports = null;
				boolean portsFetched = false;
				String currentInterfaceName = getSerialParameters().getInterfaceName();

				log("Connecting... Updating interface/port if current not available... currentInterfaceName ="+ currentInterfaceName, 0);

				/* If current interface name not is COM1 */
				if(currentInterfaceName != null && !currentInterfaceName.equals("COM1")) {

					//For COM-ports and TCP there are slightly different procedures

					//Check if current interface exists
					if(NetworkInterfaceList.isComPortInterface(currentInterfaceName)) {
						if(!portsFetched) {
								try {
									CommPortList.setLogger(logger);
									ports = CommPortList.getAvailablePorts(true);
									portsFetched = true;
								} catch (IOException e) {
									log("Getting updated port... Could not get available ports. Exception=" + e.getMessage(), 2);
								}
						}
						// COM-port names are checked against the available port list, and
						// everything else against the IP interface descriptions.
						currentInterfaceFound = CommPortList.portExists(currentInterfaceName, ports);
					} else {
						if(!interfacesFetched) {
							log("Connecting... Updating interface/port if current not available... Getting IP-interfaces", 0);
							interfaceList = getLocalIpInterfaces();
							interfacesFetched = true;
						}
						if(interfaceList != null) {
							log("Connecting... Updating interface/port if current not available... No. of IP-interfaces=" + interfaceList.size(), 0);
							for(NetworkInterfaceList.IpConfigInterface ipConfigInterface : interfaceList) {
								if(ipConfigInterface.description.equals(currentInterfaceName)){
									currentInterfaceFound = true;
									break;
								}
							}
						}
					}

					if(currentInterfaceFound) {

						log("Connecting... Updating interface/port if current not available... Interface/port found matching current interface=" + currentInterfaceName, 0);

						// The interface is unchanged, but the GUI is refreshed to show it.
						guiSetInterfaceName();
					} else {
						log("Connecting... Updating interface/port if current not available... No interface/port found matching current interface=" + currentInterfaceName, 1);
						// Fetched again so the update works from a list that has just been
						// filtered.
						interfaceList = getLocalIpInterfaces();
						interfacesFetched = true;
						//Try to get a new interface
						if(!updateSerialParametersTcp(interfaceList)) {

							log("Connecting... No interface found. Trying to find a better com-port... current interface=" + serialParameters.getInterfaceName(), 0);
							try {
								ports = CommPortList.getAvailablePorts(true);
								portsFetched = true;
							} catch (IOException e) {
								log("Getting updated port... Could not get available ports. Exception=" + e.getMessage(), 2);
							}
							updateSerialParametersCom(ports, true);
						}
					}
				}  else	{
					// "COM1" or no name means no explicit choice was made, so a new interface is
					// always looked for.
					log("Connecting... Update needed! Getting ip interfaces...", 0);
					interfaceList = getLocalIpInterfaces();
					log("Connecting... Ip interfaces gotten. No.=" + interfaceList.size(), 0);
					interfacesFetched = true;
					//Try to get a new interface
					if(!updateSerialParametersTcp(interfaceList)) {
						log("Connecting... No interface found. Trying to find a better com-port... current interface=" + serialParameters.getInterfaceName(), 0);
						try {
							CommPortList.setLogger(logger);
							ports = CommPortList.getAvailablePorts(true);
							portsFetched = true;
						} catch (IOException e) {
							log("Getting updated port... Could not get available ports. Exception=" + e.getMessage(), 2);
						}
						updateSerialParametersCom(ports, true);
					}
				}

				return interfaceList;
			}

			// The list is filtered in place, so interfaces that cannot reach a device never become
			// candidates.
			private ArrayList<NetworkInterfaceList.IpConfigInterface> getLocalIpInterfaces() throws LocalInterfaceNotOkLocalLinkException {
				ArrayList<NetworkInterfaceList.IpConfigInterface> interfaceList = NetworkInterfaceList.getIPInterfaces(false);
				log("Getting Local IP interfaces.... No. of interfaces=" + interfaceList.size(), 0);

				filterInterfaces(interfaceList);
				log("Getting Local IP interfaces.... After filtering no. of interfaces=" + interfaceList.size(), 0);

				log("Getting Local IP interfaces... Returning (" + interfaceList.size() + ") IP interfaces ...", 0);
				return interfaceList;
			}

			private void filterInterfaces(ArrayList<NetworkInterfaceList.IpConfigInterface> interfaceList) {
				/* Verify these interfaces as rechable */
				for(Iterator<NetworkInterfaceList.IpConfigInterface> it = interfaceList.iterator(); it.hasNext();) {

					NetworkInterfaceList.IpConfigInterface ipInterface = it.next();
					log("Filter interfaces... Checking interface=" + ipInterface.description, 0);

					if(NetworkInterfaceList.isMosesInterface(ipInterface.description)) {
						String inetAddressString = "127.0.0.1";
						if(!isMosesRunning(ipInterface.description, inetAddressString)) {
							log("Filter interfaces... Removing non running Moses interface=" + ipInterface.description, 2);
							it.remove();
						}
					} else if(NetworkInterfaceList.isBluetoothInterface(ipInterface.description)) {
						if(!isBluetoothConnected(ipInterface)) {
							log("Filter interfaces... Removing non connected bluetooth interface="+ ipInterface.description, 2);
							it.remove();
						}
					}
				}
			}

			// The target address is InetAddress.getLocalHost(); the address string passed in is
			// used only in the log message.
			private boolean isMosesRunning(String interfaceName, String inetAddressString) {
				log("isMosesRunning:... interfaceName=" + interfaceName + " inetAddressString=" + inetAddressString, 1);
				InterfaceAddress interfaceAddress = NetworkInterfaceList.getInterfaceAddress(interfaceName);

				//Test to connect to Moses ...
				InetAddress deviceIPAddress;
				log("isMosesRunning: Getting deviceIPAddress... interfaceAddress=" + interfaceAddress, 0);
				try {
					deviceIPAddress = InetAddress.getLocalHost();
				} catch (UnknownHostException e) {
					log("isMosesRunning: Failed to get/verify Moses ip address. UnknownHostException=" + e, 3);
					return false;
				}

				return isConnectionPossible(interfaceAddress, deviceIPAddress);
			}

			// Tries a connection from the local interface to the device address through a
			// reference socket. A null socket means not possible. Either way the reference socket
			// is disconnected, and on success the test socket is closed first.
			private boolean isConnectionPossible(InterfaceAddress interfaceAddress,
												 InetAddress deviceIPAddress) {
				log("isConnectionPossible: Starting... interfaceAddress=" + interfaceAddress + " deviceIPAddress=" + deviceIPAddress, 0);

				ReferenceSocket refSocket = TcpipResourceFactory.getReferenceSocket(SerialProxy.instance);

				log("isConnectionPossible: Trying to connect... Connecting local interface(" + interfaceAddress + ") to deviceIPAddress=" + deviceIPAddress + " ref.socket=" + refSocket, 0);
				Socket soc = refSocket.connect(interfaceAddress, deviceIPAddress, false);

				if(null == soc)
				{
					log("isConnectionPossible: No. refSocket=" + refSocket + " Closing reference socket!", 0);
					disconnectRefSocket(refSocket);
					return false;
				}

				log("isConnectionPossible: Yes. refSocket" + refSocket + " Socket=" + soc, 0);

				// Clean up
				log("isConnectionPossible: Tries to close socket... soc="+ soc, 0);
				try {
					soc.close();
				} catch (IOException e) {
					log("isConnectionPossible: Failed to close socket=" + soc + " IOException=" + e, 3);
				}

				disconnectRefSocket(refSocket);
				return true;
			}

			private void disconnectRefSocket(ReferenceSocket refSocket){
				if(refSocket != null)
				{
					log("disconnectRefSocket: disconnecting reference socket...", 0);
					refSocket.disconnect();
					refSocket = null;
				}

			}


			private boolean isBluetoothConnected(NetworkInterfaceList.IpConfigInterface ipInterface) {
				log("isBluetoothConnected:... ipInterface=" + ipInterface, 1);

				InterfaceAddress interfaceAddress = NetworkInterfaceList.getInterfaceAddress(ipInterface.description);
				String deviceIP = NetworkInterfaceList.getDeviceIp(ipInterface.description);

				log("isBluetoothConnected... ipInterface=" + ipInterface + " with interfaceAddress="+interfaceAddress + " has deviceIP=" + deviceIP, 0);
				if(deviceIP == null || deviceIP.equals("0.0.0.0")) {
					log("isBluetoothConnected... Bluetooth-interface not connected! ipInterface=" + ipInterface, 0);
					return false;
				}

				log("isBluetoothConnected... Trying to verify device ip="+ deviceIP, 0);
				InetAddress deviceIPAddress;
				try {
					deviceIPAddress = InetAddress.getByName(deviceIP);
				} catch (UnknownHostException e) {
					log("isBluetoothConnected: Failed to get/verify bluetooth ip address. UnknownHostException=" + e, 3);
					return false;
				}
				log("isBluetoothConnected... Verified! device ip="+ deviceIPAddress, 0);
				return true;
			}


			/**
			 * Checks for unconfigured IP interfaces and shows a message if one is found
			 * @param result a ConnectionResult
			 * @return true if detected and showed message, false if all ok
			 */
			private boolean checkForUnconfiguredInterfaces(ConnectionResult result, ArrayList<NetworkInterfaceList.IpConfigInterface> interfaceList) {
				// Runs for any non-COM interface and for exactly "COM1": "COM4" skips the check,
				// while "COM1" or a network interface is checked. A detected interface shows the
				// DHCP message regardless of showErrorDialogs, sets DISCONNECTED and finishes the
				// result.
				NetworkInterfaceList.setLogger(logger);

				if((getSerialParameters() != null) &&
						(getSerialParameters().getInterfaceName() != null) &&
						(!NetworkInterfaceList.isComPortInterface(getSerialParameters().getInterfaceName()) || //Check unconfigured interface always when connecting via other than com-port
						getSerialParameters().getInterfaceName().equals("COM1")))	{

					if(interfaceList == null) {
						log("Detecting unconfigured IP interfaces... Check for unconfigured interfaces. interfaceList==null", 1);
					} else {
						log("Detecting unconfigured IP interfaces... Check for unconfigured interfaces. interfaceList.size()=" + interfaceList.size(), 1);
					}

					String currentInterfaceName = serialParameters.getInterfaceName();

					NetworkInterfaceList.IpConfigInterface ipConfigInterface = NetworkInterfaceList.detectUnconfiguredInterfaces(currentInterfaceName, interfaceList, false);

					if(ipConfigInterface != null) {
						log("Connecting... Detected unconfigured IP interfaces. Interface=" + ipConfigInterface.description, 3);
						guiShowMessage("common.error.proxy.dhcp", "\n\nNetwork Connection Name:\n"+
						ipConfigInterface.name + "\nDevice Name:\n" + ipConfigInterface.description, "WARNING");
						setConnectionState(ConnectionStatus.DISCONNECTED);

						// Return result
						result.finish();

						// return fail
						return true;
					}
				} else {
					log("No detection of unconfigured interfaces will be done as the connect attempt is on a com-port!", 2);
				}
				return false;
			}
		}; // Connect thread

		// The worker is started and this method returns at once; the log line marks the launch,
		// not the end of the connection attempt.
		sw.start();
		log("SerialProxy.connect() Connection procedure finnished. result="+result, 1);
		return result;
	}


	/*
	 * Functionality
	 */

	/**
	 * Disconnects the socket
	 */
	public void socketDisconnect() {
		// Disconnects without exiting the program.
		log("socketDisconnect", 0);
		disconnect(false);
	}

	/**
	 * Disconnects the proxy from the phone
	 * @param exitAfterDisconnect exits the program after disconnecting
	 */
	protected synchronized void disconnect(boolean exitAfterDisconnect)
	{
		// Check status
		log("Disconnecting Connection Proxy from device... exitAfterDisconnect=" + exitAfterDisconnect, 2);

		// Returns early only when already disconnected or disconnecting, so CONNECTING, CONNECTED,
		// SENDING and RECEIVING all go through the full teardown.
		if (getConnectionState().equals(ConnectionStatus.DISCONNECTED) ||
			getConnectionState().equals(ConnectionStatus.DISCONNECTING)) {
			return;
		}

		log("Disconnecting Connection Proxy from device...", 3);

		// Set status messages
		setConnectionState(ConnectionStatus.DISCONNECTING);

		// Disconnect
		log("Disconnecting Connection Proxy from device...Disconnecting connManager", 2);
		// The manager is closed before it is released and before the state becomes DISCONNECTED,
		// so observers never see DISCONNECTED while it is still open.
		connManager.disconnect();

		// Release connection manager
		log("Disconnecting Connection Proxy from device...Releasing connManager", 2);
		releaseConnectionManager();

		shutdownSafe = true;
		setConnectionState(ConnectionStatus.DISCONNECTED);
		log("Disconnecting Connection Proxy from device...Connection Proxy disconnected", 3);

		// Exit
		if (exitAfterDisconnect) {
			log("Disconnecting Connection Proxy from device...Connection proxy shutdown", 0);
			// The logger is closed before the JVM exits, so pending log output is written.
			logger.close();
			System.exit(0);
		}
	}

	/**
	 * Shut down Connection Proxy
	 */
	protected synchronized void shutdown()
	{
		// If the proxy is not DISCONNECTED, a watchdog thread ends the JVM after 750 ms whatever
		// happens next. A CONNECTED proxy is disconnected without exiting, which leaves the exit
		// to the watchdog. Any other state only closes the logger; when DISCONNECTED, no exit
		// happens here.
		log("Connection proxy shutting down...", 3);

		//Start shutdown thread and wait 750 ms
		//before killing in case anything goes wrong.
		if (!getConnectionState().equals(ConnectionStatus.DISCONNECTED)) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					Thread.yield();
					try {
						Thread.sleep(750);
					} catch (InterruptedException e) { }
					log("Rude termination of proxy", 2);
					System.exit(0);
				}}, "SerialProxy shutdown");
			t.start();
		}

		if (getConnectionState().equals(ConnectionStatus.CONNECTED))
		{
			disconnect(false);
		} else {
			log("Connection proxy shutdown", 3);
			// Exit
			logger.close();
		}
	}

	/*
	 * Statistics
	 */

	/**
	 * @return bytes sent
	 */
	public int getBytesSent() {
		return bytesSent;
	}

	/**
	 * @return bytes received
	 */
	public int getBytesReceived() {
		return bytesReceived;
	}

	/*
	 * Getters and setters
	 */

	/**
	 * @return reference to instance
	 */
	public static SerialProxy getInstance() {
		return instance;
	}

	/**
	 * @return Serial Proxy parameters
	 */
	public SerialParameters getSerialParameters() {
		return serialParameters;
	}

	/**
	 * Counters are plain ints, so they wrap to negative after 2,147,483,647 bytes. The timestamp
	 * records when this method was last called.
	 */
	public void incrementBytesSent(int bytes) {
		bytesSent += bytes;
		if (gui != null) gui.setBytesSent(bytesSent);
		lastSendTimestamp = System.currentTimeMillis();
	}

	public void incrementBytesReceived(int bytes) {
		bytesReceived += bytes;
		if (gui != null) gui.setBytesReceived(bytesReceived);
		lastReceivedTimestamp = System.currentTimeMillis();
	}

	/*
	 * Messaging
	 */

	/**
	 * @return time of the last receive in milliseconds
	 */
	public long getLastReceivedTimestamp(){
		// Stays 0 until the first receive is counted.
		return lastReceivedTimestamp;
	}

	/**
	 * @return time of the last send in milliseconds
	 */
	public long getLastSentTimestamp(){
		return lastSendTimestamp;
	}
	/**
	 * Sets ESLIP status to sending
	 */
	public void eventSending() {
		if (gui != null) gui.eventSending();
	}

	/**
	 * Sets ESLIP status to receiving
	 */
	public void eventReceiving() {
		if (gui != null) gui.eventReceiving();
	}

	/**
	 * Log messages and write to connection log
	 * @param message the message to log
	 * @param priority the message priority
	 */
	public void log(String message, int priority) { logger.log(message, priority); }
	public boolean acceptsLog(int priority) { return logger.acceptsLog(priority); }
	public Logger getLogger() { return logger; }


	/*
	 * Setters and getters
	 */

	/**
	 * @return The connection state
	 */
	public ConnectionStatus getConnectionState() { return connectionState; }

	/**
	 * Sets the current connection state and updates the gui.
	 * @param state the state to set
	 */
	public synchronized void setConnectionState(ConnectionStatus state) { setConnectionState(state,0); }

	/**
	 * Sets the current connection state and updates the gui.
	 * @param state the state to set
	 * @param retries the number of retries to show
	 */
	public synchronized void setConnectionState(final ConnectionStatus state, final int retries) {
		// The field is set first, then the GUI is updated synchronously on the UI thread, which
		// blocks this caller. JMX listeners are notified on every call, even if the state has not
		// changed. The GUI step is skipped when there is no GUI or its display is disposed.
		connectionState = state;
		log("Setting connection state to: " + connectionState.toString(), 3);

		if (gui != null && !gui.display.isDisposed()) {
			gui.display.syncExec(new Runnable() {
				// Reads connectionState when the runnable runs, which is the value just set,
				// because this caller holds the lock until syncExec returns.
				public void run() { gui.setConnected(connectionState, isScanning(), retries); }
			});
		}
		notifyJMXListeners();
	}

	/**
	 * Set serialParameters.
	 */
	public void setSerialParameters(SerialParameters serialParameters) {
		this.serialParameters = serialParameters;
	}

	/**
	 * Name of the device
	 */
	static String phoneName;

	/**
	 * Device object
	 */
	static Phone phone;

	/**
	 * Sets the phone desc to the gui
	 */
	protected void guiSetPhoneName() {
		// Display values are derived from phone and phoneName inside the UI runnable; with no
		// phone they are empty strings and false.
		if ((gui != null) && (!gui.display.isDisposed())) {
			gui.display.syncExec(new Runnable() {
				public void run() {
					String deviceName = phone == null ? "" : DeviceCommUtils.matchDeviceName(phone, SerialProxy.phoneName);
					String javaPlatform = phone == null ? "" : DeviceCommUtils.matchJavaPlatform(phone, SerialProxy.phoneName);
					boolean javaPlatformSpecified = phone == null ? false : phone.isJavaPlatformSpecified();
					log("guiSetPhoneName: deviceName=" + deviceName + " javaPlatform=" +javaPlatform, 0);
					gui.setPhoneName(deviceName, javaPlatform, javaPlatformSpecified);
				}
			});
		}
	}

	/**
	 * Clears the device name in the gui
	 */
	protected void guiSetDeviceNameEmpty() {
		// Cleared before the GUI update, so getDeviceName's retry loop starts from "".
		phoneName = "";
		if ((gui != null) && (!gui.display.isDisposed())) {
			gui.display.syncExec(new Runnable() {
				public void run() {
					gui.setDeviceName("");
				}
			});
		}
	}

	protected void guiSetInterfaceName() {
		if ((gui != null) && (!gui.display.isDisposed())) {
			gui.display.syncExec(new Runnable() {
				public void run() {
					// serialParameters is read when the runnable runs, so the GUI shows the
					// current interface name.
					gui.setInterfaceName(serialParameters.getInterfaceName());
				}
			});
		}
	}

	/**
	 * Exact, case-sensitive match on enum names; unknown text maps to DISCONNECTED. Example:
	 * "CONNECTED" gives CONNECTED, but "connected" gives DISCONNECTED.
	 */
	protected static ConnectionStatus getConnectionStateName(String s) {
		ConnectionStatus result = ConnectionStatus.DISCONNECTED;
		for (ConnectionStatus connectionStatus : ConnectionStatus.values()) {
			if (connectionStatus.toString().equals(s)) {
				result = connectionStatus;
			}
		}
		return result;
	}




	public GUI getGUI() {
		return gui;
	}

	// Tool methods

	/**
	 * Get comm port
	 * @return comm port
	 */
	protected String getCommPort() {
		return serialParameters.getInterfaceName();
	}

	/**
	 * Get Baud rate
	 * @return baud
	 */
	protected String getBaud() {
		return serialParameters.getBaudRateString();
	}

	/**
	 * Get config property
	 * @param name
	 * @return property value
	 */
	protected String getConfigProperty(String name) {
		// Returns null for a missing key.
		return configProperties.getProperty(name);
	}

	/**
	 * Startup started
	 * @return safe or not
	 */
	public boolean isStartupSafe() {
		return startupSafe;
	}



	/**
	 * Check for non slip data
	 * @return whether non-slip data should be shown
	 */
	public boolean isShowNonSlipData()
	{
		return showNonSlipData;
	}

	/**
	 * Delay in milliseconds between attempts to ask the device for its name.
	 */
	private static final int WAIT_ASK_FOR_DEVICE = 300;

	/**
	 * Sends an "about" command through ProxyLauncher and turns the reply into a name. It returns
	 * "" when the command cannot be built, parsing fails or the reply is "status", and "Unknown"
	 * for any other reply kind. It can return null when matchDevice finds no match.
	 */
	private String askForPhoneName() {

		String name = "Unknown";

		ToolAssistant assistant = new ToolAssistant();

		log("Asking for devicename...", 1);

		SimpleNode aboutCommandNode = null;
		try {
			aboutCommandNode = assistant.assembleCommand(Collections.singletonList("about"));
		} catch (CommandException e) {
			log("command exception querying for about: " + e.toString(), 3);
			return "";
		}

		ProxyLauncher proxyLauncher = new ProxyLauncher(assistant);

		log("Asking for devicename...Sending about command...", 0);

		SimpleNode responseNode = proxyLauncher.sendCommand(aboutCommandNode, false);
		log("Asking for devicename...Parsing respone from sent command... responseNode="+responseNode, 0);

		// Cleared first, so a reply that is not "about" leaves phone null for guiSetPhoneName.
		phone = null;
		if (responseNode.getName().equalsIgnoreCase("about")) {
			try {
				phone = DeviceCommUtils.parsePhone(responseNode);
			} catch(Exception e) { log("error parsing phone", 2); return ""; }
			log("Asking for devicename...Matching device... phone="+phone, 0);
			name = DeviceCommUtils.matchDevice(phone, null);
			log("Asking for devicename...Matching device... name="+name, 0);

			// When the matched name is a prefix of the Java platform string, the phone's own name
			// is shown instead. Example: platform "JP-8.4" with match "JP-8" is replaced by
			// phone.getName().
			if (name != null && phone.getJavaPlatform().startsWith(name)) {
				name = phone.getName();
			}

			log("Asking for devicename...name="+name + " (jp="+phone.getJavaPlatform()+" profile="+phone.getProfile()+").", 0);
		} else if(responseNode.getName().equalsIgnoreCase("status")) {
			name = "";
		}
		log("Asking for devicename... Returning name="+name, 0);
		return name;
	}



	/**
	 * Check if there was an <code>Error</code> or <code>Throwable</code> thrown
	 * and the instance thus no longer can be done normally
	 * @return boolean whether there has been an abnormal termination of the instance or not
	 */
	public static boolean isAbnormalThreadTermination(){
		// Static, so it applies to every SerialProxy in the JVM; it is set only through
		// setAbnormalThreadTermination.
		return abnormalThreadTermination;
	}

	/**
	 * Classes must explicitly set if thread has thrown <code>Error</code> or <code>Throwable</code>
	 * @param abnormal
	 */
	public static void setAbnormalThreadTermination(boolean abnormal){
		abnormalThreadTermination = abnormal;
	}




	public boolean isIpProviderRunning(){
		// Always reports false.
		return false;
	}






}
