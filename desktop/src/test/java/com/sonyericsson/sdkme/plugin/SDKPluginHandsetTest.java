/*
 * Runs the Device Explorer's commands end to end. A Handset server sits behind a SerialProxy on
 * interface COM7, and the fixture maps the tool port to handset port 6060. The private connect is
 * called by reflection and polled until finished. An SDKPlugin started with a minimal
 * BundleContext then becomes the singleton. Its CommandInterpreter installs a two-MIDlet suite,
 * lists it, starts, pauses, queries memory, deletes RMS data and removes it. finally disconnects
 * the proxy, closes the handset, restores the earlier singleton and unregisters the proxy, after
 * the fixture has already been closed by its try-with-resources.
 */
package com.sonyericsson.sdkme.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;


import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.proxy.SdkHomeFixture;
import com.sonyericsson.sdkme.proxy.SerialProxy;
import com.sonyericsson.sdkme.proxy.SerialProxyControllerClient;
import com.sonyericsson.sdkme.tools.CommandInterpreter;
import com.sonyericsson.sdkme.tools.Instance;
import com.sonyericsson.sdkme.tools.Midlet;

import standin.handset.Handset;

/**
 * The bundle's activator, started as Equinox starts it, sends the
 * Device Explorer's commands as its operations do, through the running Connection Proxy to the
 * handset stand-in, gated by the proxy's JMX status.
 */
class SDKPluginHandsetTest
{
    @Test
    void explorerCommandsReachTheHandsetThroughTheProxy() throws Exception
    {
        Handset handset = new Handset(0, "K750i", "JP-7", 6060, 6061, 2800);
        handset.start();
        SerialProxy proxy = null;
        // The private static singleton is read here and restored in finally, so later tests find
        // the same plug-in as before.
        Field singleton = SDKPlugin.class.getDeclaredField("plugin");
        singleton.setAccessible(true);
        Object previous = singleton.get(null);
        int toolPort = freePort();
        try (SdkHomeFixture sdk = new SdkHomeFixture(
                "proxy.tcpcommport.1=COM7,127.0.0.1," + handset.getPort(),
                "jdm.start=AT*ESSTCP",
                "tool.default.tcpip.port=" + toolPort,
                "port.sstcpmap.tcpip." + toolPort + "=6060",
                "connection.proxy.jmxport=" + freePort(),
                "semc.sdk.service.jmxport=" + freePort(),
                "logfile.deviceexplorer=/logs/deviceexplorer.log"))
        {
            Files.createDirectories(sdk.home.resolve("devices"));
            // The device match file maps the name K750 to the pattern k750.*.
            Files.write(sdk.home.resolve("devices/device_match.properties"), "name.K750=k750.*\n".getBytes("ISO-8859-1"));
            proxy = new SerialProxy();
            SerialParameters parameters = SerialParameters.getDefaultSerialParameters();
            parameters.setInterfaceName("COM7");
            proxy.setSerialParameters(parameters);
            // connect and disconnect are the proxy's own (its GUI and JMX users call them there).
            Method connect = SerialProxy.class.getDeclaredMethod("connect", boolean.class, boolean.class);
            connect.setAccessible(true);
            // connect returns an object whose private isFinished flag is polled every 100 ms, for
            // at most 300 rounds, about 30 seconds.
            Object result = connect.invoke(proxy, false, false);
            Field finished = result.getClass().getDeclaredField("isFinished");
            finished.setAccessible(true);
            for (int i = 0; i < 300 && !finished.getBoolean(result); i++)
            {
                Thread.sleep(100);
            }
            // The gate of every operation: the proxy's JMX status.
            assertTrue(new SerialProxyControllerClient().isConnected());

            // The operations reach the plug-in through its singleton, which this one becomes.
            singleton.set(null, null);
            SDKPlugin plugin = new SDKPlugin();
            plugin.start(bundleContext());
            CommandInterpreter commands = plugin.getCommandInterpreter();

            // Install from a JAD and JAR, as InstallOperation sends them.
            Path jar = suite(sdk.home, "Game", "Game, /icon.png, game.Main", "Scores, /s.png, game.Scores");
            // The JAD path is the jar path with .jar replaced by .jad, which is where suite()
            // wrote it; the reply names the installed suite.
            SimpleNode installed = commands.runCommand("install", new ArrayList<String>(Arrays.asList(jar.toString().replace(".jar", ".jad"), jar.toString())));
            assertEquals("Game", installed.getAttribute("name"), installed.toString());

            // The tree's data, as RefreshOperation queries it.
            List<Midlet> midlets = DeviceCommUtils.parseMidlets(plugin.queryMidletsInfo(new NullProgressMonitor()));
            assertEquals("Game", midlets.get(0).getName());
            // names() drains the iterator in order, so the entry points must come back as MIDlet-1
            // then MIDlet-2.
            assertEquals(Arrays.asList("Game", "Scores"), names(midlets.get(0).entryPoints()));

            // Start one entry point, then pause all, as MidletOperation sends them.
            assertEquals("0", commands.runCommand("start", new ArrayList<String>(Arrays.asList("1", "2", ""))).getAttribute("code"));
            commands.runCommand("pauseall", null);
            List<Instance> instances = DeviceCommUtils.parseInstances(plugin.queryInstances());
            // After start and pauseall, the first instance belongs to suite id 1 and is paused.
            assertEquals("1", instances.get(0).getMidlet().getId());
            assertEquals("paused", instances.get(0).getState());

            // Memory into the console, then delete its RMS data and the suite.
            assertTrue(commands.runCommand("memory", null).toString().contains("total"));
            assertEquals("0", commands.runCommand("rmsdelete", new ArrayList<String>(Arrays.asList("1"))).getAttribute("code"));
            assertEquals("0", commands.runCommand("remove", new ArrayList<String>(Arrays.asList("1"))).getAttribute("code"));
            // After remove, the same query that found the suite finds nothing.
            assertTrue(DeviceCommUtils.parseMidlets(plugin.queryMidletsInfo(new NullProgressMonitor())).isEmpty());
        }
        finally
        {
            // proxy stays null if the fixture failed before it was built, so there is no
            // connection to undo.
            if (proxy != null)
            {
                Method disconnect = SerialProxy.class.getDeclaredMethod("disconnect", boolean.class);
                disconnect.setAccessible(true);
                disconnect.invoke(proxy, false);
            }
            handset.close();
            singleton.set(null, previous);
            SdkHomeFixture.unregisterProxy();
        }
    }

