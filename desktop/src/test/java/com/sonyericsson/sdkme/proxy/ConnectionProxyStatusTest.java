/*
 * Checks that ConnectionProxyStatus reports DISCONNECTED before ProxyOnHandset connects, connected
 * after connect, and not connected after disconnect.
 */
package com.sonyericsson.sdkme.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The 005 JMX client reads the running Connection Proxy's connected attribute. */
class ConnectionProxyStatusTest
{
    @Test
    void followsTheProxyConnectingToTheHandsetAndDisconnecting() throws Exception
    {
        // Closing the fixture disconnects, closes the handset and unregisters the proxy's MBean.
        try (ProxyOnHandset proxy = new ProxyOnHandset("K750i", "JP-7")) {
            ConnectionProxyStatus status = new ConnectionProxyStatus();
            assertEquals("DISCONNECTED", status.getStatus());
            assertEquals(SerialProxy.ConnectionStatus.CONNECTED, proxy.connect());
            assertTrue(status.isConnected());
            proxy.disconnect();
            assertFalse(status.isConnected());
        }
    }
}
