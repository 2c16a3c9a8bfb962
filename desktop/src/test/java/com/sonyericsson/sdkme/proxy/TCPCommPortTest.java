package com.sonyericsson.sdkme.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;

import org.junit.jupiter.api.Test;

/** A serial port made of a TCP connection (proxy.tcpcommport), reached through the javax.comm registry. */
class TCPCommPortTest
{
    @Test
    void tcpCommPortIsListedOpenedOwnedAndMovesBytesBothWays() throws Exception
    {
        try (ServerSocket handset = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                SdkHomeFixture sdk = new SdkHomeFixture(
                        "proxy.tcpcommport.1=TcpPortA,127.0.0.1," + handset.getLocalPort()))
        {
            assertTrue(Arrays.asList(CommPortList.getAvailablePorts(true)).contains("TcpPortA"));

            CommPortIdentifier id = CommPortIdentifier.getPortIdentifier("TcpPortA");
            SerialPort port = (SerialPort) id.open("first", 400);
            try (Socket peer = handset.accept())
            {
                port.getOutputStream().write("ATE0\r\n".getBytes("US-ASCII"));
                port.getOutputStream().flush();
                byte[] got = new byte[6];
                new DataInputStream(peer.getInputStream()).readFully(got);
                assertEquals("ATE0\r\n", new String(got, "US-ASCII"));

                byte[] sent = new byte[256];
                for (int i = 0; i < sent.length; i++)
                {
                    sent[i] = (byte) i;
                }
                peer.getOutputStream().write(sent);
                byte[] back = new byte[256];
                new DataInputStream(port.getInputStream()).readFully(back);
                assertArrayEquals(sent, back);

                // A quiet line with a receive timeout reads 0 bytes, as ESLIPConnection expects.
                port.enableReceiveTimeout(100);
                assertEquals(0, port.getInputStream().read(new byte[16], 0, 16));
                // A single byte read on a quiet line gives -1, not a 0 data byte.
                assertEquals(-1, port.getInputStream().read());
                assertTrue(port.isCD());

                // Owned: a second open waits, then names the owner.
                PortInUseException busy = assertThrows(PortInUseException.class, () -> id.open("second", 200));
                assertEquals("first", busy.currentOwner);
                port.close();
                assertFalse(id.isCurrentlyOwned());
            }
            SerialPort again = (SerialPort) id.open("second", 200);
            assertEquals("second", id.getCurrentOwner());
            again.close();

            // An entry taken out of the configuration drops out of the next listing.
            sdk.config("proxy.tcpcommport.2=TcpPortB,127.0.0.1," + handset.getLocalPort());
            Thread.sleep(510);
            String[] ports = CommPortList.getAvailablePorts(true);
            assertTrue(Arrays.asList(ports).contains("TcpPortB"));
            assertFalse(Arrays.asList(ports).contains("TcpPortA"));
        }
    }

    /** After the peer drops the line, the port's input and output share the new connection. */
    @Test
    void afterThePeerDropsTheLineInputAndOutputShareTheNewConnection() throws Exception
    {
        try (ServerSocket handset = new ServerSocket(0, 2, InetAddress.getLoopbackAddress()))
        {
            handset.setSoTimeout(5000);
            TCPCommPort port = new TCPCommPort("127.0.0.1", handset.getLocalPort());
            Socket first = handset.accept();
            InputStream in = port.getInputStream();
            first.close();
            assertEquals(-1, in.read());
            assertFalse(port.isCD());

            OutputStream out = port.getOutputStream(); // opens a new connection
            try (Socket second = handset.accept())
            {
                out.write(7);
                out.flush();
                assertEquals(7, second.getInputStream().read());
                second.getOutputStream().write(42);
                second.getOutputStream().flush();
                assertEquals(42, port.getInputStream().read());
            }
            port.close();
            port.close(); // a repeated close is harmless
        }
    }
}
