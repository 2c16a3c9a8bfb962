/*
 * Starts a Handset on a local TCP port, writes a configuration that makes COM7 a comm port over
 * that TCP connection and maps local tool, debugger and service ports onto the handset's ports,
 * then connects a SerialProxy through SdkHomeFixture. One test then walks three paths in order: a
 * tool command through the tool port, a connection the handset opens towards a local service, and
 * a debug start whose KDWP port is bridged to a local debugger. The helpers talk to the tool port
 * as a tool does, with one socket per request and the reply read up to the end of its root
 * element.
 */
package com.sonyericsson.sdkme.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

import com.sonyericsson.sdkme.io.sstcp.SerialSocket;

import standin.handset.Handset;

/**
 * The Connection Proxy, started headless as its JMX users start it, connects to the handset
 * stand-in over a TCP comm port (AT handshake, SLIP, SSTCP), names the phone from `about`, and
 * bridges the tool port, a handset-to-PC service and a debugger.
 */
class SerialProxyHandsetTest
{
    /**
     * Lets the OS pick an unused port and releases it at once, so the number can be written into
     * the configuration before anything listens on it.
     */
    private static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    @Test
    void connectsOverTcpCommPortAndBridgesToolPortServiceAndDebugger() throws Exception
    {
        // The numbers 6060 and 2800 given here reappear in the port maps below: the tool port maps
        // to SSTCP 6060 and the debugger port to KDWP 2800.
        Handset handset = new Handset(0, "K750i", "JP-7", 6060, 6061, 2800);
        handset.start();
        int toolPort = freePort();
        int debuggerPort = freePort();
        // The service socket is opened before the configuration is written, because its port
        // number goes into the sstcp.7000 map entry.
        try (ServerSocket pcService = new ServerSocket(0);
                SdkHomeFixture sdk = new SdkHomeFixture(
                    "proxy.tcpcommport.1=COM7,127.0.0.1," + handset.getPort(),
                    "jdm.start=AT*ESSTCP",
                    "tool.default.tcpip.port=" + toolPort,
                    "port.sstcpmap.tcpip." + toolPort + "=6060",
                    "port.sstcpmap.kdwp." + debuggerPort + "=2800",
                    "port.sstcpmap.sstcp.7000=" + pcService.getLocalPort(),
                    "connection.proxy.jmxport=" + freePort(),
                    "semc.sdk.service.jmxport=" + freePort()))
        {
            // The device match file is written before connecting, since the phone name is checked
            // straight after connectedProxy returns.
            Files.createDirectories(sdk.home.resolve("devices"));
            Files.write(sdk.home.resolve("devices/device_match.properties"), "name.K750=k750.*\n".getBytes("ISO-8859-1"));

            SerialProxy proxy = SdkHomeFixture.connectedProxy("COM7");
            assertEquals(SerialProxy.ConnectionStatus.CONNECTED, proxy.getConnectionState());
            // The test expects the matched name from the device_match entry (K750), while
            // phone.getName() below keeps the name the handset reported (K750i).
            assertEquals("K750", SerialProxy.phoneName);
            assertEquals("K750i", SerialProxy.phone.getName());

            // A tool's command through the tool port reaches the handset's command port.
            assertTrue(command("<about/>").contains("<phone name=\"K750i\"/>"));

            // The other way: the handset opens SSTCP port 7000, which reaches a local service.
            SerialSocket fromHandset = handset.connectToPc(7000);
            // The write is flushed before accept so the bytes are already on their way when the
            // proxy opens its connection to the mapped local service.
            fromHandset.getOutputStream().write("from the handset".getBytes("US-ASCII"));
            fromHandset.getOutputStream().flush();
            try (Socket service = pcService.accept())
            {
                // The lengths 16 and 14 are the byte counts of "from the handset" and "to the
                // handset", so each readFully blocks until exactly one message has arrived.
                byte[] got = new byte[16];
                new DataInputStream(service.getInputStream()).readFully(got);
                assertEquals("from the handset", new String(got, "US-ASCII"));
                service.getOutputStream().write("to the handset".getBytes("US-ASCII"));
                service.getOutputStream().flush();
                byte[] back = new byte[14];
                new DataInputStream(fromHandset.getInputStream()).readFully(back);
                assertEquals("to the handset", new String(back, "US-ASCII"));
            }

            // A MIDlet started with debug makes the handset signal on its KDWP port; a
            // debugger on the local KDWP port is bridged to it.
            String installed = install("Game", "Game, /icon.png, game.Main");
            assertTrue(installed.startsWith("<midlet name=\"Game\" id=\"1\">"), installed);
            // The starter socket stays open past the stop command, because the <stop/> notice for
            // the instance arrives on this same connection.
            try (Socket starter = new Socket(InetAddress.getLocalHost(), toolPort))
            {
                starter.getOutputStream().write("<start midlet=\"1\" entry=\"1\" debug=\"true\"/>".getBytes("UTF-8"));
                assertEquals("<status code=\"0\" instance=\"1\"/>", readElement(starter.getInputStream()));
                // The debugger port is polled rather than connected once, because it opens only
                // after the handset signals on its KDWP port.
                try (Socket debugger = connectWhenOpen(debuggerPort))
                {
                    SdkHomeFixture.assertKdwpAnswers(debugger);
                }
                assertEquals("<status code=\"0\"/>", command("<stop instance=\"1\"/>"));
                assertEquals("<stop/>", readElement(starter.getInputStream()));
            }

            proxy.disconnect(false);
            assertEquals(SerialProxy.ConnectionStatus.DISCONNECTED, proxy.getConnectionState());
        }
        finally
        {
            // This runs even when an assertion fails, so neither the handset nor the registered
            // proxy carries over into later tests.
            handset.close();
            SdkHomeFixture.unregisterProxy();
        }
    }

