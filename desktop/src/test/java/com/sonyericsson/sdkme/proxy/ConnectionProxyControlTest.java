/*
 * Holds two tests of the Connection Proxy's line-based control server. The first builds an sdkhome
 * from the shipped defaults with every port chosen free. It saves interface and baud rate through
 * SettingsDialog, then launches proxy.GUI in a child JVM. STATUS, PHONE, AUTOCONNECT, DISCONNECT
 * and CONNECT are checked against the control reply, SerialProxyControllerClient and JMX
 * notification types. SHUTDOWN then ends the process. The second runs a controller in-process and
 * checks that a reset connection does not stop it. control and awaitStatus carry out the
 * one-command, read-until-close exchange both tests use.
 */
package com.sonyericsson.sdkme.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.sonyericsson.sdkme.common.Util;

import standin.handset.Handset;

/**
 * The settings dialog saves the port; the Connection Proxy started as its users start it (proxy.GUI,
 * its own JVM) connects at start to the handset stand-in on it, as the saved settings say; its
 * control server answers on port.instancecontrol, and JMX connected follows its state, with a
 * notification at each change.
 */
class ConnectionProxyControlTest
{
    @Test
    void connectsAtStartFromTheSavedSettingAndAnswersControlAndJmx() throws Exception
    {
        Handset handset = new Handset(0, "K750i", "JP-7", 6060, 6061, 2800);
        handset.start();
        // Each free port is free only when asked, so it is taken just before the proxy starts.
        int toolPort = SdkHomeFixture.freePort();
        int controlPort = SdkHomeFixture.freePort();
        Process proxy = null;
        // Every port the proxy opens comes from freePort rather than the defaults, whose port.
        // lines are dropped. COM7 is mapped to the handset's TCP port and the tool port to the
        // handset's 6060.
        try (SdkHomeFixture sdk = new SdkHomeFixture(defaultsWithoutPortMaps(
                    "proxy.tcpcommport.1=COM7,127.0.0.1," + handset.getPort(),
                    "tool.default.tcpip.port=" + toolPort,
                    "port.sstcpmap.tcpip." + toolPort + "=6060",
                    "port.instancecontrol=" + controlPort,
                    "connection.proxy.lockport=" + SdkHomeFixture.freePort(),
                    "connection.proxy.jmxport=" + SdkHomeFixture.freePort(),
                    "semc.sdk.service.jmxport=" + SdkHomeFixture.freePort(),
                    "connection.proxy.startminimized=false")))
        {
            Files.createDirectories(sdk.home.resolve("devices"));
            // The pattern k750.* matches the handset named K750i, so PHONE later answers K750.
            Files.write(sdk.home.resolve("devices/device_match.properties"), "name.K750=k750.*\n".getBytes("ISO-8859-1"));
            // The settings dialog saves the port and its baud rate (and connect at start-up, true
            // unless saved otherwise).
            Display display = Display.getCurrent() == null ? new Display() : null;
            // SWT allows one Display per thread: the current one is reused, otherwise one is made
            // here and disposed below.
            Shell parent = new Shell(display == null ? Display.getCurrent() : display);
            SettingsDialog dialog = new SettingsDialog(parent);
            dialog.open();
            // Selecting COM7 and 57600 in the dialog's lists and calling saveSettings saves them
            // with no user input.
            dialog.interfaceList.select(dialog.interfaceList.indexOf("COM7"));
            dialog.speedList.select(dialog.speedList.indexOf("57600"));
            dialog.saveSettings();
            dialog.shell.dispose();
            parent.dispose();
            if (display != null)
            {
                display.dispose();
            }
            // The settings are cleared before the reads below, so they show what saveSettings
            // wrote.
            Util.clearSettings();
            assertEquals("COM7", Util.getSetting("setting.interface.name"));
            assertEquals("57600", Util.getSetting("setting.baud.rate"));
            assertEquals("true", Util.getSetting("connect.startup"));

            // The child JVM gets the same sdkhome and comm properties as system properties, this
            // test's classpath and GUI as its main class. Its output and errors go to proxy.out in
            // sdkhome.
            proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dsdkhome=" + sdk.home,
                    "-Djavax.comm.properties=" + sdk.home.resolve("lib"), "-cp", System.getProperty("java.class.path"),
                    GUI.class.getName())
                .redirectErrorStream(true).redirectOutput(sdk.home.resolve("proxy.out").toFile()).start();

            // A plain STATUS would fail while the child JVM is still starting, so this polls for
            // up to 30 s.
            assertEquals("CONNECTED", awaitStatus(controlPort, "CONNECTED"));
            assertEquals("K750", control(controlPort, "PHONE"));
            assertEquals("true", control(controlPort, "AUTOCONNECT"));

            SerialProxyControllerClient client = new SerialProxyControllerClient();
            assertTrue(client.isConnected());
            BlockingQueue<String> notifications = new LinkedBlockingQueue<String>();
            // Only each notification's type is kept; the connected change is sent with type
            // "false" or "true".
            NotificationListener listener = (n, handback) -> notifications.add(n.getType());
            try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL(Util.getConnectionProxyJMXURL())))
            {
                jmx.getMBeanServerConnection().addNotificationListener(
                        new ObjectName("com.sonyericsson.sdk.mbean:type=connectionProxy"), listener, null, null);

                assertEquals("OK", control(controlPort, "DISCONNECT"));
                assertEquals("DISCONNECTED", control(controlPort, "STATUS"));
                assertEquals("DISCONNECTED", client.getStatus());
                // poll waits up to 10 s, and a null result fails the assert.
                assertEquals("false", notifications.poll(10, TimeUnit.SECONDS));

                assertEquals("OK", control(controlPort, "CONNECT"));
                assertEquals("CONNECTED", awaitStatus(controlPort, "CONNECTED"));
                String type;
                // Types other than "true" are skipped. A 10 s gap with none leaves type null and
                // fails the assert below.
                while ((type = notifications.poll(10, TimeUnit.SECONDS)) != null && !type.equals("true"))
                {
                }
                assertEquals("true", type);
                assertEquals("CONNECTED", client.getStatus());
            }

            // SHUTDOWN replies with nothing before the process goes away.
            assertEquals("", control(controlPort, "SHUTDOWN"));
            // waitFor returns false if the process is still alive after 20 s.
            assertTrue(proxy.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, proxy.exitValue());
        }
        finally
        {
            if (proxy != null)
            {
                // The forced kill in finally keeps a failed run from leaving the child JVM holding
                // its ports, and waitFor lets it exit before the handset closes.
                proxy.destroyForcibly().waitFor();
            }
            handset.close();
        }
    }

    /** The shipped defaults, less their fixed tool ports, then the lines given. */
    static String[] defaultsWithoutPortMaps(String... lines) throws IOException
    {
        List<String> config = new ArrayList<String>();
        // Properties files are read as ISO-8859-1, so the resource is decoded with that charset.
        try (InputStream in = Util.class.getClassLoader().getResourceAsStream("com/sonyericsson/sdkme/resources/DefaultConfig.properties");
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1)))
        {
            for (String line = r.readLine(); line != null; line = r.readLine())
            {
                // Only lines that begin exactly with "port." are dropped, which includes
                // port.instancecontrol and every port.sstcpmap entry.
                if (!line.startsWith("port."))
                {
                    config.add(line);
                }
            }
        }
        // The given lines come last, after the kept defaults.
        config.addAll(Arrays.asList(lines));
        return config.toArray(new String[0]);
    }

    /** A client that resets its connection before its command leaves the control server answering. */
    @Test
    void controlServerKeepsAnsweringAfterAClientResetsItsConnection() throws Exception
    {
        int controlPort = SdkHomeFixture.freePort();
        // Only the controller's listening socket matters, so the object is not kept.
        new SerialProxyController(null, controlPort, com.sonyericsson.sdkme.common.Logger.getLogger());
        Socket dropped = new Socket(InetAddress.getLoopbackAddress(), controlPort);
        // SO_LINGER with a zero timeout makes close send a reset instead of a normal shutdown.
        dropped.setSoLinger(true, 0);
        dropped.close();
        // The pause lets the server meet the reset before the next client connects.
        Thread.sleep(200);
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), controlPort))
        {
            s.setSoTimeout(5000);
            s.getOutputStream().write("PHONE\n".getBytes("US-ASCII"));
            s.getOutputStream().flush();
            // PHONE answers NONE when no phone name is set.
            String expected = SerialProxy.phoneName == null ? "NONE" : SerialProxy.phoneName;
            assertEquals(expected, new String(s.getInputStream().readAllBytes(), "US-ASCII"));
        }
    }

    /** One command on the control port; its reply (the server closes after it). */
    static String control(int port, String command) throws IOException
    {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port))
        {
            OutputStream out = s.getOutputStream();
            // A command is one line; readAllBytes returns once the server closes its side.
            out.write((command + "\n").getBytes("US-ASCII"));
            out.flush();
            return new String(s.getInputStream().readAllBytes(), "US-ASCII");
        }
    }

    /** Asks STATUS until it is the one wanted (or 30 s have passed); the last reply. */
    static String awaitStatus(int port, String wanted) throws Exception
    {
        // The empty start makes the loop run, and 300 tries × 100 ms give the 30 s limit.
        String status = "";
        for (int i = 0; i < 300 && !status.equals(wanted); i++)
        {
            Thread.sleep(100);
            try
            {
                status = control(port, "STATUS");
            }
            catch (IOException e)
            {
                // the proxy is still starting
            }
        }
        return status;
    }
}
