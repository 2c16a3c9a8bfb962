/*
 * Stand-in for the device's KDWP debug proxy, an outside program that KdwpProxyLauncher loads
 * from the jar and class named by <device>.kdpclasspath / <device>.kdpclass. It only relays:
 * one debugger connection (listened for with -l port, or made to -debugger host port) is joined
 * to the VM's debug port (-r host port), bytes both ways. Other options are accepted and ignored.
 */
package standin.kdwp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class KdwpProxy {

    public static void main(String[] args) throws IOException {
        int listenPort = -1;
        String debuggerHost = null;
        int debuggerPort = -1;
        String vmHost = "127.0.0.1";
        int vmPort = -1;
        for (int i = 0; i < args.length; i++) {
            if ("-l".equals(args[i])) {
                listenPort = Integer.parseInt(args[++i]);
            } else if ("-debugger".equals(args[i])) {
                debuggerHost = args[++i];
                debuggerPort = Integer.parseInt(args[++i]);
            } else if ("-r".equals(args[i])) {
                vmHost = args[++i];
                vmPort = Integer.parseInt(args[++i]);
            }
        }
        final ServerSocket server = listenPort >= 0
                ? new ServerSocket(listenPort, 1, InetAddress.getLoopbackAddress()) : null;
        final String host = debuggerHost;
        final int port = debuggerPort;
        final String remoteHost = vmHost;
        final int remotePort = vmPort;
        System.out.println("KDWP proxy stand-in: debugger " + (server != null ? "on port " + listenPort
                : "at " + host + ":" + port) + ", VM at " + remoteHost + ":" + remotePort);
        // The launcher calls main on its own thread and goes on when it returns.
        Thread relay = new Thread("KDWP proxy stand-in") {
            public void run() {
                try {
                    Socket debugger = server != null ? server.accept() : new Socket(host, port);
                    if (server != null) {
                        server.close();
                    }
                    Socket vm = connectToVm(remoteHost, remotePort);
                    pipe(debugger, vm);
                    pipe(vm, debugger);
                } catch (IOException e) {
                    System.out.println("KDWP proxy stand-in: " + e);
                }
            }
        };
        relay.start();
    }

    /** The VM's debug port opens when the MIDlet starts with debug, which may come after the debugger. */
    private static Socket connectToVm(String host, int port) throws IOException {
        for (int i = 0; ; i++) {
            try {
                return new Socket(host, port);
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException x) {
                    throw e;
                }
            }
        }
    }

    private static void pipe(final Socket from, final Socket to) {
        new Thread("KDWP proxy stand-in pipe") {
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // the other side closed
                }
                try {
                    from.close();
                    to.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }.start();
    }
}
