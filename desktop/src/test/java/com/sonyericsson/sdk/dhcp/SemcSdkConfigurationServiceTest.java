package com.sonyericsson.sdk.dhcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * P2: SemcSdkConfigurationService.main runs in a network namespace made here (the PC). After it has
 * started, a veth pair is plugged in: its PC end is named as interface.bluetooth.name, its other end
 * lies in a second namespace (the handset). DHCP clients and JMX clients run as processes inside
 * the namespaces.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SemcSdkConfigurationServiceTest {

    private static final String PC_MAC = "02:80:37:00:00:00";
    private static final String HANDSET_MAC = "02:80:37:00:00:01";

    private static final String ID = Long.toString(ProcessHandle.current().pid());
    private static final String PC = "sdkpc" + ID;
    private static final String HANDSET = "sdkhs" + ID;

    @TempDir
    static Path sdkhome;

    private static final List<Process> processes = new ArrayList<Process>();
    private static Process service;

    @BeforeAll
    static void startServiceAndPlugInHandset() throws Exception {
        assumeTrue("root".equals(System.getProperty("user.name")), "needs root for namespaces and port 67");
        assumeTrue(ip("-V") == 0, "needs iproute2");
        int jmxPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            jmxPort = socket.getLocalPort();
        }
        Files.createDirectories(sdkhome.resolve("lib"));
        Files.createDirectories(sdkhome.resolve("logs"));
        Files.writeString(sdkhome.resolve("lib/sdkme.properties"), "interface.bluetooth.enable=true\n"
                + "interface.bluetooth.name=btpan\n" + "ipprovider.localAddress=10.80.37.1\n"
                + "ipprovider.deviceAddress=10.80.37.2\n" + "semc.sdk.service.jmxport=" + jmxPort + "\n");
        assertEquals(0, ip("netns", "add", PC));
        assertEquals(0, ip("netns", "add", HANDSET));
        assertEquals(0, ip("-n", PC, "link", "set", "lo", "up"));
        startService("service.out");
    }

    /** Starts the service, then plugs in the veth pair: btpan0 in the PC's namespace, usb0 in the handset's. */
    private static void startService(String output) throws Exception {
        service = java(PC, SemcSdkConfigurationService.class)
                .redirectOutput(sdkhome.resolve(output).toFile()).start();
        processes.add(service);
        // JMX answering means the service has started; the handset is plugged in after that.
        ServiceWatcherLines watcher = watch();
        watcher.process.destroy();
        assertEquals(0, ip("link", "add", "btpan0", "netns", PC, "address", PC_MAC, "type", "veth",
                "peer", "name", "usb0", "netns", HANDSET, "address", HANDSET_MAC));
        assertEquals(0, ip("-n", PC, "link", "set", "btpan0", "up"));
        assertEquals(0, ip("-n", HANDSET, "link", "set", "usb0", "up"));
        // The client sockets send to 255.255.255.255 without naming a device: route it to the veth.
        assertEquals(0, ip("-n", PC, "route", "add", "default", "dev", "btpan0"));
        assertEquals(0, ip("-n", HANDSET, "route", "add", "default", "dev", "usb0"));
    }

    @AfterAll
    static void cleanUp() throws Exception {
        for (Process process : processes) {
            process.destroyForcibly().waitFor();
        }
        ip("netns", "del", PC);
        ip("netns", "del", HANDSET);
    }

    /** The PC end and the handset get their addresses; JMX reports the handset. */
    @Test
    @Order(1)
    void servesThePluggedInHandsetAndReportsItOverJmx() throws Exception {
        ServiceWatcherLines watcher = watch();
        // Packets are dropped until the monitor has reported the interface: answers show it did.
        assertEquals(Arrays.asList("OFFER 10.80.37.1", "ACK 10.80.37.1"), dhcp(PC, PC_MAC, 20));
        assertEquals(Arrays.asList("OFFER 10.80.37.2", "ACK 10.80.37.2"), dhcp(HANDSET, HANDSET_MAC, 5));
        assertEquals("NOTIFICATION deviceAvailable", watcher.reader.readLine());
        assertEquals("deviceAddress /10.80.37.2", watcher.reader.readLine());
    }

    /** Each IpProviderController command against the running service. */
    @Test
    @Order(2)
    void ipProviderControllerStopsStartsAndShutsDownTheService() throws Exception {
        control("-stopIpProvider");
        assertEquals(Arrays.asList(), dhcp(HANDSET, HANDSET_MAC, 2));
        control("-startIpProvider");
        assertEquals(Arrays.asList("OFFER 10.80.37.2", "ACK 10.80.37.2"), dhcp(HANDSET, HANDSET_MAC, 5));
        control("-shutdownIpProvider");
        assertTrue(service.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, service.exitValue());
    }

    /** Rebind mode: stopping while the server waits for the acked PC address to appear ends the wait. */
    @Test
    @Order(3)
    void stopEndsTheRebindWaitForTheAckedLocalAddress() throws Exception {
        assertEquals(0, ip("-n", PC, "link", "del", "btpan0"));
        Path properties = sdkhome.resolve("lib/sdkme.properties");
        Files.writeString(properties, Files.readString(properties) + "ipprovider.rebindOnConnect=true\n");
        startService("service-rebind.out");
        // The acked address is never set on btpan0, so the server keeps waiting for it.
        assertEquals(Arrays.asList("OFFER 10.80.37.1", "ACK 10.80.37.1"), dhcp(PC, PC_MAC, 20));
        Process stop = java(PC, IpProviderController.class, "-stopIpProvider").start();
        processes.add(stop);
        assertTrue(stop.waitFor(10, TimeUnit.SECONDS));
    }

    /** Off Windows there is nothing to ping: the discovery thread started on activation ends. */
    @Test
    @Order(4)
    void pingDiscoveryThreadEndsOffWindows() throws Exception {
        assumeFalse(System.getProperty("os.name").toLowerCase().contains("windows"));
        PingDiscoveryClient client = new PingDiscoveryClient(null, null);
        client.interfaceActivated(new LocalNetworkInterface(
                NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()), NetworkInterfaceType.USB, null));
        long end = System.currentTimeMillis() + 5000;
        while (pingDiscoveryRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse(pingDiscoveryRunning());
        client.stopPingDiscoveryService();
    }

    private static boolean pingDiscoveryRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(PingDiscoveryClient.class.getName())
                        && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int ip(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("ip"));
        command.addAll(Arrays.asList(args));
        try {
            return new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (IOException e) {
            return -1;
        }
    }

    private static ProcessBuilder java(String namespace, Class<?> main, String... args) {
        List<String> command = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", namespace,
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dsdkhome=" + sdkhome, "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
    }

    private static List<String> run(ProcessBuilder builder) throws Exception {
        Process process = builder.start();
        processes.add(process);
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        }
        process.waitFor();
        return lines;
    }

    private static List<String> dhcp(String namespace, String mac, int tries) throws Exception {
        return run(java(namespace, HandsetDhcpClient.class, mac.replace(":", ""), Integer.toString(tries)));
    }

    private static void control(String command) throws Exception {
        assertEquals(Arrays.asList(), run(java(PC, IpProviderController.class, command)));
    }

    /** Starts a ServiceWatcher and waits until it listens to the service's notifications. */
    private static ServiceWatcherLines watch() throws Exception {
        ServiceWatcherLines watcher = new ServiceWatcherLines(java(PC, ServiceWatcher.class).start());
        processes.add(watcher.process);
        assertEquals("LISTENING", watcher.reader.readLine());
        return watcher;
    }

    private static final class ServiceWatcherLines {
        final Process process;
        final BufferedReader reader;

        ServiceWatcherLines(Process process) {
            this.process = process;
            this.reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        }
    }
}
