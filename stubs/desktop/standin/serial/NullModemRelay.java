/*
 * Stand-in for a null-modem cable between two serial ports. It listens on two TCP
 * ports; a TCP comm port of the project (proxy.tcpcommport.X=title,host,port) connects to each
 * end, and every byte sent into one end comes out of the other. When either end hangs up, both
 * are dropped and the relay waits for the next pair.
 *
 *   java standin.serial.NullModemRelay <port of end 1> <port of end 2>
 */
package standin.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NullModemRelay extends Thread {

    private final ServerSocket end1;
    private final ServerSocket end2;

    /** Listens on 127.0.0.1 on the two ports (0 takes free ones). */
    public NullModemRelay(int port1, int port2) throws IOException {
        super("NullModemRelay");
        setDaemon(true);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        end1 = new ServerSocket(port1, 1, loopback);
        end2 = new ServerSocket(port2, 1, loopback);
    }

    public int getPort1() {
        return end1.getLocalPort();
    }

    public int getPort2() {
        return end2.getLocalPort();
    }

    @Override
    public void run() {
        while (!end1.isClosed()) {
            try (Socket a = end1.accept(); Socket b = end2.accept()) {
                System.out.println("NullModemRelay: both ends connected");
                Thread back = wire(b, a);
                try {
                    copy(a.getInputStream(), b.getOutputStream());
                } catch (IOException e) {
                    // the other direction ended the pair
                }
                a.close();
                b.close();
                back.join();
                System.out.println("NullModemRelay: an end hung up");
            } catch (IOException | InterruptedException e) {
                if (!end1.isClosed()) {
                    System.out.println("NullModemRelay: " + e);
                }
            }
        }
    }

    private static Thread wire(final Socket from, final Socket to) {
        Thread t = new Thread("NullModemRelay wire") {
            public void run() {
                try {
                    copy(from.getInputStream(), to.getOutputStream());
                } catch (IOException e) {
                    // the other direction ends the pair
                }
                try {
                    to.close();
                    from.close();
                } catch (IOException e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    public void close() throws IOException {
        end1.close();
        end2.close();
    }

    public static void main(String[] args) throws Exception {
        NullModemRelay relay = new NullModemRelay(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("NullModemRelay: ends on 127.0.0.1:" + relay.getPort1() + " and 127.0.0.1:" + relay.getPort2());
        relay.run();
    }
}
