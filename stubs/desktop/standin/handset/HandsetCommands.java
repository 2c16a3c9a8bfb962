/*
 * Part of the handset stand-in: the handset's command agent. It keeps the handset's state
 * (installed suites with their entry points, running instances, storage, memory, bearer, its output,
 * kept while no one reads it) and
 * answers the XML commands that the tools send through the Connection Proxy, from that state
 * (monitor hands on to ResourceStreamer, a MIDlet started with profiling reports its calls to
 * ProfilerStreamer).
 * handle() takes one request and returns the reply, so other links (TCP/IP, resource monitor,
 * profiler, class loading) can hand requests to the same agent.
 */
package standin.handset;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import com.sonyericsson.sdkme.common.Constants;
import com.sonyericsson.sdkme.common.SimpleNode;

/**
 * Keeps a handset's state as plain records and answers the tools' XML requests from it, each
 * through the synchronized handle(). Unlike a real handset's agent, it runs no MIDlet code: a
 * start only adds an Instance record and writes an output line. Its memory and storage figures
 * come from the fixed totals below and a garbage counter rather than from measurement.
 */
public class HandsetCommands {

    /** Status codes of the replies: the project's (common.status.N). */
    public static final String OK = "0";
    public static final String UNKNOWN_COMMAND = "" + Constants.ERROR_UNSUPPORTED_COMMAND;
    public static final String NO_SUCH_SUITE = "" + Constants.ERROR_INVALID_ID1;
    public static final String NO_SUCH_ENTRY = "" + Constants.ERROR_INVALID_ID2;
    public static final String NO_SUCH_INSTANCE = "" + Constants.ERROR_INVALID_INSTANCE_ID;
    public static final String STORAGE_FULL = "" + Constants.ERROR_INSUFFICIENT_STORAGE;
    public static final String INSTALL_FAILED = "" + Constants.ERROR_INSTALL_FAILED;

    /**
     * These are fixed capacities, where a real handset reports what it measures. Free storage is 4
     * MiB minus every suite's jad, jar and RMS sizes. Free heap is 1536 KiB minus 180 KiB, minus
     * 48 KiB per running instance, minus the garbage counter. Used heap is capped at the total, so
     * free heap never falls below zero. For example, two instances and 2048 bytes of garbage give
     * 184320 + 98304 + 2048 = 284672 bytes used, so 1572864 - 284672 = 1288192 bytes free.
     */
    static final long STORAGE_TOTAL = 4 * 1024 * 1024;
    static final long HEAP_TOTAL = 1536 * 1024;
    static final long HEAP_SYSTEM = 180 * 1024;
    static final long HEAP_PER_INSTANCE = 48 * 1024;
    static final int OUTPUT_BUFFER_LINES = 100;

    /** An installed suite. */
    static class Suite {
        int id;
        String name;
        String vendor = "";
        String version = "";
        long jadSize;
        long jarSize;
        /**
         * Nothing here adds to this value: a reinstall copies it over and rmsdelete sets it to 0,
         * so a fresh install keeps 0. A real handset's record stores grow as its MIDlets write
         * records.
         */
        long rmsBytes;
        boolean transientSuite;
        List<String[]> entries = new ArrayList<String[]>(); // {id, name, class}
    }

    /** A running MIDlet. */
    static class Instance {
        int id;
        Suite suite;
        String[] entry;
        String state = "running";
        Runnable onStop;
        ProfilerStreamer profiler;
    }

    /** Receives each line of the handset's output. */
    public interface OutputListener {
        void output(String line);
    }

    /** Told when a MIDlet is started with the debug flag. */
    public interface DebugListener {
        void debugStarted(int instance);
    }

    /** Loads a MIDlet's classes from the PC when it is started with the odcl flag. */
    public interface ClassLoading {
        void load(int instance, String mainClass);
    }

    private final String phone;
    private final String platform;
    private final Map<Integer, Suite> suites = new LinkedHashMap<Integer, Suite>();
    private final Map<Integer, Instance> instances = new LinkedHashMap<Integer, Instance>();
    private final List<OutputListener> outputListeners = new ArrayList<OutputListener>();
    private final List<String> unread = new ArrayList<String>();
    private DebugListener debugListener;
    private ClassLoading classLoading;
    private String bearer = "default";
    private int nextSuiteId = 1;
    private int nextInstanceId = 1;
    private long garbage = 0;

    public HandsetCommands(String phone, String platform) {
        this.phone = phone;
        this.platform = platform;
    }

    /** l also gets the output that was made while no listener was attached. */
    public synchronized void addOutputListener(OutputListener l) {
        outputListeners.add(l);
        for (String line : unread) {
            l.output(line);
        }
        unread.clear();
    }

