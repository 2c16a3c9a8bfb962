/*
 * Stand-in: the handset stand-in's resource stream. What a handset's monitor agent does when told
 * "monitor <host:port>": it connects to the resource monitor at that address and streams the
 * resources of this process (Java heap, threads) in the handset's format (big-endian, strings as
 * writeUTF): the protocol version, one RESOURCE_ADDED per resource, then a RESOURCE_SAMPLE per
 * resource every sample interval, and RESOURCE_REMOVED for each when stopped. It reads the sample
 * interval the monitor sends (int 1, long milliseconds).
 */
package standin.handset;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class ResourceStreamer implements Runnable {

    static final int PROTOCOL_VERSION = 1;
    static final int RESOURCE_ADDED = 1;
    static final int RESOURCE_REMOVED = 2;
    static final int RESOURCE_SAMPLE = 3;
    static final int CHANGE_REFRESH_TIMEOUT_OPERATION = 1;
    static final int GLOBAL_RESOURCE = 1;

    /** The resources streamed: id is the index. */
    enum Sampled {
        HEAP_USED("Memory", "Java heap used", "Heap memory in use by the handset's VM", "bytes"),
        HEAP_FREE("Memory", "Java heap free", "Heap memory free in the handset's VM", "bytes"),
        THREADS("Threads", "Threads", "Live threads in the handset's VM", "threads");

        final String category, name, description, unit;

        Sampled(String category, String name, String description, String unit) {
            this.category = category;
            this.name = name;
            this.description = description;
            this.unit = unit;
        }

        long sample() {
            Runtime runtime = Runtime.getRuntime();
            switch (this) {
                case HEAP_USED:
                    return runtime.totalMemory() - runtime.freeMemory();
                case HEAP_FREE:
                    return runtime.freeMemory();
                default:
                    return Thread.activeCount();
            }
        }

        long maximum() {
            return this == THREADS ? 1000 : Runtime.getRuntime().maxMemory();
        }
    }

    private final String host;
    private final int port;
    private final String source;
    private volatile long sampleInterval = 1000;
    private volatile boolean stopped;
    private Socket socket;

    public ResourceStreamer(String host, int port) {
        this.host = host;
        this.port = port;
        this.source = "tcpip:" + host;
    }

    /**
     * Parses "host:port", as the monitor command carries it, and streams on a thread of its own.
     */
    public static ResourceStreamer start(String address) {
        int colon = address.lastIndexOf(':');
        ResourceStreamer streamer = new ResourceStreamer(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1)));
        Thread thread = new Thread(streamer, "ResourceStreamer " + address);
        thread.setDaemon(true);
        thread.start();
        return streamer;
    }

    /** The sample interval last sent by the monitor, in milliseconds. */
    public long getSampleInterval() {
        return sampleInterval;
    }

    /** Sends RESOURCE_REMOVED for each resource and closes the stream. */
    public void stop() {
        stopped = true;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Connects and streams until stopped or until the monitor closes the connection.
     */
    public void run() {
        try {
            socket = new Socket(host, port);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            startIntervalReader(new DataInputStream(socket.getInputStream()));
            out.writeInt(PROTOCOL_VERSION);
            for (Sampled sampled : Sampled.values()) {
                out.writeInt(RESOURCE_ADDED);
                out.writeInt(sampled.ordinal());
                out.writeUTF(sampled.category);
                out.writeUTF("");
                out.writeUTF(sampled.description);
                out.writeLong(0);
                out.writeLong(sampled.maximum());
                out.writeUTF(sampled.name);
                out.writeUTF(source);
                out.writeInt(GLOBAL_RESOURCE);
                out.writeUTF(sampled.unit);
            }
            out.flush();
            while (!stopped) {
                for (Sampled sampled : Sampled.values()) {
                    out.writeInt(RESOURCE_SAMPLE);
                    out.writeInt(sampled.ordinal());
                    out.writeLong(sampled.sample());
                }
                out.flush();
                synchronized (this) {
                    if (!stopped) {
                        wait(sampleInterval);
                    }
                }
            }
            for (Sampled sampled : Sampled.values()) {
                out.writeInt(RESOURCE_REMOVED);
                out.writeInt(sampled.ordinal());
            }
            out.flush();
        } catch (IOException e) {
            // The monitor has closed the connection: the stream ends.
        } catch (InterruptedException e) {
            // Ends the stream.
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private void startIntervalReader(final DataInputStream in) {
        Thread reader = new Thread("ResourceStreamer interval reader") {
            public void run() {
                try {
                    while (true) {
                        int operation = in.readInt();
                        long value = in.readLong();
                        if (operation == CHANGE_REFRESH_TIMEOUT_OPERATION) {
                            sampleInterval = value;
                            synchronized (ResourceStreamer.this) {
                                ResourceStreamer.this.notifyAll();
                            }
                        }
                    }
                } catch (IOException e) {
                    // Closed by either side.
                    stopped = true;
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }
}
