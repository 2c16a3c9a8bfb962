/*
 * Part of the handset stand-in: on-device class loading. A MIDlet started with the odcl flag has
 * its classes on the PC: the handset opens an SSTCP connection to the PC's class server (the
 * SSTCP port that port.sstcpmap.sstcp.N maps to port.odcl), sends <getFile name="a/B.class"/>
 * for the MIDlet's class and reads a 4-byte big-endian size and the bytes. It tells on its output
 * what it loaded (size and the class file's first four bytes), as this handset runs no VM.
 */
package standin.handset;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.io.sstcp.SerialSocket;

public class OdclLoader implements HandsetCommands.ClassLoading {

    private final Handset handset;

    public OdclLoader(Handset handset) {
        this.handset = handset;
    }

    public void load(final int instance, final String mainClass) {
        Thread t = new Thread("Handset class loading") {
            public void run() {
                String name = mainClass.replace('.', '/') + ".class";
                int port = sstcpPort();
                try {
                    SerialSocket s = handset.connectToPc(port);
                    try {
                        OutputStream out = s.getOutputStream();
                        out.write(("<getFile name=\"" + name + "\"/>").getBytes("UTF-8"));
                        out.flush();
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        StringBuilder magic = new StringBuilder();
                        for (int i = 0; i < 4 && i < data.length; i++) {
                            magic.append(String.format("%02x", data[i] & 0xff));
                        }
                        handset.getCommands().output("Instance " + instance + " loaded " + name + " from the PC: "
                                + data.length + " bytes, " + magic);
                    } finally {
                        s.close();
                    }
                } catch (IOException e) {
                    handset.getCommands().output("Instance " + instance + " could not load " + name + " over SSTCP port " + port + ": " + e);
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** The handset's SSTCP port that the PC maps to its class server on port.odcl. */
    private static int sstcpPort() {
        Properties config = Util.getConfiguration();
        String odcl = config.getProperty("port.odcl", "6087").trim();
        for (Enumeration<?> e = config.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith("port.sstcpmap.sstcp.") && config.getProperty(key).trim().equals(odcl)) {
                return Integer.parseInt(key.substring("port.sstcpmap.sstcp.".length()));
            }
        }
        return Integer.parseInt(odcl);
    }
}
