package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.io.eslip.ESLIPException;
import com.sonyericsson.sdkme.io.tcpip.InvalidServerAddressException;
import com.sonyericsson.sdkme.io.tcpip.MaximumHostConnectionsException;
import com.sonyericsson.sdkme.io.tcpip.PortInUseException;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * base Class for Serial and TcpIp connection managers.
 *
 */
public abstract class ConnectionManager {
    /**
     * bridge managers.
     */
    private List bridgeManagers = new ArrayList();

    /**
     * SerialProxy that instantiated this.
     */
    private SerialProxy proxy;

    /**
     * singleton instance.
     */
    protected static ConnectionManager instance = null;

    /**
     * config object.
     */
    private Properties config;

    /**
     * Create and do the initialization of the local connection.
     * @param proxy SerialProxy
     */
    public ConnectionManager(final SerialProxy proxy) {
        // Every subclass constructor replaces the shared singleton, whatever type was stored
        // before.
        instance = this;
        this.proxy = proxy;
        // The configuration is read once, when the manager is built.
        this.config = Util.getConfiguration();
    }

    /**
     * close all bridges.
     * Close down anything that is running for this connection.
     */
    private synchronized void closeAllBridges() {
        proxy.log2("proxy notifying managers to close all bridges", 2);
        for (Iterator i = bridgeManagers.iterator(); i.hasNext();) {
            ((BridgeHost) i.next()).closeAllBridges();
        }
        proxy.log2("all managers notified to close", 2);
    }


    /**
     * notify that we disconnected.
     */
    private synchronized void notifyDisconnect() {
        proxy.log2("proxy notifying all bridges of a disconnect", 2);
        for (Iterator i = bridgeManagers.iterator(); i.hasNext();) {
            ((BridgeHost) i.next()).notifyDisconnected();
        }
        proxy.log2("all managers notified", 0);
    }

    /**
     * tell the bridge managers to stop listening.
     */
    private synchronized void stopListening() {
        for (Iterator i = bridgeManagers.iterator(); i.hasNext();) {
            ((BridgeHost) i.next()).stopListening();
        }
    }

    /**
     * to connect.
     * @exception ESLIPException	if port is not found
     * @exception UnknownHostException	if can't open host
     * @exception PortInUseException if serial port in uses, multiple connection not allowed on NI IP.
     * @exception InvalidServerAddressException if parameters are not valid.
     * @exception MaximumHostConnectionsException if the connection is not allowed.
     */
    public abstract void connect() throws ESLIPException,
        UnknownHostException,
        PortInUseException,
        InvalidServerAddressException,
        MaximumHostConnectionsException;

    /**
     * make sure everything shuts down.
     */
    public void disconnect() {

        proxy.log2("ConnectionManager disconnecting... Stop listening ...", 0);

        // Order matters: listeners stop first so no new bridges appear while existing ones are
        // notified and closed. Server sockets close last.
        stopListening();
        proxy.log2("ConnectionManager disconnecting... Notify disconnect ...", 0);
        notifyDisconnect();

        proxy.log2("ConnectionManager disconnecting... Close all bridges ...", 0);
        closeAllBridges();

        proxy.log2("ConnectionManager disconnecting... Close bridge managers ...", 0);
        for (Iterator i = bridgeManagers.iterator(); i.hasNext();) {
            ((BridgeHost) i.next()).closeServerSocket();
        }

        // After disconnect the list is empty, so createBridges must run again for the next
        // connection.
        bridgeManagers.clear();
    }

    /**
     * create appropriate bridges.
     * @return count of bridges we created
     * @exception IOException if a bridge can't create serial streams
     *            or can't connect a socket
     */
    public abstract int createBridges() throws IOException;

    /**
     * getter for bridgeManagers.
     * @return the bridgeManagers
     */
    public final List getBridgeManagers() {
        // Returns the live list. Subclasses add managers to it directly.
        return bridgeManagers;
    }

    /**
     * get the singleton instance of this object.
     * @return the instance, may be null if none created
     */
    public static ConnectionManager getInstance() {
        return instance;
    }

    /**
     * getter for proxy.
     * @return the proxy
     */
    public final SerialProxy getProxy() {
        return proxy;
    }

    /**
     * getter for config.
     * @return the config
     */
    public final Properties getConfiguration() {
        return config;
    }

    /**
     * clear the singleton.
     */
    public static void reset() {
        // After reset, the next create() builds a new manager.
        instance = null;
    }
}
