/*
 * Part of the handset stand-in: the VM's profiler. A MIDlet started with profiling (the profile
 * command, start with profile="true") waits for the PC's profiler, which connects to the device's
 * profiling port (6086, the port DefaultConfig maps the PC's 6086 to; the same port as the output,
 * so a connection while a profiled MIDlet waits is the profiler's). Then, as the device's profiler
 * does: the PC sends its protocol version (short), the handset answers with its own (1.1), sends
 * its method mappings (short id, short length, UTF-8 name; id 0 ends them), reads the PC's
 * exclusion list (shorts, 0 ends it) and streams one event per call of the MIDlet: a short with
 * the event id in the top 3 bits and the bytecode increment below, the short method id and the
 * int time increment (microseconds of this handset's clock spent in the call). The calls are those the handset's
 * application manager makes on the MIDlet's entry class: the constructor and startApp at the
 * start, pauseApp on pause, startApp on resume, destroyApp on stop; then the end marker (0xFFFF,
 * 0, 0xFFFFFFFF). Excluded methods are not reported.
 */
package standin.handset;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ProfilerStreamer {

    /** The device's profiling port. */
    static final int PORT = 6086;
    static final int VERSION = 0x101;
    static final int ENTRY = 6;
    static final int EXIT = 7;
    private static final String END = "";

    private static final List<ProfilerStreamer> waiting = new ArrayList<ProfilerStreamer>();

    private final List<String> methods = new ArrayList<String>();
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

    private ProfilerStreamer(String midletClass) {
        methods.add(midletClass + ".<init>()V");
        methods.add(midletClass + ".startApp()V");
        methods.add(midletClass + ".pauseApp()V");
        methods.add(midletClass + ".destroyApp(Z)V");
    }

    /** A MIDlet of that entry class starts with profiling: it waits for the PC's profiler. */
    static ProfilerStreamer start(String midletClass) {
        ProfilerStreamer p = new ProfilerStreamer(midletClass);
        p.calls.add(p.methods.get(0));
        p.calls.add(p.methods.get(1));
        synchronized (waiting) {
            waiting.add(p);
        }
        return p;
    }

    /** The MIDlet's instance went to state (running, paused, stopped). */
    void stateChanged(String state) {
        if (state.equals("running")) {
            calls.add(methods.get(1));
        } else if (state.equals("paused")) {
            calls.add(methods.get(2));
        } else if (state.equals("stopped")) {
            calls.add(methods.get(3));
            calls.add(END);
        }
        synchronized (waiting) {
            if (state.equals("stopped")) {
                waiting.remove(this);
            }
        }
    }

    /** Serves the first profiled MIDlet that waits for the PC; false if none waits. */
    public static boolean serveWaiting(InputStream in, OutputStream out) throws IOException {
        ProfilerStreamer p;
        synchronized (waiting) {
            p = waiting.isEmpty() ? null : waiting.remove(0);
        }
        if (p == null) {
            return false;
        }
        p.serve(in, out);
        return true;
    }

    private void serve(InputStream input, OutputStream output) throws IOException {
        DataInputStream in = new DataInputStream(input);
        DataOutputStream out = new DataOutputStream(output);
        int pcVersion = in.readShort();
        out.writeShort(VERSION);
        out.flush();
        System.out.println("Handset: profiler connected, PC protocol 0x" + Integer.toHexString(pcVersion));
        for (int i = 0; i < methods.size(); i++) {
            byte[] name = methods.get(i).getBytes("UTF-8");
            out.writeShort(i + 1);
            out.writeShort(name.length);
            out.write(name);
        }
        out.writeShort(0);
        out.flush();
        Set<Integer> excluded = new HashSet<Integer>();
        for (int id = in.readShort(); id != 0; id = in.readShort()) {
            excluded.add(Integer.valueOf(id));
        }
        try {
            for (String call = calls.take(); !call.equals(END); call = calls.take()) {
                int id = methods.indexOf(call) + 1;
                if (excluded.contains(Integer.valueOf(id))) {
                    continue;
                }
                // The time before the call is the application manager's, not the MIDlet's.
                long entered = System.nanoTime();
                event(out, ENTRY, id, 0);
                event(out, EXIT, id, (System.nanoTime() - entered) / 1000);
                out.flush();
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        out.writeShort(0xFFFF);
        out.writeShort(0);
        out.writeInt(0xFFFFFFFF);
        out.flush();
        // The PC hangs up when its user stops profiling.
        while (in.read() != -1) {
        }
    }

    private static void event(DataOutputStream out, int eventId, int methodId, long timeInc) throws IOException {
        out.writeShort(eventId << 13);
        out.writeShort(methodId);
        out.writeInt((int) timeInc);
    }
}
