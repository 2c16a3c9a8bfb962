/*
 * Part of the handset stand-in: the handset's side of its network access through the PC, on an
 * SSTCP link to the Connection Proxy, with the messages as the PC's io.bsdsocket.BsdPcCM and
 * io.situp.SitupPcCM define them.
 *   Bsd:   the BSD control channel (SSTCP port 0x10): socket setup, connect, shutdown; each
 *          socket's data then runs on its own SSTCP port 9000 + n, which the PC joins to a TCP
 *          connection it opens.
 *   Situp: the SITUP channel (SSTCP port 42): TCP connect/write/read/disconnect, options, UDP
 *          sockets, name lookups; integers little-endian, IPv4 addresses least significant byte
 *          first.
 */
package standin.handset;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sonyericsson.sdkme.io.sstcp.SerialSocket;

public class HandsetNetwork {

    /** The BSD control channel; one per link (the PC takes one connection on it). */
    public static class Bsd {
        private static final int CONTROL_CHANNEL = 0x10;
        private static final int DATA_PORT_BASE = 9000;
        private final Handset handset;
        private final SerialSocket control;
        private final DataInputStream in;
        private final OutputStream out;

        public Bsd(Handset handset) throws IOException {
            this.handset = handset;
            control = handset.connectToPc(CONTROL_CHANNEL);
            in = new DataInputStream(control.getInputStream());
            out = control.getOutputStream();
        }

        public void close() throws IOException {
            control.close();
        }

        /**
         * Opens socket n (0..127) to host:port through the PC: setup, connect, then the data
         * channel on SSTCP port 9000 + n.
         */
        public SerialSocket connect(int n, String host, int port) throws IOException {
            request(new byte[] {0x01, 6, 0, 0, (byte) n, (byte) n}, 0x0B);
            byte[] name = host.getBytes("US-ASCII");
            byte[] connect = new byte[7 + name.length];
            connect[0] = 0x02;
            connect[1] = (byte) connect.length;
            connect[4] = (byte) port;
            connect[5] = (byte) (port >> 8);
            connect[6] = (byte) n;
            System.arraycopy(name, 0, connect, 7, name.length);
            request(connect, 0x0C);
            return handset.connectToPc(DATA_PORT_BASE + n);
        }

        public void shutdown(int n) throws IOException {
            request(new byte[] {0x03, 6, 0, 0, (byte) n, (byte) n}, 0x0D);
        }

        /** Sends one message; reads the reply, of the same length, and checks its code. */
        private void request(byte[] message, int response) throws IOException {
            out.write(message);
            out.flush();
            byte[] reply = new byte[message.length];
            in.readFully(reply);
            if (reply[0] != response) {
                throw new IOException("BSD reply " + reply[0] + " to request " + message[0]);
            }
        }
    }

    /** The SITUP channel; one per link. */
    public static class Situp {
        private static final int CHANNEL = 42;
        private static final int CONNECT = 1;
        private static final int CONNECT_OK = 3;
        private static final int WRITE = 4;
        private static final int WRITE_OK = 5;
        private static final int READ = 7;
        private static final int READ_OK = 8;
        private static final int DISCONNECT = 10;
        private static final int DISCONNECT_OK = 11;
        private static final int SET_OPTION = 12;
        private static final int SET_OPTION_OK = 13;
        private static final int GET_OPTION = 15;
        private static final int GET_OPTION_OK = 16;
        private static final int GET_IPNBR_BY_HOST = 24;
        private static final int GET_IPNBR_BY_HOST_OK = 25;
        private static final int UDP_CONNECT = 30;
        private static final int UDP_WRITE = 31;
        private static final int UDP_READ = 32;
        private static final int UDP_READ_OK = 33;
        private final SerialSocket channel;
        private final DataInputStream in;
        private final OutputStream out;

        public Situp(Handset handset) throws IOException {
            channel = handset.connectToPc(CHANNEL);
            in = new DataInputStream(channel.getInputStream());
            out = channel.getOutputStream();
        }

