/*
 * Holds the bridge managers for one connection and runs their shutdown; subclasses supply connect
 * and setupPortMapping. The constructor makes the newest instance the static one returned by
 * getInstance and loads the configuration. disconnect goes through every manager four times, in
 * order: stop listening, notify of the disconnect, close all bridges, then close each server
 * socket. After that it empties the list.
 */
package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.io.eslip.ESLIPConnectionException;
import com.sonyericsson.sdkme.io.eslip.ESLIPConnectionInUseException;
import com.sonyericsson.sdkme.io.tcpip.LocalInterfaceNotOkLocalLinkException;
import com.sonyericsson.sdkme.io.tcpip.RemoteDeviceNotFoundException;
import com.sonyericsson.sdkme.io.tcpip.TCPIPConnectionException;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public abstract class ConnectionManager {

    
    private List<BridgeManager> bridgeManagers = new ArrayList<BridgeManager>();
    /**
     * Set by every constructor, so the last instance built replaces any earlier one. After
     * releaseInstance, getInstance returns null.
     */
    protected static ConnectionManager conMan = null;
    private Properties configProperties;
    private SerialProxy proxy;
    
    
    public ConnectionManager(SerialProxy proxy) {
        conMan = this;
        this.proxy = proxy;
        configProperties = Util.getConfiguration();
    }

    /**
     * Synchronized on this instance, like notifyDisconnected and stopListening, so none of these
     * walks over the list runs at the same time as another.
     */
    protected synchronized void closeAllBridges() {
        getProxy().log("proxy notifying managers to close all bridges", 2);
        Iterator<BridgeManager> it = bridgeManagers.iterator();
        BridgeManager bm;
        while (it.hasNext()) {
            bm = it.next();
            bm.closeAllBridges();
        }
        getProxy().log("all managers notified to close", 2);
    }

    protected synchronized void notifyDisconnected() {
        getProxy().log("proxy notifying all bridges of a disconnect", 2);
        Iterator<BridgeManager> it = bridgeManagers.iterator();
        BridgeManager bm;
        while (it.hasNext()) {
            bm = it.next();
            bm.notifyDisconnected();
        }
        getProxy().log("all managers notified", 0);
    }


    /**
     * Stops the listening threads of the bridges managers so that no new
     * connections will be accepted on the ports the bridges are listening to.
     */
    protected synchronized void stopListening() {
        Iterator<BridgeManager> it = bridgeManagers.iterator();
        BridgeManager bm;
        while (it.hasNext()) {
            bm = it.next();
            bm.stopListening();
        }
    }
    
    

    public abstract void connect(boolean isRetrying) throws ESLIPConnectionInUseException, ESLIPConnectionException, IOException, TCPIPConnectionException, LocalInterfaceNotOkLocalLinkException, RemoteDeviceNotFoundException;
    
    /**
     * Order matters: listening stops first so no new connection is accepted while the existing
     * bridges are notified and closed, and the server sockets are closed last.
     */
    public void disconnect() {
        getProxy().log("ConnectionManager disconnecting... Stop listening ...", 0);
        stopListening();
        getProxy().log("ConnectionManager disconnecting... Notify disconnect ...", 0);
        notifyDisconnected();
        getProxy().log("ConnectionManager disconnecting... Close all bridges ...", 0);
        closeAllBridges();
        getProxy().log("ConnectionManager disconnecting... Close bridge managers ...", 0);
        Iterator<BridgeManager> it = bridgeManagers.iterator();
        while (it.hasNext()) {
            BridgeManager manager = it.next();
            manager.closeServerSocket();
        }
        // Once the list is empty, a second disconnect does nothing until managers are added again.
        bridgeManagers.clear();
    }
    
    /**
     * Returns the live list, not a copy, so callers register managers by adding to it directly.
     */
    public List<BridgeManager> getBridgeManagers() {
        return bridgeManagers;
    }
    
    /**
     * @return the conMan
     */
    public static ConnectionManager getInstance() {
        return conMan;
    }

    /**
     * @return the proxy
     */
    public SerialProxy getProxy() {
        return proxy;
    }


    /**
     * @return the configProperties
     */
    public Properties getConfigProperties() {
        return configProperties;
    }
    
    /**
     * Clears only the static reference; this object and its managers are left as they are.
     */
    public static void releaseInstance() {
        conMan = null;
    }

    public abstract int setupPortMapping() throws IOException;
}
