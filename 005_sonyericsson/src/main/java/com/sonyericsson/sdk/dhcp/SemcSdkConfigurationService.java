/*
 * Starts a device-discovery service and publishes it over JMX. The constructor reads configuration
 * and starts a network interface monitor. Depending on deviceDiscovery.method, it then creates
 * either a ping discovery client or a DHCP-style IP provider and registers that component as a
 * monitor listener. Next it registers itself as a dynamic MBean in a private MBean server and in
 * the platform server, and serves the private one through an RMI connector. Read-only attributes
 * and the start, stop and shutdown operations are delegated to whichever discovery component
 * exists. notifyDiscovery turns a device event into a JMX notification for every registered
 * listener.
 */
package com.sonyericsson.sdk.dhcp;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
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
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * Main class for the SEMC SDK Service.
 */
public class SemcSdkConfigurationService
implements NetworkInterfaceMonitorListener, DynamicMBean, NotificationEmitter {
    /**
     * Created only when the discovery method is "ipprovider"; stays null otherwise, which is why
     * invoke checks it before use.
     */
    SimpleDhcpServer ipProvider;
    /**
     * Created only when the discovery method is "ping"; null otherwise.
     */
    PingDiscoveryClient pingDiscovery;
    private NetworkInterfaceMonitor interfaceMonitor;
    private Logger logger;
    /**
     * Chooses which component getAttribute and getAttributes read from; any value other than
     * "ping" or "ipprovider" leaves both components null, so attributes come back null or as an
     * empty list.
     */
    private String discoveryMethod;

    /**
     * Tray icon (context menu, icon etc.) for this application.
     */
    static TrayIcon trayIcon = null;
    /**
     * Listeners in registration order; the same listener added twice appears twice and receives
     * each notification twice.
     */
    private List listeners;
    /**
     * Keyed by listener, so re-adding a listener keeps only the latest handback.
     */
    private Map listenerHandbacks;
    /**
     * Incremented under the listeners lock, so each notifyDiscovery call gets a distinct sequence
     * number, the first being 1.
     */
    private long notificationSequence = 0;

    /**
     * Main entry point for this application.
     * @param the_args Array list of command line arguments (command line switches etc.).
     */
    public static void main(String[] the_args) {
        // All startup happens in the constructor; the instance stays reachable through the MBean
        // servers it registers itself with.
        new SemcSdkConfigurationService();
    }

    /**
     * Entry point of SEMC SDK Service.
     */
    public SemcSdkConfigurationService () {
        logger = Logger.getLogger();
        logger.log("Starting SEMC SDK Service...", 3);

        // Synchronized wrappers let JMX registration threads and notifyDiscovery work on the
        // listener list and map concurrently.
        listeners = Collections.synchronizedList(new ArrayList());
        listenerHandbacks = Collections.synchronizedMap(new HashMap());

        // check the config if ip-provider feature should be enabled.
        Boolean enableIpProvider = Boolean.valueOf(Util.getConfigValue("ipprovider.enable"));

        // Defaults to "ipprovider" when the key is absent.
        discoveryMethod = Util.getConfigValue("deviceDiscovery.method", "ipprovider");

        logger.log("Starting SEMC SDK Service... Starting Networkinterface monitor... discoveryMethod:" +
                discoveryMethod, 3);
        // create the network monitor that handles interface disconnections and reconnections.
        interfaceMonitor = new NetworkInterfaceMonitor();
        interfaceMonitor.startMonitor();
        // Registers this service for interface events; its own callbacks do almost nothing.
        interfaceMonitor.addNetworkInterfaceMonitorListener(this);

        if ("ping".equals(discoveryMethod)) {
            // The ping client gets both this service and the monitor, and is also registered as a
            // monitor listener.
            pingDiscovery = new PingDiscoveryClient(this, interfaceMonitor);
            interfaceMonitor.addNetworkInterfaceMonitorListener(pingDiscovery);
            logger.log("Starting SEMC SDK Service... PingDiscoveryClient started.", 3);

        } else if ("ipprovider".equals(discoveryMethod)) {
            ipProvider = new SimpleDhcpServer(this);
            logger.log("Starting SEMC SDK Service... Ipprovider created.", 3);

            // Boolean.valueOf is true only for "true" in any case, so a missing or other value
            // starts the provider right away; when it is true the provider is not started here.
            Boolean rebindOnConnect = Boolean.valueOf(Util.getConfigValue("ipprovider.rebindOnConnect", "false"));
            if (!rebindOnConnect) {
                // bind automatically.
                ipProvider.startIpProvider();
                logger.log("Starting SEMC SDK Service... Ipprovider started.", 3);
            }

            // Registered as a listener whether or not it was started above.
            interfaceMonitor.addNetworkInterfaceMonitorListener(ipProvider);

        }

        // start this service via JMX as well.
        SemcSdkConfigurationService instance = this;
        try {
            logger.log("Setting up JMX interfaces for SEMC SDK Service.", 0);
            MBeanServer mbs = null;
            // A separate MBean server, not the platform one; only this server is exposed by the
            // connector below.
            mbs = MBeanServerFactory.createMBeanServer();

            ObjectName semcSdkServiceObject = new ObjectName("com.sonyericsson.sdk.mbean:type=semcSdkService");
            mbs.registerMBean(instance, semcSdkServiceObject);

            // The same instance is also registered in the platform server under the same name; if
            // that name is already taken there, InstanceAlreadyExistsException is thrown.
            ManagementFactory.getPlatformMBeanServer().registerMBean(instance, semcSdkServiceObject);

            // Defaults to 9999; a non-numeric value throws NumberFormatException, which none of
            // the catches below handle.
            int port = Integer.parseInt(Util.getConfigValue("semc.sdk.service.jmxport", "9999"));
            // The registry's server sockets come from Util.LOCAL_JMX_SOCKETS with no client socket
            // factory; a port already in use raises a RemoteException, handled by the IOException
            // catch.
            Registry registry = LocateRegistry.createRegistry(port, null, Util.LOCAL_JMX_SOCKETS);
            // do some test:
            String[] names = registry.list();
            // The RMI connector uses the same server socket factory as the registry and serves
            // only the private MBean server built above.
            JMXConnectorServer cs =
                    JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(Util.getSdkServiceUrl()),
                            Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE,
                                    Util.LOCAL_JMX_SOCKETS), mbs);
            cs.start();
            logger.log("JMX setup successful!", 0);
        } catch (MalformedObjectNameException e) {
            // Every checked failure is wrapped in a RuntimeException with the same message, so
            // construction, and therefore main, fails.
            throw new RuntimeException(
                    "Cannot start the IpProvider. Perhaps another instance is already running?", e);
        } catch (InstanceAlreadyExistsException e) {
            throw new RuntimeException(
                    "Cannot start the IpProvider. Perhaps another instance is already running?", e);
        } catch (MBeanRegistrationException e) {
            throw new RuntimeException(
                    "Cannot start the IpProvider. Perhaps another instance is already running?", e);
        } catch (NotCompliantMBeanException e) {
            throw new RuntimeException(
                    "Cannot start the IpProvider. Perhaps another instance is already running?", e);
        } catch (MalformedURLException e) {
            throw new RuntimeException(
                    "Cannot start the IpProvider. Perhaps another instance is already running?", e);
        } catch (IOException e) {
            throw new RuntimeException(
                    "Cannot start the IpProvider. Perhaps another instance is already running?", e);
        }

        logger.log("Starting SEMC SDK Service done.", 3);
    }

    /**
     * Notify listeners of a discovery event (we found an exicted device or we lost a device)
     * @param addr the address
     * @param localAddr The local address
     * @param type The notification type
     */
    public void notifyDiscovery(final String addr, final String localAddr, final NotificationType type) {
        // One timestamp, taken before delivery starts, is shared by all notifications from this
        // call.
        long timeStamp = System.currentTimeMillis();
        Iterator it;
        long sequence;
        // The sequence number and a copy of the list are taken under one lock, so listeners added
        // or removed during delivery cause no ConcurrentModificationException; listeners added
        // after the copy miss this event.
        synchronized (listeners) {
            sequence = ++notificationSequence;
            it = new ArrayList(listeners).iterator();
        }
        String typeStr = "";
        // Any type other than deviceAvailable is sent as "deviceUnavailable"; a null type throws
        // NullPointerException.
        if (type.equals(NotificationType.deviceAvailable)) {
            typeStr = "deviceAvailable";
        } else {
            typeStr = "deviceUnavailable";
        }
        while (it.hasNext()) {
            NotificationListener cur = (NotificationListener)it.next();
            // The handback is read at delivery time, so a listener removed after the copy is still
            // called, with a null handback.
            Object handback = listenerHandbacks.get(cur);
            // Each listener gets its own Notification object, with the same type, sequence and
            // timestamp; the addresses passed in are not put into it.
            Notification not =
                    new Notification(typeStr, "SEMC_SDK_Service", sequence, timeStamp);
            // Runs on the caller's thread; an exception from one listener stops delivery to the
            // rest and reaches the caller.
            cur.handleNotification(not, handback);
        }

    }

    /**
     * Shuts down and retires this IP-provider so it can be garbage collected.
     */
    public static void shutdownIpProvider() {
        SystemTray.isSupported();

        // Ends the whole JVM, including the JMX connector and the monitor.
        System.exit(0);
    }

    /** (non-Javadoc)
     * @see javax.management.DynamicMBean#getAttribute(String)
     */
    public Object getAttribute(final String attrName) throws AttributeNotFoundException {
        // Resolved first by attribute name, then by discovery method; for example, method "ping"
        // and name "localAddress" return pingDiscovery.getLocalAddress().
        if ("deviceAddress".equals(attrName)) {
            if ("ping".equals(discoveryMethod)) {
                logger.log("Getting " + attrName + " = " + pingDiscovery.getDeviceAddress(),
                        -1);
                return pingDiscovery.getDeviceAddress();
            } else if ("ipprovider".equals(discoveryMethod)) {
                logger.log("Getting " + attrName + " = " + ipProvider.getDeviceAddress(),
                        -1);
                return ipProvider.getDeviceAddress();
            } else {
                return null;
            }

        } else if ("localAddress".equals(attrName)) {
            if ("ping".equals(discoveryMethod)) {
                logger.log("Getting " + attrName + " = " + pingDiscovery.getLocalAddress(),
                        -1);
                return pingDiscovery.getLocalAddress();
            } else if ("ipprovider".equals(discoveryMethod)) {
                logger.log("Getting " + attrName + " = " + ipProvider.getLocalAddress(),
                        -1);
                return ipProvider.getLocalAddress();
            } else {
                return null;
            }
        } else {
            throw new AttributeNotFoundException("Cannot find attribute '" + attrName + "'");
        }
    }

    /** (non-Javadoc)
     * @see javax.management.DynamicMBean#setAttribute(javax.management.Attribute)
     */
    public void setAttribute(final Attribute attribute) throws AttributeNotFoundException {
        // Both attributes are declared read-only in getMBeanInfo, so every set request fails.
        throw new AttributeNotFoundException("No such attribute available for setting.");
    }

    /** (non-Javadoc)
     * @see javax.management.DynamicMBean#getAttributes(String[])
     */
    public AttributeList getAttributes(final String[] the_arg) {
        // The requested names are ignored; both attributes are always returned, or an empty list
        // for an unknown method.
        if ("ping".equals(discoveryMethod)) {
            return new AttributeList(Arrays.asList(
                    new Attribute("deviceAddress", pingDiscovery.getDeviceAddress()),
                    new Attribute("localAddress", pingDiscovery.getLocalAddress())));
        } else if ("ipprovider".equals(discoveryMethod)) {
            return new AttributeList(Arrays.asList(
                    new Attribute("deviceAddress", ipProvider.getDeviceAddress()),
                    new Attribute("localAddress", ipProvider.getLocalAddress())));
        } else {
            return new AttributeList();
        }
    }

    /** (non-Javadoc)
     * @see javax.management.DynamicMBean#setAttributes(javax.management.AttributeList)
     */
    public AttributeList setAttributes(final AttributeList attributes) {
        // no attributes to set...
        return new AttributeList();
    }

    /** (non-Javadoc)
     * @see javax.management.DynamicMBean#invoke(String, Object[], String[])
     */
    public Object invoke(final String operationName, final Object[] params, final String[] signature)
        throws MBeanException {
        // params and signature are ignored; each operation acts only on the components that are
        // non-null.
        try {
            if ("startService".equals(operationName)) {
                if (ipProvider != null) {
                    ipProvider.startIpProvider();
                }
                if (pingDiscovery != null) {
                    pingDiscovery.startPingDiscoveryService();
                }
            } else if ("stopService".equals(operationName)) {
                if (ipProvider != null) {
                    ipProvider.stopIpProvider();
                }
                if (pingDiscovery != null) {
                    pingDiscovery.stopPingDiscoveryService();
                }
            } else if ("shutdown".equals(operationName)) {
                if (ipProvider != null) {
                    ipProvider.stopIpProvider();
                }
                if (pingDiscovery != null) {
                    pingDiscovery.stopPingDiscoveryService();
                }
                // Components are stopped before the process exits, so this call never returns.
                shutdownIpProvider();
            } else {
                throw new MBeanException(new Exception("Cannot find action with name '" + operationName + "'"));
            }
            return null;
        } catch (Exception e) {
            logger.log("Failed to invoke " + operationName + " : " + e, 3);
            throw new MBeanException(e);
        }
    }

    /** (non-Javadoc)
     * @see javax.management.DynamicMBean#getMBeanInfo()
     */
    public MBeanInfo getMBeanInfo() {
        // Rebuilt on every call; both attributes are readable, not writable, and typed by the
        // InetAddress class name.
        MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[] {
                new MBeanAttributeInfo("deviceAddress", InetAddress.class.getName(),
                        "The remote address for the currently connected device", true, false, false),
                new MBeanAttributeInfo("localAddress", InetAddress.class.getName(),
                            "The local address for the currently connected device", true, false, false)};
        // These operation names must match the strings that invoke compares against.
        MBeanOperationInfo[] opers = new MBeanOperationInfo[] {
                new MBeanOperationInfo("startService", "Start the SEMC SDK Service.", new MBeanParameterInfo[] {},
                        "void", MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("stopService", "Stop the SEMC SDK Service.", new MBeanParameterInfo[] {},
                        "void", MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("shutdown",
                        "Shut down the SEMC SDK Service process. Don't call this if running as a Windows Service.",
                        new MBeanParameterInfo[] {}, "void", MBeanOperationInfo.ACTION)
        };
        MBeanNotificationInfo[] notInfo = new MBeanNotificationInfo[] {
                new MBeanNotificationInfo(null, "deviceAddressChanged",
                        "Notification about changes of the device address.")
        };
        // Advertises no constructors and passes a null descriptor.
        return new MBeanInfo("semcSdkService", "SEMC SDK Service for Sony Ericsson devices.", attrs,
                new MBeanConstructorInfo[] {}, opers, notInfo, null);
    }

    /** (non-Javadoc)
     * @see com.sonyericsson.sdk.dhcp.NetworkInterfaceMonitorListener
          #interfaceActivated(com.sonyericsson.sdk.dhcp
     *      .LocalNetworkInterface)
     */
    public void interfaceActivated(final LocalNetworkInterface the_iface) {
        // nothing to be done.
    }

    /** (non-Javadoc)
     * @see com.sonyericsson.sdk.dhcp.NetworkInterfaceMonitorListener
     *       #interfaceDeactivated(com.sonyericsson.
     *       sdk.dhcp.LocalNetworkInterface)
     */
    public void interfaceDeactivated(final LocalNetworkInterface the_iface) {
        SystemTray.isSupported();
    }

    /** (non-Javadoc)
     * @see javax.management.NotificationEmitter#removeNotificationListener
            (javax.management.NotificationListener,
     *  javax.management.NotificationFilter, Object)
     */
    public void removeNotificationListener(final NotificationListener listener,
            final NotificationFilter filter, final Object handback) {
        // filter and handback are ignored; the first list entry for this listener and its map
        // entry are removed.
        listeners.remove(listener);
        listenerHandbacks.remove(listener);
    }

    /** (non-Javadoc)
     * @see javax.management.NotificationEmitter#addNotificationListener
            (javax.management.NotificationListener,
     *  javax.management.NotificationFilter, java.lang.Object)
     */
    public void addNotificationListener(final NotificationListener listener,
            final NotificationFilter filter, final Object handback) {
        // The filter is never stored, so this listener receives every notification.
        listeners.add(listener);
        listenerHandbacks.put(listener, handback);
    }

    /** (non-Javadoc)
     * @see javax.management.NotificationBroadcaster#removeNotificationListener
            (javax.management.NotificationListener)
     */
    public void removeNotificationListener(final NotificationListener listener) {
        listeners.remove(listener);
        listenerHandbacks.remove(listener);
    }

    /** (non-Javadoc)
     * @see javax.management.NotificationBroadcaster#getNotificationInfo()
     */
    public MBeanNotificationInfo[] getNotificationInfo() {
        // A new array on each call, with the same notification entry as getMBeanInfo.
        MBeanNotificationInfo[] notInfo = new MBeanNotificationInfo[] {
                new MBeanNotificationInfo(null, "deviceAddressChanged",
                        "Notification about changes of the device address.")
        };

        return notInfo;
    }
}
