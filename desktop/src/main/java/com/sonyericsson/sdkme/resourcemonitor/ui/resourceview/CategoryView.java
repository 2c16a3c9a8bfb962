/*
 * Represents one category as a tab holding a Graph and a Legend side by side, built synchronously
 * on the UI thread by CategoryViewInitializer. It acts as a composite view: models, view listeners
 * and the logger given to it are passed on to both child views, and models and listeners are also
 * kept in its own sets. Model events are filtered before forwarding: category events always reach
 * both children, while resource events reach them only when the first CategoryModel found accepts
 * the event's resource.
 */
package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.CategoryModel;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.CategoryModelEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.Model;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ModelEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ResourceModelEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.Graph;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.Legend;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.ResourceView;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.ViewListener;

import java.util.Set;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Display;

/**
 * A tab showing the graph and the legend of one category.
 */
public final class CategoryView extends AbstractView {

    private Logger logger;

    /**
     * Set by CategoryViewInitializer during construction; stays null if the tab folder was already
     * disposed.
     */
    Graph graphView;

    Legend legendView;

    SashForm splitter;

    CTabItem tabItem;

    /**
     * syncExec blocks until the initializer has run, so the tab and both child views exist when
     * the constructor returns; a disposed folder gets no tab.
     */
    public CategoryView(final ResourceView resourceView, final String category) {
        super();

        final CTabFolder tabFolder = resourceView.getTabFolder();

        if (!tabFolder.isDisposed()) {
            final Display display = tabFolder.getDisplay();
            // Build the tab on the UI thread and wait until it is done.
            display.syncExec(new CategoryViewInitializer(this, tabFolder, category));
        }
    }

    @Override
    public final void modelChanged(final ModelEvent modelEvent) {
        boolean changed = false;

        if (modelEvent instanceof CategoryModelEvent) {
            changed = true;
        } else {
            if (modelEvent instanceof ResourceModelEvent) {

                final ResourceModelEvent resourceEvent = (ResourceModelEvent) modelEvent;
                final Resource resource = resourceEvent.getResource();

                // Resource events that carry no resource are never forwarded.
                if (resource != null) {
                    CategoryModel categoryModel = null;
                    for (final Model model : (Set<Model>) models) {
                        if (model instanceof CategoryModel) {
                            categoryModel = (CategoryModel) model;
                            break;
                        }
                    }

                    // For example, NEW_SAMPLE for resource R reaches both children when the first
                    // CategoryModel's filter accepts R; with no CategoryModel registered it
                    // reaches neither.
                    changed = categoryModel != null
                            && categoryModel.filterResourceCategory(resourceEvent.getResource());
                }
            }
        }

        if (changed) {
            log("modelChanged()", 0);
            // The graph receives each event before the legend.
            graphView.modelChanged(modelEvent);
            legendView.modelChanged(modelEvent);
        }
    }

    @Override
    public final boolean addModel(final Model model) {
        log("addModel()", 0);
        graphView.addModel(model);
        legendView.addModel(model);
        return super.addModel(model);
    }

    @Override
    public final boolean removeModel(final Model model) {
        log("removeModel()", 0);
        graphView.removeModel(model);
        legendView.removeModel(model);
        return super.removeModel(model);
    }

    @Override
    public final boolean addViewListener(final ViewListener viewListener) {
        log("addViewListener()", 0);
        graphView.addViewListener(viewListener);
        legendView.addViewListener(viewListener);
        return super.addViewListener(viewListener);
    }

    @Override
    public final boolean removeViewListener(final ViewListener viewListener) {
        log("removeViewListener()", 0);
        graphView.removeViewListener(viewListener);
        legendView.removeViewListener(viewListener);
        return super.removeViewListener(viewListener);
    }


    /**
     * The child views get the same logger, so all three log through it.
     */
    public final void setLogger(final Logger logger) {
        this.logger = logger;
        graphView.setLogger(logger);
        legendView.setLogger(logger);
        log("setLogger()", 0);
    }

    private void log(final String message, final int level) {
        if (logger != null) {
            logger.log("CategoryView: " + message, 0);
        }
    }
}
