package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import com.sonyericsson.sdkme.resourcemonitor.ResourceDescriptor;

/**
 * Each constant is a single shared instance, so every user overwrites its value and resource. Set
 * them just before dispatch.
 */
public enum LegendCommand implements ViewCommand {

    FOCUS_RESOURCE,
    SET_RESOURCE_VISIBLE;

    private Object value;

    private ResourceDescriptor resource;

    public final Object getValue() {
        return value;
    }

    public final void setValue(final Object value) {
        this.value = value;
    }

    public final ResourceDescriptor getResource() {
        return resource;
    }

    public final void setResource(final ResourceDescriptor resource) {
        this.resource = resource;
    }
}
