package com.sonyericsson.sdkme.proxy;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.ObjectName;

import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.common.Util;

/**
 * A temporary sdkhome for tests: lib/sdkme.properties with the lines given, and
 * lib/javax.comm.properties naming the TCP comm driver, both made the program's (system
 * properties sdkhome and javax.comm.properties) until close().
 */
public final class SdkHomeFixture implements AutoCloseable
{
    public final Path home;
    private final String oldHome = System.getProperty("sdkhome");
    private final String oldComm = System.getProperty("javax.comm.properties");

    public SdkHomeFixture(String... configLines) throws IOException
    {
        home = Files.createTempDirectory("sdkhome");
        Path lib = Files.createDirectories(home.resolve("lib"));
        Files.createDirectories(home.resolve("logs"));
        Files.write(lib.resolve("sdkme.properties"), String.join("\n", configLines).concat("\n").getBytes("ISO-8859-1"));
        Files.write(lib.resolve("javax.comm.properties"),
                ("Driver=" + TCPCommDriver.class.getName() + "\n").getBytes("ISO-8859-1"));
        System.setProperty("sdkhome", home.toString());
        System.setProperty("javax.comm.properties", lib.toString());
        Util.clearConfig();
        Util.clearSettings();
    }

    /** A port free at the time of asking. */
    public static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /**
     * A proxy started headless, as its JMX users start it, once it has tried to connect over
     * interfaceName (null: as the configuration says).
     */
    public static SerialProxy connectedProxy(String interfaceName) throws InterruptedException
    {
        SerialProxy proxy = new SerialProxy();
        SerialParameters parameters = SerialParameters.getDefaultSerialParameters();
        if (interfaceName != null)
        {
            parameters.setInterfaceName(interfaceName);
        }
        proxy.setSerialParameters(parameters);
        SerialProxy.ConnectionResult result = proxy.connect(false, false);
        for (int i = 0; i < 300 && !result.isFinished; i++)
        {
            Thread.sleep(100);
        }
        return proxy;
    }

    /**
     * A debugger's JDWP handshake and VirtualMachine.Version command reach the handset stand-in's
     * KDWP agent, which answers them (NOT_IMPLEMENTED: it runs no VM).
     */
    public static void assertKdwpAnswers(java.net.Socket debugger) throws IOException
    {
        java.io.OutputStream out = debugger.getOutputStream();
        out.write("JDWP-Handshake".getBytes("US-ASCII"));
        out.write(new byte[] {0, 0, 0, 11, 0, 0, 0, 7, 0, 1, 1}); // VirtualMachine.Version
        java.io.DataInputStream in = new java.io.DataInputStream(debugger.getInputStream());
        byte[] handshake = new byte[14];
        in.readFully(handshake);
        org.junit.jupiter.api.Assertions.assertEquals("JDWP-Handshake", new String(handshake, "US-ASCII"));
        byte[] reply = new byte[11];
        in.readFully(reply);
        org.junit.jupiter.api.Assertions.assertArrayEquals(new byte[] {0, 0, 0, 11, 0, 0, 0, 7, (byte) 0x80, 0, 99}, reply);
    }

    /** Leaves the platform MBean server free for another proxy in this JVM. */
    public static void unregisterProxy() throws Exception
    {
        ObjectName name = new ObjectName("com.sonyericsson.sdk.mbean:type=connectionProxy");
        if (ManagementFactory.getPlatformMBeanServer().isRegistered(name))
        {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        }
    }

    /** Rewrites lib/sdkme.properties. */
    public void config(String... configLines) throws IOException
    {
        Files.write(home.resolve("lib").resolve("sdkme.properties"), String.join("\n", configLines).concat("\n").getBytes("ISO-8859-1"));
        Util.clearConfig();
    }

    @Override
    public void close()
    {
        restore("sdkhome", oldHome);
        restore("javax.comm.properties", oldComm);
        Util.clearConfig();
        Util.clearSettings();
    }

    private static void restore(String key, String value)
    {
        if (value == null)
        {
            System.clearProperty(key);
        }
        else
        {
            System.setProperty(key, value);
        }
    }
}
