package com.sonyericsson.sdkme.resourcemonitor.gui.control;

import com.sonyericsson.sdkme.resourcemonitor.gui.model.Model;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.View;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.ViewListener;

/**
 * Interface for classes that controls interactions between the {@link Model} and the {@link View}
 */
public interface Control extends ViewListener {

    /**
     * Adds a {@link Model} that the Control should modify
     *
     * @param model
     *            A Model instance
     * @return True if the model was added, otherwise false
     */
    public boolean addModel(Model model);

    /**
     * Removes a {@link Model}
     *
     * @param model
     *            A Model instance
     * @return True if the model was removed, otherwise false
     */
    public boolean removeModel(Model model);

    /**
     * Adds a {@link View} that catches triggers for the Control
     *
     * @param view
     *            A View instance
     * @return True if the view was added, otherwise false
     */
    public boolean addView(View view);

    /**
     * Removes a {@link View}
     *
     * @param view
     *            A View instance
     * @return True if the view was removed, otherwise false
     */
    public boolean removeView(View view);

}
