package com.sonyericsson.sdkme.resourcemonitor.gui.model;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;

/**
 * Events fired by the LayoutModel. Each constant is a single shared instance: the model sets the resource
 * right before firing it.
 */
public enum LayoutModelEvent implements ModelEvent {

    CATEGORY_ADDED,
    CATEGORY_REMOVED;

    private Resource resource;

    public final Resource getResource() {
        return resource;
    }

    public final void setResource(final Resource resource) {
        this.resource = resource;
    }
}
