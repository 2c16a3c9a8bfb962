package com.sonyericsson.sdkme.proxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import com.sonyericsson.sdkme.common.SerialParameters;

import standin.handset.Handset;

/**
 * For tests of the tools: the handset stand-in, and the Connection Proxy connected to it over a
 * TCP comm port (COM7), in a temporary sdkhome whose tool port the proxy bridges to the handset's
 * command port. The proxy's connect and disconnect are the package's own.
 */
public final class ProxyWithHandset implements AutoCloseable
{
    public final Handset handset;
    public final int toolPort;
    private final SdkHomeFixture sdk;
    private final SerialProxy proxy = new SerialProxy();

    public ProxyWithHandset() throws Exception
    {
        handset = new Handset(0, "K750i", "JP-7", 6060, 6061, 2800);
        handset.start();
        toolPort = freePort();
        sdk = new SdkHomeFixture(
                "proxy.tcpcommport.1=COM7,127.0.0.1," + handset.getPort(),
                "jdm.start=AT*ESSTCP",
                "tool.default.tcpip.port=" + toolPort,
                "port.sstcpmap.tcpip." + toolPort + "=6060",
                "proxy.tries=1",
                "connection.proxy.jmxport=" + freePort(),
                "semc.sdk.service.jmxport=" + freePort());
        // The proxy names the phone from about by these patterns.
        Files.createDirectories(sdk.home.resolve("devices"));
        Files.write(sdk.home.resolve("devices/device_match.properties"), "name.K750=k750.*\n".getBytes("ISO-8859-1"));
        SerialParameters parameters = SerialParameters.getDefaultSerialParameters();
        parameters.setInterfaceName("COM7");
        proxy.setSerialParameters(parameters);
        SerialProxy.ConnectionResult result = proxy.connect(false, false);
        for (int i = 0; i < 300 && !result.isFinished; i++) {
            Thread.sleep(100);
        }
        if (!SerialProxy.ConnectionStatus.CONNECTED.equals(proxy.getConnectionState())) {
            close();
            throw new IllegalStateException("proxy not connected: " + proxy.getConnectionState());
        }
    }

    private static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Override
    public void close() throws IOException
    {
        proxy.disconnect(false);
        sdk.close();
        handset.close();
    }
}
