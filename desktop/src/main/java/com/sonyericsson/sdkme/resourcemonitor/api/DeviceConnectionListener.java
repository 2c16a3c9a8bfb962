/*
 * Callbacks for a resource appearing, disappearing or yielding a new sample of type E.
 */
package com.sonyericsson.sdkme.resourcemonitor.api;

public interface DeviceConnectionListener<E> {

    public void resourceAdded(Resource resource);

    public void resourceRemoved(Resource resource);

    public void resourceNewSample(Resource resource, E currentSample);
}
