package com.sonyericsson.sdkme.resourcemonitor.gui.model;

/**
 * Model Listener.
 */
public interface ModelListener {
    /**
     * Notification of a model change.
     * @param modelEvent A model event.
     */
    public void modelChanged(ModelEvent modelEvent);
}
