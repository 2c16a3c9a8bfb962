package com.sonyericsson.sdkme.resourcemonitor.gui.model;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;

/**
 * Model Event.
 */
public interface ModelEvent {
    /**
     * Get the resource the event is about.
     * @return The resource, or null if none.
     */
    public Resource getResource();
}
