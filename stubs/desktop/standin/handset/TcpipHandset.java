/*
 * Part of the handset stand-in: the handset reached over TCP/IP (a USB or Bluetooth network
 * link, or the static proxy.device.ip). It listens on the reference port (port.tcpip.reference),
 * whose connection the PC keeps open as long as it is connected, and on the command port that the
 * PC's port.tcpipmap.tcpip line maps the tool port to: there it answers the tools' XML commands
 * with the same HandsetCommands as the serial link. Run it where the PC reaches it at an address
 * with a broadcast address (e.g. inside a network namespace, at the far end of a veth pair).
 *
 *   java -Dsdkhome=DIR standin.handset.TcpipHandset [-name K750i] [-platform JP-7]
 * The ports come from DIR/lib/sdkme.properties, as the PC reads them.
 */
package standin.handset;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.common.Util;

public class TcpipHandset {

    private final HandsetCommands commands;

    public TcpipHandset(HandsetCommands commands) {
        this.commands = commands;
    }

    /** Serves each connection to port with its own thread. */
    public void listen(int port, final String what, final Handler handler) throws IOException {
        final ServerSocket server = new ServerSocket(port);
        daemon(what, new Runnable() {
            public void run() {
                while (true) {
                    final Socket s;
                    try {
                        s = server.accept();
                    } catch (IOException e) {
                        return;
                    }
                    daemon(what + " connection", new Runnable() {
                        public void run() {
                            try {
                                handler.serve(s);
                            } catch (IOException e) {
                                System.out.println("TcpipHandset: " + what + ": " + e);
                            } finally {
                                try {
                                    s.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    public interface Handler {
        void serve(Socket s) throws IOException;
    }

    /** The reference connection: held open, unread, until the PC closes it. */
    void reference(Socket s) throws IOException {
        System.out.println("TcpipHandset: the PC connected (" + s.getRemoteSocketAddress() + ")");
        InputStream in = s.getInputStream();
        while (in.read() != -1) {
        }
        System.out.println("TcpipHandset: the PC disconnected");
    }

    /** One XML command, its reply; the tool hangs up once it has read it. */
    void command(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        SimpleNode request = new RequestReader(in).read();
        if (request == null) {
            return;
        }
        System.out.println("TcpipHandset: command " + request.getName());
        OutputStream out = s.getOutputStream();
        out.write(commands.handle(request).toXML());
        out.flush();
        while (in.read() != -1) {
        }
    }

    private static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, "TcpipHandset " + name);
        t.setDaemon(true);
        t.start();
    }

    /** The device port that the PC's configuration maps the tool port under key to, else dflt. */
    private static int mappedPort(Properties config, String toolPortKey, int dflt) {
        String toolPort = config.getProperty(toolPortKey);
        String mapped = toolPort == null ? null : config.getProperty("port.tcpipmap.tcpip." + toolPort.trim());
        return mapped == null ? dflt : Integer.parseInt(mapped.trim());
    }

    public static void main(String[] args) throws Exception {
        Properties config = Util.getConfiguration();
        String name = "K750i";
        String platform = "JP-7";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-name")) {
                name = args[i + 1];
            } else if (args[i].equals("-platform")) {
                platform = args[i + 1];
            }
        }
        final TcpipHandset handset = new TcpipHandset(new HandsetCommands(name, platform));
        int refPort = Util.getIntConfigSetting("port.tcpip.reference", 6085);
        int cmdPort = mappedPort(config, "tool.default.tcpip.port", 6060);
        handset.listen(refPort, "reference port", new Handler() {
            public void serve(Socket s) throws IOException {
                handset.reference(s);
            }
        });
        handset.listen(cmdPort, "command port", new Handler() {
            public void serve(Socket s) throws IOException {
                handset.command(s);
            }
        });
        System.out.println("Handset " + name + " (" + platform + ") over TCP/IP; ports: reference " + refPort
                + ", commands " + cmdPort);
        Thread.sleep(Long.MAX_VALUE);
    }
}
