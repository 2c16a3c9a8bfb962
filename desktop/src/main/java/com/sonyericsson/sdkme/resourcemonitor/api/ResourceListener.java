/*
 * Callbacks for resources being added or removed and for each new sample of type E.
 */
package com.sonyericsson.sdkme.resourcemonitor.api;

public interface ResourceListener<E> {

    public void resourceAdded(Resource resource);

    public void resourceRemoved(Resource resource);

    public void resourceNewSample(Resource resource, E currentSample);
}
