package com.sonyericsson.sdkme.resourcemonitor.gui.model;

import com.sonyericsson.sdkme.common.Constants;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.api.ResourceListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the sample history of every resource and tells its listeners of added and removed
 * resources and of new samples. While samples are disabled (the view is frozen) new samples are
 * dropped.
 */
public class ResourceModel extends AbstractModel implements ResourceListener<Long> {

    // Default number of samples kept per resource
    static final int DEFAULT_BUFFER_SIZE = 100;

    // Minimum number of samples kept per resource
    static final int MIN_BUFFER_SIZE = 2;

    final Map<Resource, ResourceHistory> histories = new ConcurrentHashMap<Resource, ResourceHistory>();

    volatile boolean receiveSamples = true;

    final int bufferSize;

    public ResourceModel() {
        bufferSize = getBufferSize();
    }

    /**
     * The history length is the config setting resourcemonitor.buffersize; a missing, unparsable
     * or too small value gives the default.
     */
    static int getBufferSize() {
        int size = 0;
        try {
            size = Integer.parseInt(Util.getConfigSetting(Constants.RESOURCE_MONITOR_BUFFER_SIZE_PROPERTY));
        } catch (Exception e) { // NOPMD
            // Ignore, use the default buffer size.
        }
        return size < MIN_BUFFER_SIZE ? DEFAULT_BUFFER_SIZE : size;
    }

    public void enableReceiveSamples(boolean enable) {
        log("enableReceiveSamples() " + enable, 0);
        receiveSamples = enable;
    }

    public void clearHistory() {
        log("clearHistory()", 0);
        for (ResourceHistory resourceHistory : histories.values()) {
            resourceHistory.clear();
        }
    }

    /**
     * @return the history of the resource, or null for a resource the model does not know
     */
    public ResourceHistory getResourceHistory(Resource resource) {
        return resource == null ? null : histories.get(resource);
    }

    @Override
    public void resourceAdded(Resource resource) {
        log("resourceAdded() " + resource.getName(), 0);
        if (!histories.containsKey(resource)) {
            histories.put(resource, new ResourceHistory(bufferSize));
        }
        ResourceModelEvent resourceModelEvent = ResourceModelEvent.RESOURCE_ADDED;
        resourceModelEvent.setResource(resource);
        fireModelEvent(resourceModelEvent);
    }

    @Override
    public void resourceRemoved(Resource resource) {
        log("resourceRemoved() " + resource.getName(), 0);
        histories.remove(resource);
        ResourceModelEvent resourceModelEvent = ResourceModelEvent.RESOURCE_REMOVED;
        resourceModelEvent.setResource(resource);
        fireModelEvent(resourceModelEvent);
    }

    /**
     * A model registered after a resource was added starts its history with its first sample.
     */
    @Override
    public void resourceNewSample(Resource resource, Long sample) {
        if (receiveSamples) {
            ResourceHistory resourceHistory = histories.get(resource);
            if (resourceHistory == null) {
                resourceHistory = new ResourceHistory(bufferSize);
                histories.put(resource, resourceHistory);
            }
            resourceHistory.addSample(sample);
            ResourceModelEvent resourceModelEvent = ResourceModelEvent.NEW_SAMPLE;
            resourceModelEvent.setResource(resource);
            fireModelEvent(resourceModelEvent);
        }
    }
}
