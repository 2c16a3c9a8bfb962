package com.sonyericsson.sdkme.resourcemonitor.service;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.resourcemonitor.api.DeviceConnection;
import com.sonyericsson.sdkme.resourcemonitor.api.DeviceConnectionListener;
import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.api.ResourceListener;
import com.sonyericsson.sdkme.resourcemonitor.util.ConcurrentHashSet;

import java.util.Set;

/**
 * Resource Manager.
 *
 * @param <E> this is the type of events for the sampling.
 */
public class ResourceManager<E> implements DeviceConnectionListener<E> {
    // Default sample interval
    static final int DEFAULT_SAMPLE_INTERVAL_MS = 1000;

    // Maximum sample interval
    static final int MAX_SAMPLE_INTERVAL_MS = 10000;

    // Minimum sample interval
    static final int MIN_SAMPLE_INTERVAL_MS = 10;

    final Set<Resource> resources = new ConcurrentHashSet<Resource>();
    final Set<ResourceListener<E>> resourceListeners = new ConcurrentHashSet<ResourceListener<E>>();
    final Set<DeviceConnection<E>> deviceConnections = new ConcurrentHashSet<DeviceConnection<E>>();
    /**
     * Static, so every ResourceManager shares one interval. The value 0 before first use is what
     * makes getSampleInterval read the config.
     */
    static int sampleInterval;

    Logger logger;

    /**
     * The constructor.
     */
    public ResourceManager() {
        // Resolves the shared interval on each construction. A value below the minimum is re-read
        // from config or reset to the default here.
        sampleInterval = getSampleInterval();
    }

    /**
     * Gets resources.
     *
     * @return Set of resources.
     */
    public Set<Resource> getResources() {
        return resources;
    }

    /**
     * Adds DeviceConnection.
     *
     * @param deviceConnection the device connection to be added.
     * @return true if it was added, otherwise false.
     */
    public boolean addDeviceConnection(DeviceConnection<E> deviceConnection) {
        boolean added = deviceConnections.add(deviceConnection);

        log("addDeviceConnection() " + deviceConnection.getClass().getName(), 1);

        // When adding a new "adapter", it is a good idea to set the current sample interval
        if (added) {
            // Only newly added connections get the current interval, so adding a connection twice
            // sends nothing the second time.
            deviceConnection.setSampleInterval(sampleInterval);
        }

        return added;
    }

    /**
     * Removes the DeviceConnection.
     *
     * @param deviceConnection the device connection to be removed.
     * @return true if it was removed, otherwise false.
     */
    public boolean removeDeviceConnection(DeviceConnection<E> deviceConnection) {
        // Logging first means a null argument throws before the set is touched.
        log("removeDeviceConnection() " + deviceConnection.getClass().getName(), 1);

        return deviceConnections.remove(deviceConnection);
    }

    /**
     * Adds a resource listener.
     *
     * @param resourceListener The resource listener to be added.
     * @return true if it was added, otherwise false.
     */
    public boolean addResourceListener(ResourceListener<E> resourceListener) {
        log("addResourceListener() " + resourceListener.getClass().getName(), 0);

        return resourceListeners.add(resourceListener);
    }

    /**
     * Removes a resource listener.
     *
     * @param resourceListener the resource listener to be removed.
     * @return true if it was removed, otherwise false.
     */
    public boolean removeResourceListener(ResourceListener<E> resourceListener) {
        log("removeResourceListener() " + resourceListener.getClass().getName(), 0);

        return resourceListeners.remove(resourceListener);
    }

    /** Gets sample interval.
     * @return sampleInterval in ms.
     */
    public static int getSampleInterval() {
        // The config is consulted only while the value is below 10 ms. An unparsable or
        // out-of-range setting gives 1000, e.g. "5" or "20000" both become 1000, while "250" stays
        // 250.
        if (sampleInterval < MIN_SAMPLE_INTERVAL_MS) {
            try {
                sampleInterval = Integer.parseInt(Util.getConfigSetting("resourcemonitor.sampleinterval"));
            } catch (Exception e) { // NOPMD
                // Ignore, use the default sample interval.
            }
            if (sampleInterval < MIN_SAMPLE_INTERVAL_MS || sampleInterval > MAX_SAMPLE_INTERVAL_MS) {
                sampleInterval = DEFAULT_SAMPLE_INTERVAL_MS;
            }
        }

        return sampleInterval;
    }

    /** Sets sample interval.
     * @param milliSeconds in ms.
     */
    public void setSampleInterval(int milliSeconds) {
        // The value is not range-checked here. A value below 10 is replaced on the next
        // getSampleInterval call, while one above 10000 is kept.
        log("setSamplePeriod() " + milliSeconds, 3);

        // Setting the same value again neither persists it nor resends it to the devices.
        if (sampleInterval != milliSeconds) {
            sampleInterval = milliSeconds;

            Util.setSetting("resourcemonitor.sampleinterval", Integer.toString(milliSeconds));

            // This setting needs to be propagated also to all device adapters
            for (DeviceConnection<E> deviceConnection : deviceConnections) {
                deviceConnection.setSampleInterval(milliSeconds);
            }
        }
    }

    /**
     * Resource Added callback method.
     *
     * @param resource The resource being added.
     */
    @Override
    public void resourceAdded(Resource resource) {
        log("resourceAdded() " + resource, 1);

        resources.add(resource);

        // We have to notify the resource listeners about new resources
        for (ResourceListener<E> resourceListener : resourceListeners) {
            resourceListener.resourceAdded(resource);
        }

    }

    /**
     * Resource Removed callback method.
     *
     * @param resource The resource being removed.
     */
    @Override
    public void resourceRemoved(Resource resource) {
        log("resourceRemoved() " + resource.getName(), 1);

        resources.remove(resource);

        for (ResourceListener<E> resourceListener : resourceListeners) {
            resourceListener.resourceRemoved(resource);
        }

    }

    /**
     * Resource New Sample callback method.
     *
     * @param resource The resource corresponding to the sample.
     * @param sample New sample.
     */
    @Override
    public void resourceNewSample(Resource resource, E sample) {
        log("resourceNewSample() " + resource.getName() + " " + sample, 0);

        // A sample for an unseen resource registers it first, so listeners always get
        // resourceAdded before that resource's first sample.
        if (!resources.contains(resource)) {
            resourceAdded(resource);
        }

        for (ResourceListener<E> resourceListener : resourceListeners) {
            resourceListener.resourceNewSample(resource, sample);
        }
    }

    /**
     * Sets the Logger.
     *
     * @param logger The logger.
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
        log("setLogger()", 0);
    }

    private void log(String message, int logLevel) {
        if (this.logger != null) {
            logger.log("ResourceManager: " + message, logLevel);
        }
    }
}
