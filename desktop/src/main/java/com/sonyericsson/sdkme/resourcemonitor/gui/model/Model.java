package com.sonyericsson.sdkme.resourcemonitor.gui.model;

/**
 * Model.
 */
public interface Model {

    /**
     * Add Model Listener.
     * @param modelListener A model listener.
     * @return True if modelListener was successfully added, false otherwise.
     */
    public boolean addModelListener(ModelListener modelListener);

    /**
     * Remove Model Listener.
     * @param modelListener A model listener.
     * @return True if modelListener was successfully removed, false otherwise.
     */
    public boolean removeModelListener(ModelListener modelListener);
}