    public synchronized void removeOutputListener(OutputListener l) {
        outputListeners.remove(l);
    }

    public synchronized void setDebugListener(DebugListener l) {
        debugListener = l;
    }

    public synchronized void setClassLoading(ClassLoading c) {
        classLoading = c;
    }

    /** Answers one request. */
    public synchronized SimpleNode handle(SimpleNode request) {
        String cmd = request.getName();
        // Each command allocates on the handset's heap, as a real agent's parsing does.
        garbage += 2048;
        if (cmd.equals("about")) {
            return about();
        } else if (cmd.equals("midlets")) {
            SimpleNode r = new SimpleNode("midlets");
            for (Suite s : suites.values()) {
                r.addChild(midlet(s, false));
            }
            return r;
        } else if (cmd.equals("details")) {
            Suite s = suite(request.getAttribute("midlet"));
            return s == null ? status(NO_SUCH_SUITE, "No such MIDlet suite: " + request.getAttribute("midlet")) : midlet(s, true);
        } else if (cmd.equals("instances")) {
            SimpleNode r = new SimpleNode("instances");
            for (Instance i : instances.values()) {
                SimpleNode n = new SimpleNode("instance");
                n.addAttribute("id", Integer.toString(i.id));
                n.addAttribute("state", i.state);
                SimpleNode m = midlet(i.suite, false);
                r.addChild(n);
                n.addChild(m);
            }
            return r;
        } else if (cmd.equals("memory")) {
            return freeTotal("memory", HEAP_TOTAL - heapUsed(), HEAP_TOTAL);
        } else if (cmd.equals("storage")) {
            return freeTotal("storage", STORAGE_TOTAL - storageUsed(), STORAGE_TOTAL);
        } else if (cmd.equals("gc")) {
            output("GC: " + garbage + " bytes freed");
            garbage = 0;
            return status(OK, null);
        } else if (cmd.equals("install")) {
            return install(request);
        } else if (cmd.equals("start") || cmd.equals("profile")) {
            return start(request);
        } else if (cmd.equals("stop")) {
            return forInstances(request.getAttribute("instance"), "stopped");
        } else if (cmd.equals("pause")) {
            return forInstances(request.getAttribute("instance"), "paused");
        } else if (cmd.equals("resume")) {
            return forInstances(request.getAttribute("instance"), "running");
        } else if (cmd.equals("remove")) {
            List<Suite> which = suites(request.getAttribute("midlet"));
            if (which == null) {
                return status(NO_SUCH_SUITE, "No such MIDlet suite: " + request.getAttribute("midlet"));
            }
            for (Suite s : which) {
                remove(s);
            }
            return status(OK, null);
        } else if (cmd.equals("rmsdelete")) {
            List<Suite> which = suites(request.getAttribute("midlet"));
            if (which == null) {
                return status(NO_SUCH_SUITE, "No such MIDlet suite: " + request.getAttribute("midlet"));
            }
            for (Suite s : which) {
                s.rmsBytes = 0;
            }
            return status(OK, null);
        } else if (cmd.equals("bearer") && request.getAttribute("type") != null) {
            output("Bearer: " + bearer + " -> " + request.getAttribute("type"));
            bearer = request.getAttribute("type");
            return status(OK, null);
        } else if (cmd.equals("monitor") && request.getAttribute("address") != null) {
            // The handset's monitor agent streams its resources to the monitor at that address.
            ResourceStreamer.start(request.getAttribute("address"));
            return status(OK, null);
        }
        return status(UNKNOWN_COMMAND, "Unknown command: " + cmd);
    }

    /** Tells when the instance that a reply of start names comes to its end. */
    public synchronized void onStop(SimpleNode startReply, Runnable r) {
        String id = startReply.getAttribute("instance");
        Instance i = id == null ? null : instances.get(Integer.valueOf(id));
        if (i == null) {
            r.run();
        } else {
            i.onStop = r;
        }
    }

    /**
     * The configuration and profile are fixed at CLDC-1.1 and MIDP-2.0 whatever phone is named.
     * Only the phone and platform names come from the constructor.
     */
    private SimpleNode about() {
        SimpleNode r = new SimpleNode("about");
        r.addChild(named("phone", phone));
        r.addChild(named("config", "CLDC-1.1"));
        r.addChild(named("profile", "MIDP-2.0"));
        r.addChild(named("javaplatform", platform));
        SimpleNode jdm = new SimpleNode("jdm");
        jdm.addAttribute("version", "2");
        r.addChild(jdm);
        return r;
    }

