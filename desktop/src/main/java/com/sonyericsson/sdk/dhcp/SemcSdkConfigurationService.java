/*
 * Runs a device-discovery service. It watches local network interfaces, finds a connected device
 * by ping discovery or by a built-in IP provider, and exposes the device and local addresses to
 * management clients as a read-only dynamic MBean over a JMX RMI connector. The constructor wires
 * things in a fixed order: the logger and listener collections first, then the interface monitor,
 * then at most one discovery component chosen by the "deviceDiscovery.method" setting, then JMX,
 * and last the tray icon. The discovery components receive this service when they are built, and
 * notifyDiscovery is the public entry that shows a tray balloon and sends a JMX notification to
 * each registered listener. Interface events hide and restore the tray icon, and the MBean
 * operations start or stop the discovery component or end the process.
 */
package com.sonyericsson.sdk.dhcp;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * Implements a SEMC SDK Configuration Service.
 * 
 * Provides an MBean with information about the currently connected device.
 * 
 * Uses an IP Provider or a PingDiscoveryClient to find newly connected devices.
 */
public class SemcSdkConfigurationService implements DynamicMBean,
        NetworkInterfaceMonitorListener, NotificationEmitter {

    /**
     * Only the component matching discoveryMethod is created in the constructor, so at most one of
     * these two is non-null; every user either null-checks them or branches on discoveryMethod
     * first.
     */
    SimpleDhcpServer simpleDhcpServer;
    PingDiscoveryClient pingDiscoveryClient;
    private NetworkInterfaceMonitor networkInterfaceMonitor;
    private Logger logger;
    /**
     * Read once from configuration, defaulting to "ipprovider". Only "ping" and "ipprovider"
     * select a component; any other value leaves both components null, so attribute reads then
     * return null or an empty list and the start and stop operations do nothing.
     */
    private String discoveryMethod;
    /**
     * Static so that the static shutdownIpProvider can remove it. It stays null when the tray is
     * unsupported or when the image or the icon cannot be created, and in that case
     * notifyDiscovery shows no balloon messages.
     */
    static TrayIcon trayIcon = null;
    private boolean isActive = true;
    /**
     * Listeners are delivered to in insertion order, and their handbacks live in a separate map
     * keyed by listener; the constructor wraps both collections as synchronized.
     */
    private List<NotificationListener> notificationListeners;
    private Map<NotificationListener, Object> notificationListenerHandbacks;
    /**
     * Incremented once per notifyDiscovery call while the listener-list lock is held, so every
     * listener in one round sees the same number, starting at 1.
     */
    private long notificationSequenceNumber = 0;
    
    /**
     * Main method. Used for running the service as a standalone process.
     * 
     * @param args command line arguments ignored.
     */
    public static void main(String[] args) {
        // Running as standalone process.
        new SemcSdkConfigurationService();
    }

    /**
     * Setup a tray icon.
     */
    private void setupTrayIcon() {
        // Without tray support nothing is created and trayIcon stays null.
        if (SystemTray.isSupported()) {
            logger.log("Setting up TrayIcon for SEMC SDK Service...", 0);

            // Setup TrayIcon
            SystemTray tray = SystemTray.getSystemTray();
            Image trayIconImage = null;
            try {
                // The image is loaded as a class-relative resource, from the same package
                // directory as this class; a read error is logged and the method returns before
                // any icon exists.
                trayIconImage = ImageIO.read(getClass().getResourceAsStream("sdkservice.jpg"));
            } catch (IOException e) {
                logger.log(e, 0);
                return;
            }

            // Setup popup menu
            try {
                // A failure here also returns early, leaving the static trayIcon unset.
                trayIcon = new TrayIcon(trayIconImage, "SEMC SDK Service");
            } catch (Exception e) {
                logger.log("Error creating TrayIcon for SEMC SDK Service.", 0);
                logger.log(e, 0);
                return;
            }
            // Auto-size lets the image scale to whatever icon size the platform tray uses.
            trayIcon.setImageAutoSize(true);
            trayIcon.setToolTip("SEMC SDK Service");
            // The popup menu is rebuilt and attached on every mouse press, so each press gets a
            // fresh menu holding the single restart item.
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    super.mousePressed(e);
                    showPopupMenu();
                }

                /**
                 * Show popup menu.
                 */
                private void showPopupMenu() {
                    PopupMenu popupMenu = new PopupMenu("SEMC SDK Service");
                    MenuItem restartServiceItem = new MenuItem("Restart service");
                    // Restart stops and then starts whichever discovery component exists: with the
                    // ping method only the ping client is cycled, and with the IP provider only
                    // that server.
                    restartServiceItem.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Stop and restart services
                            if (simpleDhcpServer != null) {
                                simpleDhcpServer.stopIpProvider();
                                simpleDhcpServer.startIpProvider();
                            }
                            if (pingDiscoveryClient != null) {
                                // Stop and restart services.
                                pingDiscoveryClient.stopPingDiscoveryService();
                                pingDiscoveryClient.startPingDiscoveryService();
                            }
                        }
                    });
                    popupMenu.add(restartServiceItem);
                    trayIcon.setPopupMenu(popupMenu);
                }
            });

            try {
                // Adding can fail with AWTException when no tray is present. The icon object stays
                // in trayIcon even then, so interfaceActivated can try to add it again later.
                tray.add(trayIcon);
            } catch (AWTException e) {
                logger.log("Error setting up TrayIcon for SEMC SDK Service.", 0);
                logger.log(e, 0);
                return;
            }
        } else {
            logger.log("Cannot access SystemTray!", 0);
        }
        logger.log("Created TrayIcon for SEMC SDK Service.", 0);
    }

    /**
     * Constructor.
     */
    public SemcSdkConfigurationService() {
        // Startup logger
        this.logger = Logger.getLogger();
        
        logger.log("Starting SEMC SDK Service...", 3);

        // Setup lists for the NotificationEmitter
        this.notificationListeners
                = Collections.synchronizedList(new ArrayList<NotificationListener>());
        // Both are wrapped so that add and remove calls lock on the list itself, the same monitor
        // notifyDiscovery holds while it iterates; the listener set therefore cannot change during
        // a delivery round.
        this.notificationListenerHandbacks
                = Collections.synchronizedMap(new HashMap<NotificationListener, Object>());

        Boolean.valueOf(Util.getConfigSetting("ipprovider.enable")).booleanValue();
        
        // Start network interface monitor. Automatically detect changes in network interface
        // state and feedback to SemcSdkConfigureService.
        discoveryMethod = Util.getConfigSetting("deviceDiscovery.method", "ipprovider");
        logger.log("Starting SEMC SDK Service... Starting Networkinterface monitor... discoveryMethod:" 
                + discoveryMethod, 3);
        // The monitor is started before this service and the discovery component register as its
        // listeners.
        networkInterfaceMonitor = new NetworkInterfaceMonitor();
        networkInterfaceMonitor.startMonitor();
        networkInterfaceMonitor.addNetworkInterfaceMonitorListener(this);

        // Either set up the ping device discovery client
        if ("ping".equals(discoveryMethod)) {
            // The ping client gets both this service and the monitor, and it is also registered as
            // a monitor listener so it hears interface changes itself.
            pingDiscoveryClient = new PingDiscoveryClient(this, networkInterfaceMonitor);
            networkInterfaceMonitor.addNetworkInterfaceMonitorListener(pingDiscoveryClient);

            logger.log("Starting SEMC SDK Service... PingDiscoveryClient started.", 3);
        // Or set up the IP provider
        } else if ("ipprovider".equals(discoveryMethod)) {
            simpleDhcpServer = new SimpleDhcpServer(this);

            logger.log("Starting SEMC SDK Service... Ipprovider created.", 3);

            // If "ipprovider.rebindOnConnect" is "true", in any letter case, the IP provider is
            // created and registered with the monitor but not started here; with the default
            // "false" it starts at once.
            if (!Boolean.valueOf(Util.getConfigSetting(
                    "ipprovider.rebindOnConnect", "false")).booleanValue()) {
                simpleDhcpServer.startIpProvider();
                logger.log("Starting SEMC SDK Service... Ipprovider started.", 3);
            }
           
            networkInterfaceMonitor.addNetworkInterfaceMonitorListener(simpleDhcpServer);
        }
        
        // JMX is set up before the tray icon, so a JMX failure throws out of the constructor
        // before any icon is shown, after the monitor is already started and the discovery
        // component already created.
        setupJMX();
        setupTrayIcon();
        
        logger.log("Starting SEMC SDK Service done.", 3);
    }

    /**
     * 
     * Notify of either a discovered device or a lost device.
     * 
     * @param caption the caption for the OS specific notification.
     * @param message the message for the OS specific notification.
     * @param notificationType One of the available support notification types. 
     */
    public void notifyDiscovery(
            String caption, 
            String message, 
            NotificationType notificationType) { 

        // Use trayIcon for user feedback when something happens
        if (trayIcon != null) {
            // A balloon is shown only when a tray icon exists, and always with the INFO type
            // whatever the notification type is.
            trayIcon.displayMessage(caption, message, TrayIcon.MessageType.INFO);
        }
        
        // Holding the synchronized list's own lock keeps the for-each iteration consistent with
        // add and remove calls on other threads; the counter update shares this lock.
        synchronized (notificationListeners) {
        // The number is raised even when no listener is registered, so the numbers listeners see
        // can skip values. For example, two calls with no listeners followed by one call with a
        // listener deliver sequence 3.
        notificationSequenceNumber += 1;
        long timestamp = System.currentTimeMillis();
        for (NotificationListener notificationListener : notificationListeners) {
            // A listener added twice appears twice in the list but has one map entry, holding the
            // handback from its latest add, so it is called twice with that handback. After one
            // removal the map entry is gone and the remaining list entry gets a null handback.
            Object handback = notificationListenerHandbacks.get(notificationListener);
            // Only deviceAvailable maps to "deviceAvailable"; every other NotificationType value
            // is sent as "deviceUnavailable".
            String type = notificationType.equals(NotificationType.deviceAvailable)
                    ? "deviceAvailable" : "deviceUnavailable";
            // The source is a fixed string and the timestamp is taken once, so every listener in a
            // round gets the same type, source, sequence and time. Listeners run on the calling
            // thread while the list lock is held.
            notificationListener.handleNotification(
                        new Notification(
                                type,
                                "SEMC_SDK_Service", 
                                notificationSequenceNumber, 
                                timestamp),
                        handback);
        }
        }
    }
 
 
    /**
     * Setup JMX interfaces and monitoring.
     */
    private void setupJMX() {

        try {
            logger.log("Setting up JMX interfaces for SEMC SDK Service.", 0);

            // Setup JMX stuff
            MBeanServer mBeanServer = MBeanServerFactory.createMBeanServer();
    
            ObjectName semcIpProviderObjectName =
                    new ObjectName("com.sonyericsson.sdk.mbean:type=semcSdkService");
            mBeanServer.registerMBean(this, semcIpProviderObjectName);
            // The same object is registered under the same name in both the private server and the
            // JVM platform server; a second instance in this JVM, or anything already under that
            // name, raises InstanceAlreadyExistsException.
            ManagementFactory.getPlatformMBeanServer().registerMBean(this, semcIpProviderObjectName);

            // Creates an RMI registry on the configured "semc.sdk.service.jmxport" port (default
            // 9999), using Util.LOCAL_JMX_SOCKETS as its server socket factory and the default
            // client factory. A port already in use surfaces as a RemoteException, which is an
            // IOException and reaches the last handler; a non-numeric setting throws
            // NumberFormatException, which is not caught here.
            LocateRegistry.createRegistry(
                    Integer.parseInt(Util.getConfigSetting("semc.sdk.service.jmxport", "9999")), null,
                    Util.LOCAL_JMX_SOCKETS).list();
    
            JMXServiceURL url = new JMXServiceURL(Util.getSemcSdkServiceJMXURL());
            // The connector serves only the private MBean server and uses the same local socket
            // factory for its RMI server sockets.
            JMXConnectorServer connectorService = JMXConnectorServerFactory.newJMXConnectorServer(url,
                    Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE,
                            Util.LOCAL_JMX_SOCKETS), mBeanServer);
            connectorService.start();

            logger.log("JMX setup successful!", 0);
            
        } catch (MalformedObjectNameException e) {
            // Every checked failure is rethrown unchecked with the same message, so it propagates
            // out of the constructor. The MalformedURLException handler has to come before the
            // IOException one because it is a subclass.
            throw new RuntimeException("Cannot start the IpProvider. Perhaps another"
                    + " instance is already running?", e);
        } catch (InstanceAlreadyExistsException e) {
            throw new RuntimeException("Cannot start the IpProvider. Perhaps another"
                    + " instance is already running?", e);
        } catch (MBeanRegistrationException e) {
            throw new RuntimeException("Cannot start the IpProvider. Perhaps another"
                    + " instance is already running?", e);
        } catch (NotCompliantMBeanException e) {
            throw new RuntimeException("Cannot start the IpProvider. Perhaps another"
                    + " instance is already running?", e);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Cannot start the IpProvider. Perhaps another"
                    + " instance is already running?", e);
        } catch (IOException e) {
            throw new RuntimeException("Cannot start the IpProvider. Perhaps another"
                    + " instance is already running?", e);
        }
    }

    /**
     * Shutdown the IpProvider: removes the tray icon and exits the process.
     */
    public static void shutdownIpProvider() {
        // Clean up tray icon
        if (SystemTray.isSupported()) {
            // The method is static and needs no instance, so it works only through the static
            // trayIcon; System.exit below does not return.
            if (trayIcon != null) {
                SystemTray.getSystemTray().remove(trayIcon);
            }
        }

        // Shut down.
        System.exit(0);
    }
    
    /**
     * Only "deviceAddress" and "localAddress" are known, and any other name throws
     * AttributeNotFoundException. A known name with a discovery method other than "ping" or
     * "ipprovider" falls through to return null. Each getter is called twice, once for the log
     * line and once for the result.
     */
    @Override
    public Object getAttribute(String attribute)
            throws AttributeNotFoundException, MBeanException, ReflectionException {

        if ("deviceAddress".equals(attribute)) {
            // Return address for currently connected device
            if ("ping".equals(discoveryMethod)) {
                logger.log("Getting " + attribute + " = "
                        + pingDiscoveryClient.getDeviceAddress(), -1);
                return pingDiscoveryClient.getDeviceAddress();
            } else if ("ipprovider".equals(discoveryMethod)) {
                logger.log("Getting " + attribute + " = "
                        + simpleDhcpServer.getDeviceAddress(), -1);
                return simpleDhcpServer.getDeviceAddress();
            }
        } else if ("localAddress".equals(attribute)) {
            // Return address for local network interface
            if ("ping".equals(discoveryMethod)) {
                logger.log("Getting " + attribute + " = "
                        + pingDiscoveryClient.getLocalAddress(), -1);
                return pingDiscoveryClient.getLocalAddress();
            } else if ("ipprovider".equals(discoveryMethod)) {
                logger.log("Getting " + attribute + " = "
                        + simpleDhcpServer.getLocalAddress(), -1);
                return simpleDhcpServer.getLocalAddress();
            }
        } else {
            throw new AttributeNotFoundException("Cannot find attribute '" + attribute + "'");
        }
        return null;
    }

    /**
     * Every write is refused, which matches both attributes being declared non-writable in
     * getMBeanInfo.
     */
    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
            InvalidAttributeValueException, MBeanException, ReflectionException {
        // Return a AttributeNotFoundException since this is a read-only bean.
        throw new AttributeNotFoundException("No such attribute available for setting.");
    }

    /**
     * The requested names are ignored: both attributes come back for a recognised method, and an
     * empty list otherwise. For example, asking for just "localAddress" with method "ping" still
     * yields two attributes, deviceAddress first.
     */
    @Override
    public AttributeList getAttributes(String[] attrs) {
        if ("ping".equals(discoveryMethod)) {
            return new AttributeList(Arrays.asList(new Attribute[] {
                    new Attribute("deviceAddress", pingDiscoveryClient.getDeviceAddress()),                
                    new Attribute("localAddress", pingDiscoveryClient.getLocalAddress())
            }));
        } else if ("ipprovider".equals(discoveryMethod)) {
            return new AttributeList(Arrays.asList(new Attribute[] {
                    new Attribute("deviceAddress", simpleDhcpServer.getDeviceAddress()),                
                    new Attribute("localAddress", simpleDhcpServer.getLocalAddress())
            }));
        }
        return new AttributeList();
    }

    /**
     * JMX returns from setAttributes the attributes that were actually set, so an empty list
     * reports that none were.
     */
    @Override
    public AttributeList setAttributes(AttributeList attrs) {
        return new AttributeList();
    }

    /**
     * {@inheritDoc}
     * 
     * Methods supported: shutdown, startService, stopService.
     * 
     */
    @Override
    public Object invoke(String actionName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException {
        
        try {
            // All three operations null-check both components, so each acts only on the one the
            // constructor created.
            if ("startService".equals(actionName)) {
                if (simpleDhcpServer != null) {
                    simpleDhcpServer.startIpProvider();
                }
                if (pingDiscoveryClient != null) {
                    pingDiscoveryClient.startPingDiscoveryService();
                }
            } else if ("stopService".equals(actionName)) {
                if (simpleDhcpServer != null) {
                    simpleDhcpServer.stopIpProvider();
                }
                if (pingDiscoveryClient != null) {
                    pingDiscoveryClient.stopPingDiscoveryService();
                }
            } else if ("shutdown".equals(actionName)) {
                if (simpleDhcpServer != null) {
                    simpleDhcpServer.stopIpProvider();
                }
                if (pingDiscoveryClient != null) {
                    pingDiscoveryClient.stopPingDiscoveryService();
                }
                // System.exit does not return, so for shutdown the return below is never reached.
                SemcSdkConfigurationService.shutdownIpProvider();
            } else  {
                // This exception is thrown inside the try and caught by the handler below, so the
                // caller receives an MBeanException that wraps this MBeanException, after a log
                // line.
                throw new MBeanException(
                        new Exception("Cannot find action with name '" + actionName + "'"));
            }
            return null;
        } catch (Exception e) {
            // Any failure from a component, runtime exceptions included, is logged and rethrown as
            // the MBeanException that invoke declares.
            logger.log("Failed to invoke " + actionName + " : " + e, 3);
            throw new MBeanException(e);
        }
    }

    /**
     * Both attributes are declared readable, not writable and not boolean is-getters, with
     * InetAddress as their type name. The three operations take no parameters, return void and are
     * declared ACTION. Notification info comes from getNotificationInfo, so the two cannot drift
     * apart, and the bean advertises no constructors and supplies no descriptor.
     */
    @Override
    public MBeanInfo getMBeanInfo() {
        // Describe attributes 
        MBeanAttributeInfo[] mBeanAttributeInfos = new MBeanAttributeInfo[] {
            new MBeanAttributeInfo ("deviceAddress",
                    InetAddress.class.getName(),
                    "The remote address for the currently connected device",
                    true,
                    false,
                    false),
            new MBeanAttributeInfo ("localAddress",
                    InetAddress.class.getName(),
                    "The local address for the currently connected device",
                    true,
                    false,
                    false)        
        };
        
        // Describe operations
        MBeanOperationInfo[] mBeanOperationInfos = new MBeanOperationInfo[] {
                new MBeanOperationInfo("startService",
                        "Start the SEMC SDK Service.",
                        new MBeanParameterInfo[] {},
                        "void",
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("stopService",
                        "Stop the SEMC SDK Service.",
                        new MBeanParameterInfo[] {},
                        "void",
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("shutdown",
                        "Shut down the SEMC SDK Service process. Don't call this if running as a Windows Service.",
                        new MBeanParameterInfo[] {},
                        "void",
                        MBeanOperationInfo.ACTION)
        };
 
        // Describe notifications
        MBeanNotificationInfo[] mBeanNotificationInfos = new MBeanNotificationInfo[] {
            new MBeanNotificationInfo(
                    null,
                    "deviceAddressChanged",
                    "Notification about changes of the device address.")
        };
        
        // Package everything
        return new MBeanInfo(
                "semcSdkService",
                "SEMC SDK Service for Sony Ericsson devices.",
                mBeanAttributeInfos, 
                new MBeanConstructorInfo[] {}, // No constructors
                mBeanOperationInfos,
                getNotificationInfo(), // Notification info
                null); // descriptors
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void interfaceActivated(LocalNetworkInterface localNetworkInterface) {     
        // Restore the tray icon if it was removed when an interface was deactivated.
        if (SystemTray.isSupported() && trayIcon != null) {
            SystemTray tray = SystemTray.getSystemTray();
            // The contains check is needed because SystemTray.add throws IllegalArgumentException
            // for an icon already in the tray. Activation of any interface restores the icon; the
            // argument is never examined.
            if (!Arrays.asList(tray.getTrayIcons()).contains(trayIcon)) {
                try {
                    tray.add(trayIcon);
                } catch (AWTException e) {
                    logger.log(e, 0);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void interfaceDeactivated(LocalNetworkInterface localNetworkInterface) {
        // Clean up tray icon
        if (SystemTray.isSupported()) {
            if (trayIcon != null) {
                // Removing an icon that is not in the tray does nothing, so repeated deactivations
                // have no further effect.
                SystemTray.getSystemTray().remove(trayIcon);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeNotificationListener(NotificationListener listener, NotificationFilter filter,
            Object handback) throws ListenerNotFoundException {
        // The filter and handback arguments are ignored: the listener's first list occurrence is
        // removed and its handback dropped. An unknown listener is passed over without error, so
        // ListenerNotFoundException is never thrown.
        notificationListeners.remove(listener);
        notificationListenerHandbacks.remove(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter,
            Object handback) throws IllegalArgumentException {
        // This implementation ignores the filtering part

        notificationListeners.add(listener);
        // A second add of the same listener appends another list entry and overwrites its
        // handback. The filter is not stored, so every notification reaches every listener.
        notificationListenerHandbacks.put(listener, handback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeNotificationListener(NotificationListener listener) 
        throws ListenerNotFoundException {
        // Works like the three-argument form: the first list occurrence and the map entry are
        // removed, with no exception for an unknown listener.
        notificationListeners.remove(listener);
        notificationListenerHandbacks.remove(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        // Describe notifications
        MBeanNotificationInfo[] mBeanNotificationInfos = new MBeanNotificationInfo[] {
            new MBeanNotificationInfo(
                    new String[] {"deviceAvailable", "deviceUnavailable"},
                    Notification.class.getName(),
                    "Notification about devices becoming available or unavailable.")
        };
        // Advertises the two type strings notifyDiscovery sends, with
        // javax.management.Notification as the class; a new array is built on every call.
        return mBeanNotificationInfos;
    }
}
