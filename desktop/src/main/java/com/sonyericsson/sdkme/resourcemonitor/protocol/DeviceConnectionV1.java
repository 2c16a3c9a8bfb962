/*
 * Reads a binary resource-monitor protocol from a device on its own thread, turns each message
 * into listener callbacks, and writes sample-interval requests back to the device. connect wraps
 * the two streams and starts the reader thread. run then loops, reading an int message type and
 * passing control to a handler that reads that message's fixed field sequence. Added resources are
 * kept in a map under their device-side int id, because later remove and sample messages carry
 * only that id. A read failure ends the thread and is posted to the controller as a lost
 * connection.
 */
package com.sonyericsson.sdkme.resourcemonitor.protocol;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.resourcemonitor.ResourceImpl;
import com.sonyericsson.sdkme.resourcemonitor.ResourceMonitorControllerImpl;
import com.sonyericsson.sdkme.resourcemonitor.api.DeviceConnection;
import com.sonyericsson.sdkme.resourcemonitor.api.DeviceConnectionListener;
import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.api.ResourceMonitorListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceConnectionV1 implements DeviceConnection<Long>, Runnable {
    // RM protocol
    protected static final int RESOURCE_ADDED = 1;
    /**
     * Removed (2) carries only the resource id; sample (3) carries the id followed by one long
     * value.
     */
    protected static final int RESOURCE_REMOVED = 2;
    protected static final int RESOURCE_SAMPLE = 3;

    /**
     * Outgoing message type, written by setSampleInterval as an int followed by the interval as a
     * long.
     */
    protected static final int CHANGE_REFRESH_TIMEOUT_OPERATION = 1;

    private Logger logger;
    private DataInputStream dis;
    private DataOutputStream dos;
    /**
     * Volatile because connect and disconnect set it on the caller's thread while the reader
     * thread clears it on failure; while it is true, connect starts no second reader.
     */
    private volatile boolean running = false;
    /**
     * Device-assigned id to resource, used only by the handlers on the reader thread; a second add
     * with the same id replaces the earlier entry.
     */
    private Map<Integer, Resource> resourceMap;
    /**
     * Copy-on-write, so callbacks on the reader thread can iterate while other threads add or
     * remove listeners; a listener added twice is held once.
     */
    private Set<DeviceConnectionListener<Long>> deviceConnectionListeners;

    public DeviceConnectionV1(Logger logger) {

        this.logger = logger;

        resourceMap = new HashMap<Integer, Resource>();

        deviceConnectionListeners = new CopyOnWriteArraySet<DeviceConnectionListener<Long>>();
    }

    public DeviceConnectionV1() {
        this(Logger.getLogger());
    }

    /**
     * @inheritDoc
     */
    @Override
    public void connect(InputStream is, OutputStream os) throws IOException {

        log("Connecting", 0);

        // When already running and given non-null streams nothing happens, so the first streams
        // stay in use; null streams are rejected whether or not it is running.
        if (!running && is != null && os != null) {
            dis = new DataInputStream(is);
            dos = new DataOutputStream(os);

            running = true;
            // The reader thread reads through the dis field, so the streams must be assigned
            // before it starts.
            new Thread(this, "DeviceConnectionV1 Thread").start();
        } else if (is == null || os == null) {
            throw new IOException("Please verify input and output streams");
        }

        log("Connected", 3);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void disconnect() throws IOException {

        log("Disconnecting", 0);

        // Each stream is closed only if some connect has set it.
        if (dis != null) {
            dis.close();
        }

        if (dos != null) {
            dos.close();
        }
        running = false;

        log("Disconnected", 3);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void addDeviceConnectionListener(DeviceConnectionListener<Long> listener) {
        deviceConnectionListeners.add(listener);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void removeDeviceConnectionListener(DeviceConnectionListener<Long> listener) {
        deviceConnectionListeners.remove(listener);
    }

    /**
     * Runs on the reader thread.
     */
    void notifyResourceAdded(Resource resource) {
        for (DeviceConnectionListener<Long> deviceConnectionListener : deviceConnectionListeners) // NOPMD
         {
            deviceConnectionListener.resourceAdded(resource);
        }
    }

    void notifyResourceRemoved(Resource resource) {
        for (DeviceConnectionListener<Long> phoneListener : deviceConnectionListeners) // NOPMD
         {
            phoneListener.resourceRemoved(resource);
        }
    }

    void notifyResourceNewSample(Resource resource, Long sample) {
        for (DeviceConnectionListener<Long> phoneListener : deviceConnectionListeners) // NOPMD
         {
            phoneListener.resourceNewSample(resource, sample);
        }
    }

    /**
     * The run() method reads continually from the connection and handles the
     * different commands sent by the device.
     */
    @Override
    public void run() {
        DataInputStream in = dis;
        synchronized (dis) {
            try {
                // Only an IOException ends this loop, including EOFException at end of stream. An
                // unknown type ends it too, since its body length is unknown and the stream cannot
                // stay aligned.
                while (true) {
                    int operationType = dis.readInt();

                    switch (operationType) {
                        case RESOURCE_ADDED:
                            handleResourceAdded();
                            break;
                        case RESOURCE_REMOVED:
                            handleResourceRemoved();
                            break;
                        case RESOURCE_SAMPLE:
                            handleResourceSample();
                            break;
                        default:
                            throw new IOException("Unknown message type");
                    }
                }
            } catch (IOException ioe) {
                // run captured dis at start; if a later connect has replaced it, this old thread's
                // failure must not clear running for the newer connection.
                if (dis == in) {
                    running = false;
                }
                // Posted for every end of the loop, including a normal end of stream.
                ResourceMonitorControllerImpl.postEvent(
                        ResourceMonitorListener.Status.CONNECTION_LOST, ioe);
            }
        }
    }

    private void handleResourceAdded() throws IOException {
        // Fields are read in exactly this wire order (id, category, context, description, min,
        // max, name, source, type, unit); a different order would misalign every later message.
        int resourceId = dis.readInt();
        String category = dis.readUTF();
        String context = dis.readUTF();
        String description = dis.readUTF();
        long minimum = dis.readLong();
        long maximum = dis.readLong();
        String name = dis.readUTF();
        String source = dis.readUTF();
        int type = dis.readInt();
        String unit = dis.readUTF();

        // The constructor takes the fields in a different order from the wire: name and unit come
        // before source, and type comes last.
        Resource resource =
                new ResourceImpl(category, context, description, name, unit, source, minimum,
                        maximum, type);
        resourceMap.put(resourceId, resource);

        log("Resource added with id " + resourceId + ", " + resource, 3);

        notifyResourceAdded(resource);
    }

    private void handleResourceRemoved() throws IOException {
        int resourceId = dis.readInt();
        // An unknown id gives null; the remove is then a no-op and no listener is told.
        Resource resource = resourceMap.get(resourceId);

        resourceMap.remove(resourceId);

        if (resource != null) {
            log("Resource removed with id " + resourceId + ", " + resource.getName(),
                    3);

            notifyResourceRemoved(resource);
        }
    }

    private void handleResourceSample() throws IOException {
        int resourceId = dis.readInt();
        long sample = dis.readLong();
        // Samples for ids never added, or already removed, are still fully read, so the stream
        // stays aligned, and are then dropped.
        Resource resource = resourceMap.get(resourceId);

        if (resource != null) {
            log("Resource Sample with id " + resourceId + " and sample " + sample, 0);

            notifyResourceNewSample(resource, sample);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setSampleInterval(long milliSeconds) {
        // Locking on the output stream keeps concurrent callers from interleaving their int and
        // long; connect must have set dos before this is called.
        synchronized (dos) {
            try {
                // For example, 500 ms is sent as the int 00000001 followed by the long
                // 00000000000001F4 (hex).
                dos.writeInt(CHANGE_REFRESH_TIMEOUT_OPERATION);
                dos.writeLong(milliSeconds);

                log("setSamplePeriod() success, time: " + milliSeconds, 0);
            } catch (IOException ioe) {
                // A write failure is not rethrown; it is reported as a lost connection instead.
                log("setSamplePeriod() failed", 3);

                ResourceMonitorControllerImpl.postEvent(
                        ResourceMonitorListener.Status.CONNECTION_LOST, ioe);
            }

        }
    }

    private void log(String message, int logLevel) {
        // With a null logger, all messages are dropped.
        if (logger != null) {
            logger.log("DeviceConnectionV1: " + message, logLevel);
        }
    }
}
