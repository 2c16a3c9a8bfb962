/*
 * Events a category view fires, as Graph fires FOCUS_RESOURCE on hover; each constant is one
 * shared instance, so its resource and data are set just before firing.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.view;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;

public enum CategoryViewEvent implements ViewEvent {

    FOCUS_RESOURCE,
    SET_RESOURCE_VISIBLE;

    /**
     * Untyped data that stays set on the shared constant until the next setEventData call.
     */
    private Object value;

    private Resource resource;

    public final Object getEventData() {
        return value;
    }

    public final void setEventData(final Object value) {
        this.value = value;
    }

    public final Resource getResource() {
        return resource;
    }

    public final void setResource(final Resource resource) {
        this.resource = resource;
    }
}
