/*
 * Calls KdwpProxyLauncher.main with a class path, the proxy class name, a listening port and the
 * VM's address and port. It then plays both the debugger and the VM over sockets and checks the
 * 14-byte JDWP handshake passing each way. main must return while the proxy keeps listening, since
 * the test connects only after it.
 */
package com.sonyericsson.sdkme.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** KdwpProxyLauncher's own main loads the KDWP proxy by name and bridges a debugger to the VM. */
class KdwpProxyLauncherTest
{
    @Test
    void mainBridgesDebuggerToVm() throws Exception
    {
        try (ServerSocket vm = new ServerSocket(0))
        {
            // The port comes from a server socket closed at once, so the launcher can bind it.
            int idePort;
            try (ServerSocket free = new ServerSocket(0))
            {
                idePort = free.getLocalPort();
            }
            String jar = new File("target/classes").getAbsolutePath();
            KdwpProxyLauncher.main(new String[] {jar, "standin.kdwp.KdwpProxy", jar,
                    "" + idePort, "127.0.0.1", "" + vm.getLocalPort()});

            try (Socket debugger = new Socket("127.0.0.1", idePort))
            {
                debugger.getOutputStream().write("JDWP-Handshake".getBytes(StandardCharsets.US_ASCII));
                try (Socket vmSide = vm.accept())
                {
                    // 14 is the length of "JDWP-Handshake"; readFully blocks until all of it has
                    // arrived.
                    byte[] got = new byte[14];
                    new DataInputStream(vmSide.getInputStream()).readFully(got);
                    assertEquals("JDWP-Handshake", new String(got, StandardCharsets.US_ASCII));
                    // Echoing the handshake back, as a VM would, must reach the debugger side
                    // unchanged.
                    vmSide.getOutputStream().write(got);
                    new DataInputStream(debugger.getInputStream()).readFully(got);
                    assertEquals("JDWP-Handshake", new String(got, StandardCharsets.US_ASCII));
                }
            }
        }
    }
}
