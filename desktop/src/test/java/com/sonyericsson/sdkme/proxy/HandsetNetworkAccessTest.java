/*
 * Checks network access from the handset through a connected SerialProxy against loopback echo
 * servers. A BSD connection echoes 600 bytes, and SITUP resolves localhost, echoes over TCP with
 * TCP_NODELAY set and echoes one UDP datagram. The second test checks that closing a SITUP link
 * gives the PC-side socket end of stream and that a write on a UDP id fails with reply 6. home
 * builds the sdkhome both tests share, and echo runs the servers on daemon threads.
 */
package com.sonyericsson.sdkme.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.sonyericsson.sdkme.io.sstcp.SerialSocket;

import standin.handset.Handset;
import standin.handset.HandsetNetwork;

/**
 * On a serial (SSTCP) link the proxy gives the handset network access. The handset
 * stand-in, through the running proxy, reaches echo servers on this machine's loopback: over TCP on
 * the BSD channel, over TCP and UDP on the SITUP channel, and looks up localhost there.
 */
class HandsetNetworkAccessTest
{
    @Test
    void handsetReachesEchoServersThroughBsdAndSitupChannels() throws Exception
    {
        // a phone that no device_match pattern matches: the proxy names it after default.device
        Handset handset = new Handset(0, "W810i", "JP-7", 6060, 6061, 2800);
        handset.start();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Each byte is i × 7 cut to 8 bits, for example i = 37 gives 259, which wraps to 3. The
        // data is varied, so a reordered or short echo shows.
        byte[] bytes = new byte[600];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) (i * 7);
        }
        // Port 0 picks a free port, bound to loopback only.
        try (ServerSocket tcpEcho = new ServerSocket(0, 5, loopback);
                DatagramSocket udpEcho = new DatagramSocket(0, loopback);
                SdkHomeFixture sdk = home(handset))
        {
            echo(tcpEcho, udpEcho);
            // W810i does not match k750.*, so the expected K750 is not from this pattern.
            Files.write(sdk.home.resolve("devices/device_match.properties"), "name.K750=k750.*\n".getBytes("ISO-8859-1"));
            // connectedProxy waits up to 30 s for the attempt to finish.
            SerialProxy proxy = SdkHomeFixture.connectedProxy("COM7");
            assertEquals(SerialProxy.ConnectionStatus.CONNECTED, proxy.getConnectionState());
            assertEquals("K750", SerialProxy.phoneName);

            HandsetNetwork.Bsd bsd = new HandsetNetwork.Bsd(handset);
            // The id 3 given here is the one shutdown names below.
            SerialSocket data = bsd.connect(3, "127.0.0.1", tcpEcho.getLocalPort());
            data.getOutputStream().write(bytes);
            data.getOutputStream().flush();
            byte[] back = new byte[bytes.length];
            // readFully blocks until all 600 echoed bytes arrive.
            new DataInputStream(data.getInputStream()).readFully(back);
            assertArrayEquals(bytes, back);
            bsd.shutdown(3);
            data.close();
            bsd.close();

            HandsetNetwork.Situp situp = new HandsetNetwork.Situp(handset);
            assertEquals(loopback, situp.lookup("localhost"));

            // The returned id names this connection in every later SITUP call.
            int tcp = situp.connect("127.0.0.1", tcpEcho.getLocalPort());
            situp.setOption(tcp, 0, 1); // TCP_NODELAY
            assertEquals(1, situp.getOption(tcp, 0));
            situp.write(tcp, bytes);
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            // A read may return fewer bytes than asked, so each read asks only for the rest; for
            // example, 512 first means 88 next.
            while (got.size() < bytes.length)
            {
                got.write(situp.read(tcp, bytes.length - got.size()));
            }
            assertArrayEquals(bytes, got.toByteArray());
            situp.disconnect(tcp);

            int udp = situp.udpOpen(0);
            situp.udpSend(udp, new InetSocketAddress(loopback, udpEcho.getLocalPort()), bytes);
            // A 1024-byte limit is more than the 600 bytes sent.
            HandsetNetwork.Datagram datagram = situp.udpReceive(udp, 1024);
            // The sender's address must be the echo server's, so the datagram went through the
            // PC's loopback.
            assertEquals(new InetSocketAddress(loopback, udpEcho.getLocalPort()), datagram.from);
            assertArrayEquals(bytes, datagram.data);
            situp.close();

            proxy.disconnect(false);
            // The handset ends its side when it sees the PC go; closing it while the PC's last
            // segments still arrive can deadlock io.sstcp's close against its receiver.
            Thread.sleep(1000);
        }
        finally
        {
            // The finally block runs even on failure, and removing the MBean lets the next test's
            // proxy register.
            handset.close();
            SdkHomeFixture.unregisterProxy();
        }
    }

    /** The end of a SITUP link closes the PC's connections for it; a TCP write on a UDP id is refused. */
    @Test
    void situpLinkEndClosesItsConnectionsAndTcpCommandOnUdpIdIsRefused() throws Exception
    {
        Handset handset = new Handset(0, "W810i", "JP-7", 6060, 6061, 2800);
        handset.start();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(0, 5, loopback);
                SdkHomeFixture sdk = home(handset))
        {
            SerialProxy proxy = SdkHomeFixture.connectedProxy("COM7");
            HandsetNetwork.Situp situp = new HandsetNetwork.Situp(handset);
            situp.connect("127.0.0.1", server.getLocalPort());
            // accept returns the PC-side end of the connection the handset opened through the
            // proxy.
            Socket pcSide = server.accept();
            situp.close();
            pcSide.setSoTimeout(15000);
            // A 15 s timeout bounds the wait, and -1 shows the PC closed the socket when the link
            // ended.
            assertEquals(-1, pcSide.getInputStream().read());

            HandsetNetwork.Situp again = new HandsetNetwork.Situp(handset);
            int udp = again.udpOpen(0);
            // WRITE_DISCONNECTED (6)
            IOException e = assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> assertThrows(IOException.class, () -> again.write(udp, new byte[] {1, 2, 3})));
            // The reply code reaches the test only through the exception message.
            assertEquals("SITUP reply 6", e.getMessage());
            again.close();
            proxy.disconnect(false);
            Thread.sleep(1000);
        }
        finally
        {
            handset.close();
            SdkHomeFixture.unregisterProxy();
        }
    }

    /** The shipped defaults, the handset on COM7 and a tool port mapped to its port 6060; a devices folder. */
    private static SdkHomeFixture home(Handset handset) throws IOException
    {
        // This tool port is the one mapped to the handset's 6060.
        int toolPort = SdkHomeFixture.freePort();
        SdkHomeFixture sdk = new SdkHomeFixture(ConnectionProxyControlTest.defaultsWithoutPortMaps(
            "proxy.tcpcommport.1=COM7,127.0.0.1," + handset.getPort(),
            "tool.default.tcpip.port=" + toolPort,
            "port.sstcpmap.tcpip." + toolPort + "=6060",
            "connection.proxy.jmxport=" + SdkHomeFixture.freePort(),
            "semc.sdk.service.jmxport=" + SdkHomeFixture.freePort()));
        // The devices folder exists so tests can write device_match.properties into it.
        Files.createDirectories(sdk.home.resolve("devices"));
        return sdk;
    }

    /** A TCP echo (each connection) and a UDP echo, on threads of their own. */
    private static void echo(ServerSocket tcp, DatagramSocket udp)
    {
        // Each accepted connection gets its own thread that copies input back to output until end
        // of stream. An accept failure, such as the server socket closing, ends the loop.
        Thread tcpThread = new Thread(() -> {
            while (true)
            {
                try
                {
                    Socket s = tcp.accept();
                    new Thread(() -> {
                        try (Socket c = s)
                        {
                            InputStream in = c.getInputStream();
                            OutputStream out = c.getOutputStream();
                            in.transferTo(out);
                        }
                        catch (IOException e)
                        {
                            // the handset hung up
                        }
                    }).start();
                }
                catch (IOException e)
                {
                    return;
                }
            }
        });
        // Daemon threads do not keep the JVM alive after the tests.
        tcpThread.setDaemon(true);
        tcpThread.start();
        Thread udpThread = new Thread(() -> {
            // One 2048-byte buffer is reused, so each datagram is sent back before the next
            // receive.
            byte[] buffer = new byte[2048];
            while (true)
            {
                try
                {
                    DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                    udp.receive(p);
                    // Only the received length goes back, to the sender's own address.
                    udp.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                }
                catch (IOException e)
                {
                    return;
                }
            }
        });
        udpThread.setDaemon(true);
        udpThread.start();
    }
}
