/*
 * Stand-in for the handset (a device that can't be had here). It listens on a TCP port that the
 * Connection Proxy reaches as a serial port (proxy.tcpcommport.X=COMn,host,port). On that line
 * it answers the AT handshake (ATE0, then the SSTCP start command with CONNECT), then runs the
 * handset's side of SLIP-framed SSTCP with the project's own ESLIPConnection and
 * SerialSocketController, answering pings. On its SSTCP ports it serves:
 *   - the command port: the tools' XML commands, answered by HandsetCommands from its state;
 *   - the output port: the handset's output, line by line, or the profiler's event stream of a
 *     MIDlet started with profiling (ProfilerStreamer; its own port 6086 if the output's isn't);
 *   - port 8: an echo, as Test_SLIP_InjectTraceMsg expects of the far end;
 *   - class loading: a MIDlet started with odcl asks the PC for its class (OdclLoader);
 *   - the KDWP port: opened when a MIDlet starts with debug; the handset signals the PC by
 *     connecting to it, then takes the debugger's connection (JDWP handshake; every command is
 *     answered NOT_IMPLEMENTED, as this handset runs no VM).
 * Its state (suites, instances, storage, memory) lives as long as the program; a new connection
 * from the PC replaces the old link.
 *
 *   java -Dsdkhome=DIR standin.handset.Handset [-port 5100 | -connect host:port] [-name K750i]
 *        [-platform JP-7] [-cmdport N] [-outport N] [-kdwpport N] [-net host:tcpPort:udpPort]
 * With -connect it dials one end of a serial line (the null-modem relay) instead of listening.
 * With -net, once the PC has connected (its about), it sends a line through the PC's network
 * access (HandsetNetwork) to echo servers of the PC's side (SITUP TCP, SITUP UDP, BSD TCP) and
 * prints what came back.
 * The SSTCP ports default to the ones that DIR/lib/sdkme.properties maps the tool ports to.
 */
package standin.handset;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.io.DisconnectListener;
import com.sonyericsson.sdkme.io.sstcp.HandsetControlChannel;
import com.sonyericsson.sdkme.io.sstcp.SerialServerSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;

public class Handset extends Thread {

    static final int ECHO_PORT = 8;

    private final ServerSocket server;
    private final HandsetCommands commands;
    private final int cmdPort;
    private final int outPort;
    private final int kdwpPort;
    private Link link;
    String net;

