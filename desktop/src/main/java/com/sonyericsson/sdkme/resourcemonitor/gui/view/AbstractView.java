/*
 * Base for views: keeps the models and view listeners registered with a view and sends view events
 * to each listener; dispose marks the view and drops its listeners.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.view;

import com.sonyericsson.sdkme.resourcemonitor.gui.model.Model;
import com.sonyericsson.sdkme.resourcemonitor.util.ConcurrentHashSet;

import java.util.Set;

public abstract class AbstractView implements View {
    Set<Model> models; 
    Set<ViewListener> viewListeners;
    boolean disposed;

    public AbstractView() {
        models = new ConcurrentHashSet<Model>();
        viewListeners = new ConcurrentHashSet<ViewListener>();
    }

    @Override
    public boolean addModel(Model model) {
        // Returns the set's answer, so re-adding a model already held gives false.
        return models.add(model);
    }

    @Override
    public boolean addViewListener(ViewListener viewListener) {
        return viewListeners.add(viewListener);
    }

    @Override
    public boolean removeModel(Model model) {
        return models.remove(model);
    }

    @Override
    public boolean removeViewListener(ViewListener viewListener) {
        return viewListeners.remove(viewListener);
    }

    /**
     * Calls the listeners one by one on the caller's thread; after dispose the set is empty, so no
     * listener is called.
     */
    void fireViewEvent(ViewEvent viewEvent) {
        for (ViewListener viewListener : viewListeners) {
            viewListener.viewChanged(viewEvent);
        }
    }

    void dispose() {
        disposed = true;
        viewListeners.clear();
    }

    boolean isDisposed() {
        return disposed;
    }

}
