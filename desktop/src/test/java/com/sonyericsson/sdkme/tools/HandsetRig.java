package com.sonyericsson.sdkme.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;


import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.proxy.SdkHomeFixture;
import com.sonyericsson.sdkme.proxy.SerialProxyStarter;
import com.sonyericsson.sdkme.testutil.ToolRun;

import standin.handset.Handset;

/**
 * Test fixture: the handset stand-in and the Connection Proxy (headless, in this JVM) connected
 * over a TCP comm port, and an sdkhome whose tool ports, class-loading port and debugger port are
 * free ports of this machine, with the device folder SonyEricsson_K750 (its KDWP proxy is the
 * stand-in in the build output) and the launchers of sdkhome/bin. The tools run in their own JVMs.
 */
class HandsetRig implements AutoCloseable
{
    static final String DEVICE = "SonyEricsson_K750";

    final Handset handset;
    final SdkHomeFixture sdk;
    final File home;
    final int kdwpPort;
    private final SerialProxyStarter proxy;

    HandsetRig() throws Exception
    {
        handset = new Handset(0, "K750i", "JP-7", 6060, 6086, 2800);
        handset.start();
        int tool = freePort();
        int open = freePort();
        int odcl = freePort();
        kdwpPort = freePort();
        sdk = new SdkHomeFixture(
                "proxy.tcpcommport.1=COM7,127.0.0.1," + handset.getPort(),
                "jdm.start=AT*ESSTCP",
                "tool.default.tcpip.port=" + tool,
                "tool.open.tcpip.port=" + open,
                "port.sstcpmap.tcpip." + tool + "=6060",
                "port.sstcpmap.tcpip." + open + "=6086",
                "port.odcl=" + odcl,
                "port.sstcpmap.sstcp.6087=" + odcl,
                "port.sstcpmap.kdwp." + kdwpPort + "=2800",
                "resourcemonitor.sampleinterval=200",
                "ejavatool.loglevel=ALL",
                "connection.proxy.jmxport=" + freePort(),
                "semc.sdk.service.jmxport=" + freePort());
        home = sdk.home.toFile();
        // the address the handset streams its resources to
        Files.write(sdk.home.resolve("lib/settings.properties"), "setting.interface.address=127.0.0.1\n".getBytes("ISO-8859-1"));
        Path devices = Files.createDirectories(sdk.home.resolve("devices").resolve(DEVICE));
        Files.write(sdk.home.resolve("devices/device_match.properties"), "name.K750=k750.*\n".getBytes("ISO-8859-1"));
        Files.write(devices.resolve(DEVICE + ".properties"), (DEVICE + ".kdpclasspath=" + new File("target/classes").getAbsolutePath()
                + "\n" + DEVICE + ".kdpclass=standin.kdwp.KdwpProxy\n" + DEVICE + ".bootclasspath=lib/boot.jar\n"
                + DEVICE + ".phonename=K750\n").getBytes("ISO-8859-1"));
        Path bin = Files.createDirectories(sdk.home.resolve("bin"));
        for (String launcher : new String[] {"watchdog.exe", "ejava.cmd"})
        {
            Files.copy(Paths.get("../sdkhome/bin", launcher), bin.resolve(launcher), StandardCopyOption.COPY_ATTRIBUTES);
        }
        SerialParameters parameters = SerialParameters.getDefaultSerialParameters();
        parameters.setInterfaceName("COM7");
        proxy = new SerialProxyStarter(parameters);
    }

    static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    ToolRun ejava(String... args) throws Exception
    {
        return ToolRun.run(home, "com.sonyericsson.sdkme.tools.Ejava", args);
    }

    /** Runs Ejava's main in this JVM (for commands that end without System.exit); its output. */
    static String ejavaHere(String... args) throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try
        {
            Ejava.main(args);
        }
        finally
        {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    ToolRun uei(String... args) throws Exception
    {
        return ToolRun.run(home, "com.sonyericsson.sdkme.tools.UEITool", args);
    }

    /** A tool that runs until the MIDlet it started stops; its output is read as it comes. */
    Running startUei(String... args) throws Exception
    {
        return new Running(ToolRun.start(home, "com.sonyericsson.sdkme.tools.UEITool", args));
    }

    /** Asks the handset's agent directly, as the handset's own state (stop, instances). */
    SimpleNode handsetCommand(String name)
    {
        return handset.getCommands().handle(new SimpleNode(name));
    }

    /** How many lines of the tools' logs in the sdkhome hold text. */
    int logLines(String text) throws IOException
    {
        int n = 0;
        try (DirectoryStream<Path> logs = Files.newDirectoryStream(sdk.home.resolve("logs")))
        {
            for (Path log : logs)
            {
                for (String line : Files.readAllLines(log, StandardCharsets.ISO_8859_1))
                {
                    n += line.contains(text) ? 1 : 0;
                }
            }
        }
        return n;
    }

    /** A suite: Game.jad and Game.jar (MIDlet-1 game.Main) in dir. */
    static File suite(Path dir) throws IOException
    {
        Manifest manifest = new Manifest();
        Attributes a = manifest.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue("MIDlet-Name", "Game");
        a.putValue("MIDlet-Vendor", "Test");
        a.putValue("MIDlet-Version", "1.0");
        a.putValue("MIDlet-1", "Game, /icon.png, game.Main");
        File jar = dir.resolve("Game.jar").toFile();
        new JarOutputStream(Files.newOutputStream(jar.toPath()), manifest).close();
        File jad = dir.resolve("Game.jad").toFile();
        Files.write(jad.toPath(), ("MIDlet-Name: Game\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n"
                + "MIDlet-1: Game, /icon.png, game.Main\nMIDlet-Jar-URL: Game.jar\nMIDlet-Jar-Size: " + jar.length()
                + "\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n").getBytes("UTF-8"));
        return jad;
    }

    @Override
    public void close() throws Exception
    {
        try
        {
            proxy.disconnect();
            handset.close();
        }
        finally
        {
            sdk.close();
            SdkHomeFixture.unregisterProxy();
        }
    }

    /** A running tool, its output gathered by a thread. */
    static class Running
    {
        final Process process;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Running(Process process)
        {
            this.process = process;
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try
                {
                    InputStream in = process.getInputStream();
                    for (int n; (n = in.read(buffer)) > 0;)
                    {
                        synchronized (out)
                        {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                catch (IOException e)
                {
                    // the tool ended
                }
            }, "tool output");
            reader.setDaemon(true);
            reader.start();
        }

        String output()
        {
            synchronized (out)
            {
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        /** Waits up to 20 s until the output holds text; returns the output. */
        String await(String text) throws InterruptedException
        {
            for (int i = 0; i < 200 && !output().contains(text); i++)
            {
                Thread.sleep(100);
            }
            return output();
        }

        int exitCode() throws InterruptedException
        {
            if (!process.waitFor(20, TimeUnit.SECONDS))
            {
                process.destroyForcibly();
                return -999;
            }
            return process.exitValue();
        }
    }
}
