package com.sonyericsson.sdkme.proxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;


import com.sonyericsson.sdkme.common.SerialParameters;

import standin.handset.Handset;

/**
 * Test fixture: the handset stand-in on a TCP comm port and the Connection Proxy started headless
 * (as its JMX users start it) in a temporary sdkhome whose tool port the proxy bridges to the
 * handset's command port. connect() connects the proxy; close() disconnects and gives everything
 * back (sdkhome, the proxy's MBean, the handset).
 */
public final class ProxyOnHandset implements AutoCloseable
{
    public final Handset handset;
    public final SdkHomeFixture sdk;
    private final SerialProxy proxy;

    private static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /**
     * Starts the handset (phone name and Java platform given) and the proxy, not yet connected.
     * devices/device_match.properties names the phone Phone_&lt;phone&gt;.
     */
    public ProxyOnHandset(String phone, String platform) throws Exception
    {
        handset = new Handset(0, phone, platform, 6060, 6061, 2800);
        handset.start();
        int toolPort = freePort();
        sdk = new SdkHomeFixture(
                "proxy.tcpcommport.1=COM7,127.0.0.1," + handset.getPort(),
                "jdm.start=AT*ESSTCP",
                "proxy.tries=0",
                "timeout.tool=10000",
                "tool.default.tcpip.port=" + toolPort,
                "port.sstcpmap.tcpip." + toolPort + "=6060",
                "connection.proxy.jmxport=" + freePort(),
                "semc.sdk.service.jmxport=" + freePort());
        Files.createDirectories(sdk.home.resolve("devices"));
        Files.write(sdk.home.resolve("devices/device_match.properties"),
                ("name.Phone_" + phone + "=" + phone.toLowerCase() + "\n").getBytes("ISO-8859-1"));
        proxy = new SerialProxy();
        SerialParameters parameters = SerialParameters.getDefaultSerialParameters();
        parameters.setInterfaceName("COM7");
        proxy.setSerialParameters(parameters);
    }

    /** Connects the proxy to the handset and waits until the attempt has finished. */
    public SerialProxy.ConnectionStatus connect() throws InterruptedException
    {
        SerialProxy.ConnectionResult result = proxy.connect(false, false);
        for (int i = 0; i < 300 && !result.isFinished; i++)
        {
            Thread.sleep(100);
        }
        return proxy.getConnectionState();
    }

    public void disconnect()
    {
        proxy.disconnect(false);
    }

    @Override
    public void close() throws Exception
    {
        try
        {
            proxy.disconnect(false);
            handset.close();
        }
        finally
        {
            sdk.close();
            SdkHomeFixture.unregisterProxy();
        }
    }
}