    /** Sends one request through the tool port as the tools do, and returns the reply. */
    private static String command(String request) throws IOException
    {
        return command(request.getBytes("UTF-8"));
    }

    private static String command(byte[] request) throws IOException
    {
        // The tool port is read back from the configuration rather than passed in, so this works
        // only while the fixture's configuration is in place.
        int toolPort = Integer.parseInt(com.sonyericsson.sdkme.common.Util.getConfigSetting("tool.default.tcpip.port"));
        try (Socket s = new Socket(InetAddress.getLocalHost(), toolPort))
        {
            s.getOutputStream().write(request);
            return readElement(s.getInputStream());
        }
    }

    private static String install(String name, String midlet1) throws IOException
    {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("MIDlet-Name", name);
        manifest.getMainAttributes().putValue("MIDlet-Vendor", "Test");
        manifest.getMainAttributes().putValue("MIDlet-Version", "1.0");
        manifest.getMainAttributes().putValue("MIDlet-1", midlet1);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, manifest).close();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // The jar goes in as raw bytes, and its length in the size attribute tells the reader
        // where the binary part ends before </jar>.
        request.write(("<install name=\"" + name + "\"><jar size=\"" + jar.size() + "\">").getBytes("UTF-8"));
        jar.writeTo(request);
        request.write("</jar></install>".getBytes("UTF-8"));
        return command(request.toByteArray());
    }

    /** Reads one reply element: up to the close of its root. */
    private static String readElement(InputStream in) throws IOException
    {
        StringBuilder b = new StringBuilder();
        String root = null;
        int c;
        // Each byte becomes one char, and the root name is taken at the first space, '>' or '/'.
        // For "<about/>" the root is "about" and the read stops at its final '>'. For
        // "<about>…<phone name=\"K750i\"/>…</about>" the self-closing test fails, because an
        // earlier '>' exists, so the read runs on to "</about>".
        while ((c = in.read()) != -1)
        {
            b.append((char) c);
            if (root == null && (c == ' ' || c == '>' || c == '/') && b.length() > 1)
            {
                root = b.substring(1, b.length() - 1);
            }
            String s = b.toString();
            if (root != null && s.endsWith(">") && (s.endsWith("</" + root + ">") || (s.endsWith("/>") && s.indexOf('>') == s.length() - 1)))
            {
                return s;
            }
        }
        // If the stream ends first, whatever was read is returned, possibly an empty string.
        return b.toString();
    }

    private static Socket connectWhenOpen(int port) throws Exception
    {
        // Tries up to 101 times with 100 ms pauses, about 10 s in all, and rethrows the last
        // failure.
        for (int i = 0; ; i++)
        {
            try
            {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            }
            catch (IOException e)
            {
                if (i == 100)
                {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