    /** A context as Equinox hands the activator: this bundle, named as the manifest names it. */
    private static BundleContext bundleContext()
    {
        // The bundle answers only getSymbolicName; every other method returns null.
        Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {Bundle.class},
                (p, m, a) -> m.getName().equals("getSymbolicName") ? "com.sonyericsson.sdkme" : null);
        // The context answers only getBundle, with the bundle above.
        return (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(), new Class<?>[] {BundleContext.class},
                (p, m, a) -> m.getName().equals("getBundle") ? bundle : null);
    }

    private static List<String> names(Iterator<Midlet.EntryPoint> entryPoints)
    {
        List<String> names = new ArrayList<String>();
        while (entryPoints.hasNext())
        {
            names.add(entryPoints.next().getName());
        }
        return names;
    }

    /**
     * Writes name.jar, holding only a manifest, and name.jad beside it in dir. Both list the same
     * MIDlet-1, MIDlet-2, ... entries in argument order. The JAD's MIDlet-Jar-Size is read after
     * the jar stream is closed, so it matches the file on disk.
     */
    private static Path suite(Path dir, String name, String... midlets) throws IOException
    {
        Manifest manifest = new Manifest();
        StringBuilder jad = new StringBuilder("MIDlet-Name: " + name + "\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n");
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("MIDlet-Name", name);
        manifest.getMainAttributes().putValue("MIDlet-Vendor", "Test");
        manifest.getMainAttributes().putValue("MIDlet-Version", "1.0");
        for (int i = 0; i < midlets.length; i++)
        {
            manifest.getMainAttributes().putValue("MIDlet-" + (i + 1), midlets[i]);
            jad.append("MIDlet-" + (i + 1) + ": " + midlets[i] + "\n");
        }
        Path jar = dir.resolve(name + ".jar");
        new JarOutputStream(Files.newOutputStream(jar), manifest).close();
        jad.append("MIDlet-Jar-URL: " + name + ".jar\nMIDlet-Jar-Size: " + Files.size(jar) + "\n");
        Files.write(dir.resolve(name + ".jad"), jad.toString().getBytes("UTF-8"));
        return jar;
    }

    /**
     * Returns the number of a port that was free when checked; the socket is closed before the
     * number is used.
     */
    private static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }
}
