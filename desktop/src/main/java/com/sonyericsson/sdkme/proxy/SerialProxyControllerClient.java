/*
 * Reads the connection proxy's state over JMX. Each call opens a new connector to the URL supplied
 * by Util, reads the boolean "connected" attribute of a fixed MBean name, and closes the connector
 * in a finally block. The result is mapped to the CONNECTED or DISCONNECTED string. getStatus and
 * isConnected each perform a full round trip, so two consecutive calls can disagree.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class SerialProxyControllerClient {

	private Logger logger = Logger.getLogger();
	public static final String DISCONNECTED = "DISCONNECTED";
	public static final String CONNECTED = "CONNECTED";

	/**
	 * Reads the connection proxy's "connected" attribute over JMX; any failure counts as disconnected.
	 */
	private String getConnectionProxyStatus() {

		// Preset to DISCONNECTED so that the value is returned unchanged whenever any step below
		// throws.
		String connectionProxyStatus = DISCONNECTED;

		JMXConnector connector = null;

		try {
			connector = JMXConnectorFactory.newJMXConnector(new JMXServiceURL(Util
					.getConnectionProxyJMXURL()), null);
			connector.connect();
			MBeanServerConnection mbeanServer = connector.getMBeanServerConnection();
			ObjectName service = new ObjectName("com.sonyericsson.sdk.mbean:type=connectionProxy");

			Boolean connectionProxyState = (Boolean) mbeanServer.getAttribute(service, "connected");
			// A null attribute value would throw here and land in the catch, which also yields
			// DISCONNECTED.
			connectionProxyStatus = connectionProxyState.booleanValue() ? CONNECTED : DISCONNECTED;
			
		} catch (Exception e) {
			logger.log("Failed to connect to Connection Proxy.", 0);
		} finally {
			// Close errors are swallowed so that they cannot replace the status already computed.
			try {
				if (connector != null) {
					connector.close();
				}
			} catch (IOException e) {
			}
			connector = null;
		}

		return connectionProxyStatus;
	}

	public String getStatus() {
		return getConnectionProxyStatus();
	}

	public boolean isConnected() {
		return CONNECTED.equals(getConnectionProxyStatus());
	}
}
