/*
 * Drives the plug-in's install path against local servers. proxyAndHandset writes an sdkhome whose
 * properties aim the tool port at a ServerSocket and the proxy's JMX port at a new RMI registry.
 * It then serves a status bean that reports connected. The first test runs InstallAction on a
 * selected jar and checks that the handset thread received exactly one install element carrying
 * the jar's bytes. The second checks that CommandInterpreter refuses a JAD and JAR whose combined
 * size exceeds the free storage the handset thread reports. stop() undoes the setup and clears the
 * sdkhome property.
 */
package com.sonyericsson.sdkme.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.tools.CommandInterpreter;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.exception.InstallException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.progress.IProgressService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The IDE popup's InstallAction hands the selected .jar to SDKPlugin, whose install operation
 * sends it through the tool port. The test plays the Connection Proxy's JMX status (connected) and
 * a handset on the tool port that answers each command with one XML reply; the workbench is
 * reduced to its progress service, which runs the operation at once.
 */
class InstallActionTest {

    @TempDir
    Path home;

    /**
     * Written by the handset thread and read by the test thread, hence a concurrent list; it holds
     * one trimmed entry per accepted connection, in arrival order.
     */
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private ServerSocket handset;
    private Registry registry;
    private JMXConnectorServer jmx;
    private ObjectName status;