    public Handset(int tcpPort, String phone, String platform, int cmdPort, int outPort, int kdwpPort) throws IOException {
        super("Handset");
        setDaemon(true);
        server = new ServerSocket(tcpPort, 1, InetAddress.getLoopbackAddress());
        commands = new HandsetCommands(phone, platform);
        commands.setClassLoading(new OdclLoader(this));
        this.cmdPort = cmdPort;
        this.outPort = outPort;
        this.kdwpPort = kdwpPort;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public HandsetCommands getCommands() {
        return commands;
    }

    /**
     * Opens an SSTCP connection from the handset to a port of the PC, as the handset's
     * applications do (class loading, the PC's services mapped by port.sstcpmap.sstcp.N).
     */
    public SerialSocket connectToPc(int sstcpPort) throws IOException {
        SerialSocketController c;
        synchronized (this) {
            c = link == null ? null : link.ctrl;
        }
        if (c == null) {
            throw new IOException("The handset is not connected");
        }
        return new SerialSocket(c, sstcpPort);
    }

    public void close() throws IOException {
        server.close();
        Link l;
        synchronized (this) {
            l = link;
        }
        if (l != null) {
            l.end();
        }
    }

    /**
     * Instead of listening, connects to a serial line's far end (one end of the null-modem
     * relay), again each time the link ends.
     */
    void connectTo(String host, int port) throws IOException, InterruptedException {
        server.close();
        while (true) {
            Socket s;
            try {
                s = new Socket(host, port);
            } catch (IOException e) {
                Thread.sleep(1000);
                continue;
            }
            Link l = new Link(s);
            synchronized (this) {
                link = l;
            }
            l.start();
            l.join();
            while (!l.isEnded()) {
                Thread.sleep(500);
            }
        }
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Link old;
                synchronized (this) {
                    old = link;
                }
                if (old != null) {
                    old.end();
                }
                Link l = new Link(s);
                synchronized (this) {
                    link = l;
                }
                l.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("Handset: " + e);
                }
            }
        }
    }

    /** One connection from the PC: the handset's end of the serial line. */
    private class Link extends Thread implements DisconnectListener {
        private final Socket socket;
        private final List<Thread> services = new ArrayList<Thread>();
        private final List<SerialServerSocket> listeners = new ArrayList<SerialServerSocket>();
        private String lineName;
        private volatile SerialSocketController ctrl;
        private boolean ended = false;
        private boolean aboutSeen = false;

        Link(Socket socket) {
            super("Handset link");
            setDaemon(true);
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                lineName = HandsetLine.register(socket);
                // Its SSTCP segment size must be the PC's (segment.size), as each side sends
                // segments of the other's size and drops any above its own.
                SerialParameters p = SerialParameters.getDefaultSerialParameters();
                p.setInterfaceName(lineName);
                p.setATCommand("");
                p.setPingIntervalSSTCP(0);
                // The ports listen before SSTCP starts: the PC sends each SYN once.
                ctrl = SerialSocketController.getSerialSocketController(p, false, Logger.getLogger());
                final InputStream text = ctrl.openNonSlipDataStream();
                System.out.println("Handset: the PC connected (" + lineName + ")");
                service("AT commands", new Service() {
                    public void run() throws IOException {
                        answerAtCommands(text);
                    }
                });
                listen(cmdPort, "command port", new Handler() {
                    public void serve(SerialSocket s) throws IOException {
                        command(s);
                    }
                });
                listen(outPort, "output port", new Handler() {
                    public void serve(SerialSocket s) throws IOException {
                        if (!ProfilerStreamer.serveWaiting(s.getInputStream(), s.getOutputStream())) {
                            output(s);
                        }
                    }
                });
                if (outPort != ProfilerStreamer.PORT) {
                    listen(ProfilerStreamer.PORT, "profiling port", new Handler() {
                        public void serve(SerialSocket s) throws IOException {
                            ProfilerStreamer.serveWaiting(s.getInputStream(), s.getOutputStream());
                        }
                    });
                }
                listen(ECHO_PORT, "echo port", new Handler() {
                    public void serve(SerialSocket s) throws IOException {
                        copy(s.getInputStream(), s.getOutputStream());
                    }
                });
                listen(kdwpPort, "KDWP port", new Handler() {
                    public void serve(SerialSocket s) throws IOException {
                        debugger(s);
                    }
                });
                commands.setDebugListener(new HandsetCommands.DebugListener() {
                    public void debugStarted(int instance) {
                        signalDebugger(instance);
                    }
                });
                ctrl.startSstcpMode();
                HandsetControlChannel.install(ctrl);
                ctrl.setDisconnectListener(this);
            } catch (Exception e) {
                System.out.println("Handset: link failed: " + e);
                end();
            }
        }

        /** Replies to the AT commands that come as plain text before SLIP starts. */
        private void answerAtCommands(InputStream text) throws IOException {
            BufferedReader lines = new BufferedReader(new InputStreamReader(text, "US-ASCII"));
            String line;
            while ((line = lines.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                System.out.println("Handset: line text: " + line);
                if (line.equalsIgnoreCase("ATE0")) {
                    // Echo is on until this command turns it off.
                    HandsetControlChannel.sendText(ctrl, "ATE0\r\r\nOK\r\n");
                } else if (line.equalsIgnoreCase("AT")) {
                    HandsetControlChannel.sendText(ctrl, "\r\nOK\r\n");
                } else if (line.toUpperCase().startsWith("AT")) {
                    // The SSTCP start command (jdm.start): from here on the line speaks SLIP.
                    HandsetControlChannel.sendText(ctrl, "\r\nCONNECT\r\n");
                }
            }
        }

        private void command(SerialSocket s) throws IOException {
            InputStream in = s.getInputStream();
            SimpleNode request = new RequestReader(in).read();
            if (request == null) {
                s.close();
                return;
            }
            System.out.println("Handset: command " + request.getName());
            SimpleNode reply = commands.handle(request);
            if (request.getName().equals("about") && net != null && firstAbout()) {
                service("network access", new Service() {
                    public void run() throws IOException {
                        network(net.split(":"));
                    }
                });
            }
            final OutputStream out = s.getOutputStream();
            out.write(reply.toXML());
            out.flush();
            if ((request.getName().equals("start") || request.getName().equals("profile")) && HandsetCommands.OK.equals(reply.getAttribute("code"))) {
                // The starting tool keeps the socket and is told when the MIDlet ends.
                final Object done = new Object();
                final boolean[] stopped = {false};
                commands.onStop(reply, new Runnable() {
                    public void run() {
                        synchronized (done) {
                            stopped[0] = true;
                            done.notifyAll();
                        }
                    }
                });
                synchronized (done) {
                    while (!stopped[0]) {
                        try {
                            done.wait();
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                    }
                }
                try {
                    out.write(new SimpleNode("stop").toXML());
                    out.flush();
                } catch (IOException e) {
                    // The tool did not keep the socket (only UEITool waits for the stop).
                }
            }
            // The tool hangs up once it has read the reply; then the handset does.
            while (in.read() != -1) {
            }
            s.close();
        }

        private void output(SerialSocket s) throws IOException {
            final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
            HandsetCommands.OutputListener l = new HandsetCommands.OutputListener() {
                public void output(String line) {
                    queue.add(line);
                }
            };
            commands.addOutputListener(l);
            try {
                OutputStream out = s.getOutputStream();
                while (true) {
                    out.write((queue.take() + "\n").getBytes("UTF-8"));
                    out.flush();
                }
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            } finally {
                commands.removeOutputListener(l);
                s.close();
            }
        }

        private synchronized boolean firstAbout() {
            boolean first = !aboutSeen;
            aboutSeen = true;
            return first;
        }

        /** -net: one line to the echo servers at host:tcpPort and host:udpPort through each channel. */
        private void network(String[] to) throws IOException {
            byte[] line = "hello from the handset\n".getBytes("US-ASCII");
            int tcp = Integer.parseInt(to[1]);
            HandsetNetwork.Situp situp = new HandsetNetwork.Situp(Handset.this);
            int id = situp.connect(to[0], tcp);
            situp.write(id, line);
            echoed("SITUP TCP " + to[0] + ":" + tcp, situp.read(id, 1024));
            situp.disconnect(id);
            int udp = situp.udpOpen(0);
            situp.udpSend(udp, new InetSocketAddress(situp.lookup(to[0]), Integer.parseInt(to[2])), line);
            HandsetNetwork.Datagram d = situp.udpReceive(udp, 1024);
            echoed("SITUP UDP " + d.from, d.data);
            situp.close();
            HandsetNetwork.Bsd bsd = new HandsetNetwork.Bsd(Handset.this);
            SerialSocket s = bsd.connect(1, to[0], tcp);
            s.getOutputStream().write(line);
            s.getOutputStream().flush();
            byte[] back = new byte[line.length];
            new DataInputStream(s.getInputStream()).readFully(back);
            echoed("BSD TCP " + to[0] + ":" + tcp, back);
            bsd.shutdown(1);
            s.close();
            bsd.close();
        }

        private void echoed(String how, byte[] data) throws IOException {
            System.out.println("Handset: " + how + " echoed: " + new String(data, "US-ASCII").trim());
        }

        /** The VM's debug agent: the JDWP handshake, then NOT_IMPLEMENTED to every command. */
        private void debugger(SerialSocket s) throws IOException {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] handshake = new byte[14];
            in.readFully(handshake);
            out.write(handshake);
            out.flush();
            System.out.println("Handset: debugger attached");
            while (true) {
                int length = in.readInt();
                int id = in.readInt();
                byte[] rest = new byte[length - 8];
                in.readFully(rest);
                byte[] reply = {0, 0, 0, 11, (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id,
                        (byte) 0x80, 0, 99};
                out.write(reply);
                out.flush();
            }
        }

        /** A MIDlet started with debug: the VM connects to the PC's KDWP port and hangs up. */
        private void signalDebugger(final int instance) {
            service("KDWP signal", new Service() {
                public void run() throws IOException {
                    SerialSocket signal = new SerialSocket(ctrl, kdwpPort);
                    signal.getOutputStream();
                    signal.close();
                    System.out.println("Handset: instance " + instance + " waits for a debugger on KDWP port " + kdwpPort);
                }
            });
        }

        private void listen(int port, final String what, final Handler handler) throws IOException {
            final SerialServerSocket listener = new SerialServerSocket(ctrl, port);
            synchronized (this) {
                listeners.add(listener);
            }
            service(what, new Service() {
                public void run() throws IOException {
                    while (true) {
                        final SerialSocket s = listener.accept();
                        service(what + " connection", new Service() {
                            public void run() throws IOException {
                                handler.serve(s);
                            }
                        });
                    }
                }
            });
        }

        private synchronized void service(final String what, final Service body) {
            if (ended) {
                return;
            }
            Thread t = new Thread("Handset " + what) {
                public void run() {
                    try {
                        body.run();
                    } catch (IOException e) {
                        if (!isEnded()) {
                            System.out.println("Handset: " + what + ": " + e);
                        }
                    }
                }
            };
            t.setDaemon(true);
            services.add(t);
            t.start();
        }

        synchronized boolean isEnded() {
            return ended;
        }

        /** The PC's side stopped SSTCP, or the line broke. */
        public void socketDisconnect() {
            new Thread("Handset link end") {
                public void run() {
                    end();
                }
            }.start();
        }

        void end() {
            List<Thread> threads;
            List<SerialServerSocket> servers;
            synchronized (this) {
                if (ended) {
                    return;
                }
                ended = true;
                threads = new ArrayList<Thread>(services);
                servers = new ArrayList<SerialServerSocket>(listeners);
            }
            for (SerialServerSocket l : servers) {
                try {
                    l.close();
                } catch (IOException e) {
                }
            }
            for (Thread t : threads) {
                t.interrupt();
            }
            if (lineName != null) {
                SerialSocketController.closeAndRemoveController(lineName);
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
            System.out.println("Handset: the PC disconnected");
        }
    }

    private interface Service {
        void run() throws IOException;
    }

    private interface Handler {
        void serve(SerialSocket s) throws IOException;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    /** The SSTCP port that the PC's configuration maps the tool port under key to, else dflt. */
    private static int mappedPort(Properties config, String toolPortKey, int dflt) {
        String toolPort = config.getProperty(toolPortKey);
        String mapped = toolPort == null ? null : config.getProperty("port.sstcpmap.tcpip." + toolPort.trim());
        return mapped == null ? dflt : Integer.parseInt(mapped.trim());
    }

    public static void main(String[] args) throws Exception {
        Properties config = Util.getConfiguration();
        int port = 5100;
        String name = "K750i";
        String platform = "JP-7";
        int cmdPort = mappedPort(config, "tool.default.tcpip.port", 6060);
        int outPort = mappedPort(config, "tool.open.tcpip.port", 6086);
        int kdwpPort = 2800;
        String connect = null;
        String net = null;
        for (Enumeration<?> e = config.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith("port.sstcpmap.kdwp.")) {
                kdwpPort = Integer.parseInt(config.getProperty(key).trim());
            }
        }
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-name")) {
                name = args[i + 1];
            } else if (args[i].equals("-platform")) {
                platform = args[i + 1];
            } else if (args[i].equals("-cmdport")) {
                cmdPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-outport")) {
                outPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-kdwpport")) {
                kdwpPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-connect")) {
                connect = args[i + 1];
            } else if (args[i].equals("-net")) {
                net = args[i + 1];
            }
        }
        Handset handset = new Handset(connect == null ? port : 0, name, platform, cmdPort, outPort, kdwpPort);
        handset.net = net;
        String ports = "; SSTCP ports: commands " + cmdPort + ", output " + outPort + ", echo " + ECHO_PORT
                + ", KDWP " + kdwpPort;
        if (connect != null) {
            System.out.println("Handset " + name + " (" + platform + ") on the line at " + connect + ports);
            int colon = connect.lastIndexOf(':');
            handset.connectTo(connect.substring(0, colon), Integer.parseInt(connect.substring(colon + 1)));
        }
        System.out.println("Handset " + name + " (" + platform + ") on 127.0.0.1:" + handset.getPort() + ports);
        handset.run();
    }
}
