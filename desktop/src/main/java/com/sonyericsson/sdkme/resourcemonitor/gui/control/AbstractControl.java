/*
 * Holds the models and views that a concrete control works with in two concurrent sets. Subclasses
 * implement viewChanged and look up the models or views they need in these sets. Following the Set
 * contract, adding a member already present returns false, as does removing an absent one.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.control;

import com.sonyericsson.sdkme.resourcemonitor.gui.model.Model;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.View;
import com.sonyericsson.sdkme.resourcemonitor.util.ConcurrentHashSet;

import java.util.Set;

/**
 * Abstract implementation of Control
 */
public abstract class AbstractControl implements Control {

    Set<Model> models = new ConcurrentHashSet<Model>();

    Set<View> views = new ConcurrentHashSet<View>();

    public boolean addModel(Model model) {
        return models.add(model);
    }

    public boolean addView(View view) {
        return views.add(view);
    }

    public boolean removeModel(Model model) {
        return models.remove(model);
    }

    public boolean removeView(View view) {
        return views.remove(view);
    }
}