    @BeforeEach
    void proxyAndHandset() throws Exception {
        // Port 0 picks any free port; its number goes into tool.default.tcpip.port below, and
        // answer() accepts up to five queued connections on it.
        handset = new ServerSocket(0, 5, InetAddress.getLocalHost());
        int jmxPort;
        // The socket is opened only to learn a free port number and is closed again before the
        // registry binds that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            jmxPort = free.getLocalPort();
        }
        Files.createDirectories(home.resolve("lib"));
        try (InputStream defaults = Util.class.getClassLoader().getResourceAsStream(
                "com/sonyericsson/sdkme/resources/DefaultConfig.properties")) {
            // The defaults come first and the overrides are appended after them; Properties.load
            // keeps the last value of a repeated key, so the three lines here win.
            Files.write(home.resolve("lib/sdkme.properties"), (new String(defaults.readAllBytes(), StandardCharsets.ISO_8859_1)
                    + "\ntool.default.tcpip.port=" + handset.getLocalPort() + "\nconnection.proxy.jmxport=" + jmxPort
                    + "\nproxy.tries=1\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        System.setProperty("sdkhome", home.toString());
        Util.clearConfig();
        // These clear calls come after sdkhome is set, and stop() repeats them after it is
        // removed, so Util is cleared against the matching home at both ends.
        Util.clearSettings();

        // The RMI registry on jmxPort is what the JMX connector's RMI URL binds to; unexportObject
        // in stop() releases it.
        registry = LocateRegistry.createRegistry(jmxPort);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        status = new ObjectName("com.sonyericsson.sdk.mbean:type=connectionProxy");
        server.registerMBean(new Connected(), status);
        // The connector serves the platform MBean server, where the status bean was just
        // registered, at the URL Util reports.
        jmx = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL(Util.getConnectionProxyJMXURL()), null, server);
        jmx.start();

        Thread t = new Thread(this::answer, "handset");
        // As a daemon thread it cannot keep the JVM alive; it leaves its loop once stop() closes
        // the server socket.
        t.setDaemon(true);
        t.start();
    }

    @AfterEach
    void stop() throws Exception {
        // The status line messages made the default display on this thread; later tests make their
        // own. Disposing runs the queued messages, which fail: no workbench window, no status line.
        Display display = Display.findDisplay(Thread.currentThread());
        while (display != null && !display.isDisposed()) {
            try {
                display.dispose();
            } catch (SWTException queuedStatusMessage) {
                // the next round goes on with the rest of the queue
            }
        }
        // Closing the server socket makes the blocked accept() throw, and answer() then sees
        // isClosed and ends.
        handset.close();
        jmx.stop();
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(status);
        UnicastRemoteObject.unexportObject(registry, true);
        System.clearProperty("sdkhome");
        Util.clearConfig();
        Util.clearSettings();
    }

    @Test
    void selectedJarIsInstalledOnTheHandset() throws Exception {
        Path jar = home.resolve("Game.jar");
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("MIDlet-Name", "Game");
        main.putValue("MIDlet-Vendor", "Test");
        main.putValue("MIDlet-Version", "1.0");
        main.putValue("MIDlet-1", "Game,,game.Game");
        // The jar holds only the manifest; closing at once flushes it so Files.size and
        // readAllBytes below see the finished file.
        new JarOutputStream(Files.newOutputStream(jar), manifest).close();

        // run(fork, cancelable, runnable) is answered by running argument 2 at once on this
        // thread, so the install completes before action.run returns; every other method returns
        // null.
        final IProgressService progress = (IProgressService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IProgressService.class }, (p, m, a) -> {
                    if (m.getName().equals("run")) {
                        ((IRunnableWithProgress) a[2]).run(new NullProgressMonitor());
                    }
                    return null;
                });
        // Only getProgressService answers, with the proxy above; every other workbench method
        // returns null.
        final IWorkbench workbench = (IWorkbench) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IWorkbench.class }, (p, m, a) -> m.getName().equals("getProgressService") ? progress : null);
        // getWorkbench is overridden so the plug-in reaches the reduced workbench instead of a
        // running one.
        SDKPlugin plugin = new SDKPlugin() {
            @Override
            public IWorkbench getWorkbench() {
                return workbench;
            }
        };
        plugin.setAssistant(new ToolAssistant());
        plugin.commandInt = new CommandInterpreter(plugin.getAssistant());
        plugin.setStrings(Util.getInterfaceStrings());
        // Constructing the plug-in made it the singleton that InstallAction reaches through
        // SDKPlugin.getInstance().
        assertTrue(SDKPlugin.getInstance() == plugin);

        // The selected file answers only getLocation, with the jar's path on disk.
        IFile file = (IFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IFile.class },
                (p, m, a) -> m.getName().equals("getLocation") ? new org.eclipse.core.runtime.Path(jar.toString()) : null);
        InstallAction action = new InstallAction();
        // The action keeps the selection and installs that file when run; null stands for the
        // action proxy it is not asked to use.
        action.selectionChanged(null, new StructuredSelection(file));
        action.run(null);

        // When no install element arrived, the fallback text lists everything received, so the
        // assertion message shows what the handset saw instead.
        String install = received.stream().filter(r -> r.startsWith("<install")).findFirst().orElse("none: " + received);
        assertTrue(install.contains("<jar size=\"" + Files.size(jar) + "\">"), install);
        // ISO-8859-1 maps each byte to one char, and answer() decodes the request the same way, so
        // this finds the raw jar bytes unchanged inside the install element.
        assertTrue(install.contains(new String(Files.readAllBytes(jar), StandardCharsets.ISO_8859_1)));
        assertEquals(1, received.stream().filter(r -> r.startsWith("<install")).count());
    }

    @Test
    void jarWithJadTogetherLargerThanTheFreeStorageIsRefused() throws Exception {
        Path jar = home.resolve("Big.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("MIDlet-Name", "Big");
        // Random bytes with a fixed seed barely compress, so the jar stays close to 998000 bytes
        // on every run.
        byte[] data = new byte[998000];
        new Random(1).nextBytes(data);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("data.bin"));
            out.write(data);
        }
        Path jad = home.resolve("Big.jad");
        // The 2000-character description pushes the JAD over the 2000 bytes that separate the jar
        // from the limit.
        Files.writeString(jad, "MIDlet-Name: Big\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\nMIDlet-Jar-URL: Big.jar\n"
                + "MIDlet-Jar-Size: " + Files.size(jar) + "\nMIDlet-Description: " + "x".repeat(2000) + "\n");
        // The 1,000,000 here is the free bytes answer() reports, so the jar alone fits but jar
        // plus JAD does not.
        assertTrue(Files.size(jar) < 1000000 && Files.size(jar) + Files.size(jad) > 1000000);

        ToolAssistant assistant = new ToolAssistant();
        InstallException refused = assertThrows(InstallException.class, () -> new CommandInterpreter(assistant)
                .checkInstallCommand(List.of(jad.toString(), jar.toString())));
        // The message must be exactly the assistant's text for the too-large key, not just any
        // install failure.
        assertEquals(assistant.getResponseString("common.error.install.toolarge"), refused.getMessage());
    }

    /** One XML element in, one reply out, then close: storage from a fixed size, the rest accepted. */
    private void answer() {
        // Each pass serves one connection, and the try-with-resources closes it after the reply;
        // an exception from accept() after stop() ends the loop through isClosed.
        while (!handset.isClosed()) {
            try (Socket s = handset.accept()) {
                InputStream in = s.getInputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                String text = "";
                // Reads one byte at a time and re-tests the whole text after each byte, stopping
                // at the end of the first element. For example, "<storage/>" stops at its final
                // '>', and "<install ...>...</install>" stops when "</install>" is complete. At
                // end of stream, whatever arrived is kept.
                for (int c; (c = in.read()) >= 0;) {
                    request.write(c);
                    text = request.toString(StandardCharsets.ISO_8859_1);
                    // Takes the first element's name; until a tag name has arrived the regex does
                    // not match, replaceAll returns the text unchanged, and the closing-tag test
                    // below fails.
                    String name = text.replaceAll("(?s)^\\s*<(\\w+).*", "$1");
                    if (text.trim().matches("(?s)<\\w+[^>]*/>") || text.endsWith("</" + name + ">")) {
                        break;
                    }
                }
                received.add(text.trim());
                // A storage query gets a fixed 1,000,000 free bytes out of 2,000,000; every other
                // command gets status code 0.
                String reply = text.trim().startsWith("<storage")
                        ? "<storage><free bytes=\"1000000\"/><total bytes=\"2000000\"/></storage>"
                        : "<status code=\"0\"/>";
                OutputStream out = s.getOutputStream();
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                // closed by stop()
            }
        }
    }

    /** The Connection Proxy's status bean as SerialProxyControllerClient reads it. */
    public static class Connected implements DynamicMBean {
        /**
         * Reports TRUE for whatever attribute is asked for, so the proxy always reads as
         * connected.
         */
        public Object getAttribute(String name) {
            return Boolean.TRUE;
        }

        public void setAttribute(Attribute attribute) {
        }

        public AttributeList getAttributes(String[] names) {
            return new AttributeList();
        }

        public AttributeList setAttributes(AttributeList attributes) {
            return attributes;
        }

        public Object invoke(String action, Object[] params, String[] signature) {
            return null;
        }

        public MBeanInfo getMBeanInfo() {
            // Declares a single attribute, connected, of type Boolean: readable, not writable, not
            // an is-getter.
            return new MBeanInfo(getClass().getName(), "connection proxy", new MBeanAttributeInfo[] {
                new MBeanAttributeInfo("connected", "java.lang.Boolean", "", true, false, false) }, null, null, null);
        }
    }
}
