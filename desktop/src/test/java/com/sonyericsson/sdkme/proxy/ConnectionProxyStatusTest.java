package com.sonyericsson.sdkme.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/** The 005 JMX client reads the running Connection Proxy's connected attribute (J1.6). */
class ConnectionProxyStatusTest
{
    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void followsTheProxyState() throws Exception
    {
        new SdkHomeFixture("connection.proxy.jmxport=" + freePort(), "semc.sdk.service.jmxport=" + freePort());
        ConnectionProxyStatus status = new ConnectionProxyStatus();
        // no proxy listening yet
        assertEquals("DISCONNECTED", status.getStatus());

        SerialProxy proxy = new SerialProxy();
        try {
            assertEquals("DISCONNECTED", status.getStatus());
            proxy.setConnectionState(SerialProxy.ConnectionStatus.CONNECTED);
            assertTrue(status.isConnected());
        } finally {
            ManagementFactory.getPlatformMBeanServer()
                    .unregisterMBean(new ObjectName("com.sonyericsson.sdk.mbean:type=connectionProxy"));
        }
    }
}
