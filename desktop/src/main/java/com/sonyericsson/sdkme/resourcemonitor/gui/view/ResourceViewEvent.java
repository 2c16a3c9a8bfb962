package com.sonyericsson.sdkme.resourcemonitor.gui.view;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;

/**
 * Shared enum constants: every sender overwrites value and resource. Set them right before
 * fireViewEvent, e.g. a Boolean for ENABLE_RECEIVE_SAMPLE_EVENTS.
 */
public enum ResourceViewEvent implements ViewEvent {

    CREATE_CATEGORY,
    REMOVE_CATEGORY,
    ENABLE_RECEIVE_SAMPLE_EVENTS,
    CLEAR_SAMPLE_HISTORY;

    private Resource resource;

    private Object value;

    public final Resource getResource() {
        return resource;
    }

    public final void setResource(final Resource resource) {
        this.resource = resource;
    }

    public final Object getEventData() {
        return value;
    }

    public final void setEventData(final Object value) {
        this.value = value;
    }
}