    private SimpleNode install(SimpleNode request) {
        byte[] jad = null;
        byte[] jar = null;
        for (Iterator<SimpleNode> it = request.getChildren(); it.hasNext();) {
            SimpleNode c = it.next();
            if (c.getName().equals("jad")) {
                jad = c.getData();
            } else if (c.getName().equals("jar")) {
                jar = c.getData();
            }
        }
        if (jar == null) {
            return status(INSTALL_FAILED, "No jar in the install request");
        }
        Properties descriptor = new Properties();
        try {
            if (jad != null) {
                descriptor.load(new java.io.InputStreamReader(new ByteArrayInputStream(jad), "UTF-8"));
            }
            JarInputStream archive = new JarInputStream(new ByteArrayInputStream(jar));
            Manifest manifest = archive.getManifest();
            if (manifest == null && archive.getNextEntry() == null) {
                return status(INSTALL_FAILED, "The jar is not a zip archive");
            }
            if (manifest != null) {
                for (Map.Entry<Object, Object> e : manifest.getMainAttributes().entrySet()) {
                    if (!descriptor.containsKey(e.getKey().toString())) {
                        descriptor.setProperty(e.getKey().toString(), e.getValue().toString());
                    }
                }
            }
        } catch (IOException e) {
            return status(INSTALL_FAILED, "Invalid suite: " + e.getMessage());
        }
        String name = descriptor.getProperty("MIDlet-Name", request.getAttribute("name"));
        if (name == null) {
            return status(INSTALL_FAILED, "The suite has no MIDlet-Name");
        }
        Suite s = new Suite();
        s.name = name.trim();
        s.vendor = descriptor.getProperty("MIDlet-Vendor", "").trim();
        s.version = descriptor.getProperty("MIDlet-Version", "").trim();
        s.jadSize = jad == null ? 0 : jad.length;
        s.jarSize = jar.length;
        for (int n = 1; descriptor.getProperty("MIDlet-" + n) != null; n++) {
            String[] f = descriptor.getProperty("MIDlet-" + n).split(",", -1);
            s.entries.add(new String[] {Integer.toString(n), f[0].trim(), f.length > 2 ? f[2].trim() : ""});
        }
        Suite old = null;
        for (Suite o : suites.values()) {
            if (o.name.equals(s.name) && o.vendor.equals(s.vendor)) {
                old = o;
            }
        }
        long freed = old == null ? 0 : old.jadSize + old.jarSize;
        if (STORAGE_TOTAL - storageUsed() + freed < s.jadSize + s.jarSize) {
            return status(STORAGE_FULL, "Not enough storage for " + s.name);
        }
        if (old != null) {
            remove(old);
            s.id = old.id;
            s.rmsBytes = old.rmsBytes;
        } else {
            s.id = nextSuiteId++;
        }
        suites.put(s.id, s);
        garbage += jar.length;
        output("Installed " + s.name + " " + s.version + " (" + s.entries.size() + " MIDlets)");
        return midlet(s, false);
    }

    /**
     * No MIDlet runs. The instance exists only as an entry in instances until stop or remove takes
     * it out. The entry's class (entry[2]) is only handed to the profiler and the class-loading
     * hook, and the debug flag only calls the debug listener.
     */
    private SimpleNode start(SimpleNode request) {
        Suite s = suite(request.getAttribute("midlet"));
        if (s == null) {
            return status(NO_SUCH_SUITE, "No such MIDlet suite: " + request.getAttribute("midlet"));
        }
        String[] entry = null;
        for (String[] e : s.entries) {
            if (e[0].equals(request.getAttribute("entry")) || e[1].equals(request.getAttribute("entry"))) {
                entry = e;
            }
        }
        if (entry == null) {
            return status(NO_SUCH_ENTRY, "No such MIDlet in " + s.name + ": " + request.getAttribute("entry"));
        }
        if (heapUsed() + HEAP_PER_INSTANCE > HEAP_TOTAL) {
            garbage = 0;
        }
        Instance i = new Instance();
        i.id = nextInstanceId++;
        i.suite = s;
        i.entry = entry;
        s.transientSuite = "true".equals(request.getAttribute("remove"));
        instances.put(i.id, i);
        if ("true".equals(request.getAttribute("profile"))) {
            i.profiler = ProfilerStreamer.start(entry[2]);
        }
        output("Started " + entry[1] + " (" + entry[2] + ") of " + s.name + ", instance " + i.id);
        if ("true".equals(request.getAttribute("debug")) && debugListener != null) {
            debugListener.debugStarted(i.id);
        }
        if ("true".equals(request.getAttribute("odcl")) && classLoading != null) {
            classLoading.load(i.id, entry[2]);
        }
        SimpleNode r = status(OK, null);
        r.addAttribute("instance", Integer.toString(i.id));
        return r;
    }

