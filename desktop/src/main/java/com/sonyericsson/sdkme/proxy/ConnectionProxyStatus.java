package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * This class allows checking connection proxy status.
 */
public final class ConnectionProxyStatus {
    private Logger logger = Logger.getLogger();

    /**
     * Each call opens a new JMX connection and closes it again. Any failure, including a missing
     * or non-Boolean "connected" attribute, yields "DISCONNECTED" instead of an exception.
     */
    private String queryStatus() {
        String status = "DISCONNECTED";
        JMXConnector connector = null;
        try {
            connector = JMXConnectorFactory.newJMXConnector(
                new JMXServiceURL(Util.getConnectionProxyJMXURL()), null);
            connector.connect();
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            ObjectName name = new ObjectName("com.sonyericsson.sdk.mbean:type=connectionProxy");
            boolean connected = (Boolean)connection.getAttribute(name, "connected");
            status = connected ? "CONNECTED" : "DISCONNECTED";
        } catch (Exception e) {
            logger.log("Failed to connect to Connection Proxy.", 0);
        } finally {
            // Runs even when the attribute read failed, so the connector is always released. Close
            // errors are swallowed so they cannot replace the status.
            try {
                if (connector != null) {
                    connector.close();
                }
            } catch (IOException e) {
                // Ignore failure to close.
            }
        }
        return status;
    }

    /**
     * Get Connection Proxy status.
     *
     * @return Connection proxy status.
     */
    public final String getStatus() {
        return queryStatus();
    }

    /**
     * Return true if the Connection Proxy has a connection to the device.
     *
     * @return true if connected.
     */
    public final boolean isConnected() {
        // Queries the proxy again, so this can differ from an earlier getStatus result.
        return "CONNECTED".equals(queryStatus());
    }
}
