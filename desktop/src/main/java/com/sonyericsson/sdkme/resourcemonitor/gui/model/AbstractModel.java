package com.sonyericsson.sdkme.resourcemonitor.gui.model;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.resourcemonitor.util.ConcurrentHashSet;

import java.util.Set;

/**
 * Abstract implementation of Model: keeps the listeners and hands events to them.
 */
public abstract class AbstractModel implements Model {

    /**
     * Adding a listener already present returns false and keeps one entry.
     */
    Set<ModelListener> modelListeners = new ConcurrentHashSet<ModelListener>();

    Logger logger;

    public boolean addModelListener(ModelListener modelListener) {
        return modelListeners.add(modelListener);
    }

    public boolean removeModelListener(ModelListener modelListener) {
        return modelListeners.remove(modelListener);
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
        log("setLogger()", 0);
    }

    /**
     * Listeners are called on the caller's thread, one after another.
     */
    void fireModelEvent(ModelEvent modelEvent) {
        for (ModelListener modelListener : modelListeners) {
            modelListener.modelChanged(modelEvent);
        }
    }

    void log(String message, int logLevel) {
        if (logger != null) {
            logger.log(getClass().getSimpleName() + ": " + message, logLevel);
        }
    }
}
