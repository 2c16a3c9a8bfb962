package com.sonyericsson.sdkme.resourcemonitor.gui.model;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;

/**
 * Events fired by the ResourceModel. Each constant is a single shared instance: the model sets the resource
 * right before firing it.
 */
public enum ResourceModelEvent implements ModelEvent {

    RESOURCE_ADDED,
    RESOURCE_REMOVED,
    NEW_SAMPLE;

    private Resource resource;

    public final Resource getResource() {
        return resource;
    }

    public final void setResource(final Resource resource) {
        this.resource = resource;
    }
}