    private SimpleNode forInstances(String id, String state) {
        List<Instance> which = new ArrayList<Instance>();
        if (id == null || id.equals("*")) {
            which.addAll(instances.values());
        } else {
            Instance i = instance(id);
            if (i == null) {
                return status(NO_SUCH_INSTANCE, "No such instance: " + id);
            }
            which.add(i);
        }
        for (Instance i : which) {
            if (state.equals("stopped")) {
                stop(i);
            } else if (!i.state.equals(state)) {
                i.state = state;
                if (i.profiler != null) {
                    i.profiler.stateChanged(state);
                }
                output((state.equals("paused") ? "Paused " : "Resumed ") + i.entry[1] + ", instance " + i.id);
            }
        }
        return status(OK, null);
    }

    private void stop(Instance i) {
        instances.remove(i.id);
        if (i.profiler != null) {
            i.profiler.stateChanged("stopped");
        }
        garbage += HEAP_PER_INSTANCE;
        output("Stopped " + i.entry[1] + ", instance " + i.id);
        if (i.onStop != null) {
            i.onStop.run();
        }
        if (i.suite.transientSuite && !isRunning(i.suite)) {
            remove(i.suite);
        }
    }

    private void remove(Suite s) {
        for (Instance i : new ArrayList<Instance>(instances.values())) {
            if (i.suite == s) {
                stop(i);
            }
        }
        if (suites.remove(s.id) != null) {
            output("Removed " + s.name);
        }
    }

    private boolean isRunning(Suite s) {
        for (Instance i : instances.values()) {
            if (i.suite == s) {
                return true;
            }
        }
        return false;
    }

    private long heapUsed() {
        return Math.min(HEAP_TOTAL, HEAP_SYSTEM + instances.size() * HEAP_PER_INSTANCE + garbage);
    }

    private long storageUsed() {
        long used = 0;
        for (Suite s : suites.values()) {
            used += s.jadSize + s.jarSize + s.rmsBytes;
        }
        return used;
    }

    private Suite suite(String id) {
        try {
            return id == null ? null : suites.get(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The suites that id names ("*" for all), or null if it names none. */
    private List<Suite> suites(String id) {
        if ("*".equals(id)) {
            return new ArrayList<Suite>(suites.values());
        }
        Suite s = suite(id);
        if (s == null) {
            return null;
        }
        List<Suite> one = new ArrayList<Suite>();
        one.add(s);
        return one;
    }

    private Instance instance(String id) {
        try {
            return instances.get(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private SimpleNode midlet(Suite s, boolean details) {
        SimpleNode m = new SimpleNode("midlet");
        m.addAttribute("name", s.name);
        m.addAttribute("id", Integer.toString(s.id));
        for (String[] e : s.entries) {
            SimpleNode n = new SimpleNode("entry");
            n.addAttribute("id", e[0]);
            n.addAttribute("name", e[1]);
            m.addChild(n);
        }
        m.addChild(named("version", s.version));
        m.addChild(named("vendor", s.vendor));
        SimpleNode rms = new SimpleNode("rms");
        rms.addAttribute("bytes", Long.toString(s.rmsBytes));
        m.addChild(rms);
        if (details) {
            m.addChild(sized("jad", s.jadSize));
            m.addChild(sized("jar", s.jarSize));
        }
        return m;
    }

    /** Writes a line to the handset's output; its buffer keeps the last lines until a listener comes. */
    public synchronized void output(String line) {
        if (outputListeners.isEmpty()) {
            unread.add(line);
            if (unread.size() > OUTPUT_BUFFER_LINES) {
                unread.remove(0);
            }
        }
        for (OutputListener l : new ArrayList<OutputListener>(outputListeners)) {
            l.output(line);
        }
    }

    private static SimpleNode freeTotal(String name, long free, long total) {
        SimpleNode r = new SimpleNode(name);
        SimpleNode f = new SimpleNode("free");
        f.addAttribute("bytes", Long.toString(free));
        SimpleNode t = new SimpleNode("total");
        t.addAttribute("bytes", Long.toString(total));
        r.addChild(f);
        r.addChild(t);
        return r;
    }

    private static SimpleNode named(String element, String name) {
        SimpleNode n = new SimpleNode(element);
        n.addAttribute("name", name);
        return n;
    }

    private static SimpleNode sized(String element, long size) {
        SimpleNode n = new SimpleNode(element);
        n.addAttribute("size", Long.toString(size));
        return n;
    }

    static SimpleNode status(String code, String info) {
        SimpleNode n = new SimpleNode("status");
        n.addAttribute("code", code);
        if (info != null) {
            n.addAttribute("info", info);
        }
        return n;
    }
}
