package com.sonyericsson.sdkme.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.handset.TcpipHandset;

/**
 * The proxy connects over TCP/IP to the handset stand-in, which runs in a network namespace
 * made here, at the far end of a veth pair (both ends have a broadcast address, as
 * NetworkInterfaceList asks); the PC end is the static proxy.local.ip, the stand-in the static
 * proxy.device.ip. The reference socket and the tool port's bridge reach it; pulling the link
 * (deleting the veth pair) loses the reference socket and the proxy disconnects, as it does when
 * the handset closes the reference socket.
 */
class SerialProxyTcpipTest
{
    private static final String ID = Long.toString(ProcessHandle.current().pid());
    private static final String NS = "pxhs" + ID;
    private static final String PC_END = "pxp" + ID;
    private static final String HANDSET_END = "pxh" + ID;
    /** A /24 of the benchmarking range, one per test JVM. */
    private static final String NET = "198.18." + (ProcessHandle.current().pid() % 250 + 1) + ".";

    static int ip(String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(Arrays.asList("ip"));
        command.addAll(Arrays.asList(args));
        try
        {
            return new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        }
        catch (IOException e)
        {
            return -1;
        }
    }

    private static Process startHandset(SdkHomeFixture sdk) throws IOException
    {
        return new ProcessBuilder("ip", "netns", "exec", NS,
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dsdkhome=" + sdk.home, "-cp", System.getProperty("java.class.path"), TcpipHandset.class.getName())
            .redirectErrorStream(true).start();
    }

    private static void awaitDisconnected(SerialProxy proxy) throws InterruptedException
    {
        for (int i = 0; i < 100 && proxy.getConnectionState() != SerialProxy.ConnectionStatus.DISCONNECTED; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(SerialProxy.ConnectionStatus.DISCONNECTED, proxy.getConnectionState());
    }

    @Test
    void connectsOverTcpipAndDisconnectsWhenTheReferenceSocketIsLost() throws Exception
    {
        assumeTrue("root".equals(System.getProperty("user.name")), "needs root for a network namespace");
        assumeTrue(ip("-V") == 0, "needs iproute2");
        int toolPort = SdkHomeFixture.freePort();
        Process handset = null;
        try (SdkHomeFixture sdk = new SdkHomeFixture(ConnectionProxyControlTest.defaultsWithoutPortMaps(
                    "proxy.device.ip=" + NET + "2",
                    "proxy.local.ip=" + NET + "1",
                    "tool.default.tcpip.port=" + toolPort,
                    "port.tcpipmap.tcpip." + toolPort + "=6060",
                    "ping.time=300",
                    "timeout.ping=1000",
                    "connection.proxy.jmxport=" + SdkHomeFixture.freePort(),
                    "semc.sdk.service.jmxport=" + SdkHomeFixture.freePort())))
        {
            assertEquals(0, ip("netns", "add", NS));
            assertEquals(0, ip("link", "add", PC_END, "type", "veth", "peer", "name", HANDSET_END, "netns", NS));
            assertEquals(0, ip("addr", "add", NET + "1/24", "brd", "+", "dev", PC_END));
            assertEquals(0, ip("link", "set", PC_END, "up"));
            assertEquals(0, ip("-n", NS, "addr", "add", NET + "2/24", "brd", "+", "dev", HANDSET_END));
            assertEquals(0, ip("-n", NS, "link", "set", HANDSET_END, "up"));
            assertEquals(0, ip("-n", NS, "link", "set", "lo", "up"));
            Files.createDirectories(sdk.home.resolve("devices"));
            Files.write(sdk.home.resolve("devices/device_match.properties"), "name.K750=k750.*\n".getBytes("ISO-8859-1"));

            handset = startHandset(sdk);
            BufferedReader out = new BufferedReader(new InputStreamReader(handset.getInputStream()));
            assertTrue(out.readLine().startsWith("Handset K750i (JP-7) over TCP/IP"));

            SerialProxy proxy = SdkHomeFixture.connectedProxy(null);
            assertEquals(SerialProxy.ConnectionStatus.CONNECTED, proxy.getConnectionState());
            assertEquals("K750", SerialProxy.phoneName);
            String line = out.readLine();
            while (line.startsWith("TcpipHandset: command "))
            {
                // the proxy's about can be printed first: the handset serves each port on its own thread
                line = out.readLine();
            }
            assertTrue(line.startsWith("TcpipHandset: the PC connected (/" + NET + "1:"), line);
            assertEquals(PC_END, proxy.getSerialParameters().getInterfaceName());

            // A tool's command through the tool port's bridge.
            try (Socket tool = new Socket(InetAddress.getLoopbackAddress(), toolPort))
            {
                tool.getOutputStream().write("<about/>".getBytes("UTF-8"));
                StringBuilder reply = new StringBuilder();
                for (int c; reply.indexOf("</about>") == -1 && (c = tool.getInputStream().read()) != -1;)
                {
                    reply.append((char) c);
                }
                assertTrue(reply.indexOf("<phone name=\"K750i\"/>") != -1, reply.toString());
            }

            // The handset closes the reference socket while the link stays up: the proxy disconnects.
            handset.destroy();
            handset.waitFor();
            awaitDisconnected(proxy);

            handset = startHandset(sdk);
            new BufferedReader(new InputStreamReader(handset.getInputStream())).readLine();
            SerialProxy.ConnectionResult result = proxy.connect(false, false);
            for (int i = 0; i < 300 && !result.isFinished; i++)
            {
                Thread.sleep(100);
            }
            assertEquals(SerialProxy.ConnectionStatus.CONNECTED, proxy.getConnectionState());

            // The link is pulled: the reference socket is lost, the proxy disconnects.
            assertEquals(0, ip("link", "del", PC_END));
            awaitDisconnected(proxy);
        }
        finally
        {
            if (handset != null)
            {
                handset.destroyForcibly().waitFor();
            }
            ip("link", "del", PC_END);
            ip("netns", "del", NS);
            SdkHomeFixture.unregisterProxy();
        }
    }
}
