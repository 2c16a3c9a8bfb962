package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import com.sonyericsson.sdkme.resourcemonitor.ResourceDescriptor;

/**
 * Shared enum constants: every sender overwrites value and resource. Set them right before
 * handleCommand, e.g. a Boolean for ENABLE_RECEIVE_SAMPLE_EVENTS.
 */
public enum ControllerCommand implements ViewCommand {

    CREATE_CATEGORY,
    REMOVE_CATEGORY,
    ENABLE_RECEIVE_SAMPLE_EVENTS,
    CLEAR_SAMPLE_HISTORY;

    private ResourceDescriptor resource;

    private Object value;

    public final ResourceDescriptor getResource() {
        return resource;
    }

    public final void setResource(final ResourceDescriptor resource) {
        this.resource = resource;
    }

    public final Object getValue() {
        return value;
    }

    public final void setValue(final Object value) {
        this.value = value;
    }
}
