package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import com.sonyericsson.sdkme.resourcemonitor.gui.model.Model;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.ViewEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.ViewListener;
import com.sonyericsson.sdkme.resourcemonitor.util.ConcurrentHashSet;

import java.util.Set;

/**
 * Base class of views that keeps their models and view listeners.
 */
public abstract class AbstractView implements ViewContract {

    /**
     * models is package-visible so subclasses can search it by type. listeners is private and
     * reached only through dispatch.
     */
    Set models = new ConcurrentHashSet();

    private Set listeners = new ConcurrentHashSet();

    /**
     * add and remove return the set's result, e.g. false for a duplicate add or an absent remove.
     */
    public boolean addModel(final Model model) {
        return models.add(model);
    }

    public boolean addViewListener(final ViewListener viewListener) {
        return listeners.add(viewListener);
    }

    public boolean removeModel(final Model model) {
        return models.remove(model);
    }

    public boolean removeViewListener(final ViewListener viewListener) {
        return listeners.remove(viewListener);
    }

    /**
     * Commands go to each listener in the set's iteration order, on the caller's thread.
     */
    final void dispatch(final ViewEvent command) {
        for (final ViewListener listener : (Set<ViewListener>) listeners) {
            listener.viewChanged(command);
        }
    }

    /**
     * The AbstractView is generically aware that many of its subclasses
     * may need to clean up after themselves.
     */
    void dispose() {
        listeners.clear();
    }
}