        public void close() throws IOException {
            channel.close();
        }

        /** A TCP connection from the PC to host:port; its id. */
        public int connect(String host, int port) throws IOException {
            byte[] name = host.getBytes("US-ASCII");
            out.write(CONNECT);
            write16(port);
            write16(name.length);
            out.write(name);
            return expectId(CONNECT_OK);
        }

        public void write(int id, byte[] data) throws IOException {
            out.write(WRITE);
            out.write(id);
            write16(data.length);
            out.write(data);
            expect(WRITE_OK, id);
        }

        /** What one read of at most max bytes gave (empty at the end of the stream). */
        public byte[] read(int id, int max) throws IOException {
            out.write(READ);
            out.write(id);
            write16(max);
            expect(READ_OK, id);
            byte[] data = new byte[read16()];
            in.readFully(data);
            return data;
        }

        public void disconnect(int id) throws IOException {
            out.write(DISCONNECT);
            out.write(id);
            expect(DISCONNECT_OK, id);
        }

        public void setOption(int id, int option, int value) throws IOException {
            out.write(SET_OPTION);
            out.write(id);
            out.write(option);
            write16(value);
            write16(value >>> 16);
            expect(SET_OPTION_OK, id);
        }

        public int getOption(int id, int option) throws IOException {
            out.write(GET_OPTION);
            out.write(id);
            out.write(option);
            expect(GET_OPTION_OK, id);
            return read16() | read16() << 16;
        }

        /** The address the PC finds for name. */
        public InetAddress lookup(String name) throws IOException {
            byte[] bytes = name.getBytes("US-ASCII");
            out.write(GET_IPNBR_BY_HOST);
            out.write(0);
            write16(bytes.length + 1);
            out.write(bytes);
            out.write(0);
            expect(GET_IPNBR_BY_HOST_OK, 0);
            return readAddress();
        }

        /** A UDP socket of the PC on port (0: any); its id. */
        public int udpOpen(int port) throws IOException {
            out.write(UDP_CONNECT);
            write16(port);
            return expectId(CONNECT_OK);
        }

        public void udpSend(int id, InetSocketAddress to, byte[] data) throws IOException {
            out.write(UDP_WRITE);
            out.write(id);
            write16(to.getPort());
            byte[] a = to.getAddress().getAddress();
            for (int i = a.length - 1; i >= 0; i--) {
                out.write(a[i]);
            }
            write16(data.length);
            out.write(data);
            expect(WRITE_OK, id);
        }

        /** The next datagram (of at most max bytes) that reaches the socket, and its sender. */
        public Datagram udpReceive(int id, int max) throws IOException {
            out.write(UDP_READ);
            out.write(id);
            write16(max);
            expect(UDP_READ_OK, id);
            int port = read16();
            InetAddress from = readAddress();
            byte[] data = new byte[read16()];
            in.readFully(data);
            return new Datagram(new InetSocketAddress(from, port), data);
        }

        private void write16(int value) throws IOException {
            out.write(value);
            out.write(value >> 8);
        }

        private int read16() throws IOException {
            int low = in.readUnsignedByte();
            return low | in.readUnsignedByte() << 8;
        }

        private InetAddress readAddress() throws IOException {
            byte[] a = new byte[4];
            for (int i = 3; i >= 0; i--) {
                a[i] = in.readByte();
            }
            return InetAddress.getByAddress(a);
        }

        private int expectId(int code) throws IOException {
            out.flush();
            int reply = in.readUnsignedByte();
            if (reply != code) {
                throw new IOException("SITUP reply " + reply);
            }
            return in.readUnsignedByte();
        }

        private void expect(int code, int id) throws IOException {
            int got = expectId(code);
            if (id != 0 && got != id) {
                throw new IOException("SITUP reply for connection " + got + ", not " + id);
            }
        }
    }

    public static class Datagram {
        public final InetSocketAddress from;
        public final byte[] data;

        Datagram(InetSocketAddress from, byte[] data) {
            this.from = from;
            this.data = data;
        }
    }
}
