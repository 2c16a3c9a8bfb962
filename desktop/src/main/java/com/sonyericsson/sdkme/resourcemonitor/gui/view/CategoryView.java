/*
 * One tab in a ResourceView's tab folder, split into a Graph and a Legend. The constructor builds
 * the widgets on the display thread; model, listener and logger registrations are passed to both
 * children and also kept in the base sets. modelChanged forwards only category events and resource
 * events whose resource the held CategoryModel accepts. Disposing the tab disposes the view.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.view;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.CategoryModel;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.CategoryModelEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.Model;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ModelEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ResourceModelEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;

public class CategoryView extends AbstractView {

    CTabItem tabItem;
    SashForm sashForm;
    Graph graph;
    Legend legend;
    Logger logger;

    public CategoryView(ResourceView parent, final String name) {

        final CTabFolder tabFolder = parent.getTabFolder();
        // With the folder already disposed nothing is built, and tabItem, graph and legend stay
        // null.
        if (!tabFolder.isDisposed()) {
            Display display = tabFolder.getDisplay();
            // syncExec blocks until the runnable has run on the UI thread, so the fields are set
            // when the constructor returns.
            display.syncExec(new Runnable() {

                @Override
                public void run() {
                    tabItem = new CTabItem(tabFolder, SWT.NONE);
                    tabItem.setText(name);
                    tabItem.addDisposeListener(new DisposeListener() {

                        @Override
                        public void widgetDisposed(DisposeEvent disposeEvent) {
                            // Closing the tab marks the view disposed and drops its view
                            // listeners.
                            CategoryView.this.dispose();
                        }
                    });
                    sashForm = new SashForm(tabFolder, SWT.HORIZONTAL);
                    tabItem.setControl(sashForm);

                    graph = new Graph(sashForm);
                    legend = new Legend(sashForm);

                    // Gives the graph four fifths of the width and the legend one fifth.
                    sashForm.setWeights(new int[] { 4, 1 });

                    // Only the first tab added is selected automatically; later tabs leave the
                    // current selection alone.
                    if (tabFolder.getSelection() == null) {
                        tabFolder.setSelection(tabItem);
                    }

                }
            });
        }
    }

    public void modelChanged(ModelEvent modelEvent) {
        boolean doHandle = false;
        if (modelEvent instanceof CategoryModelEvent) {
            doHandle = true;
        } else if (modelEvent instanceof ResourceModelEvent){
            ResourceModelEvent resourceModelEvent = (ResourceModelEvent)modelEvent;
            Resource resource = resourceModelEvent.getResource();
            // Resource events with no resource, or arriving before a CategoryModel is added, are
            // ignored.
            if (resource != null){
                CategoryModel categoryModel = getCategoryModel();
                doHandle = categoryModel != null && categoryModel.filterResourceCategory(resourceModelEvent.getResource());
            }
        }
        if (doHandle) {
            log("modelChanged()", 0);
            graph.modelChanged(modelEvent);
            legend.modelChanged(modelEvent);
        }
    }

    /**
     * Children are registered first; the result is only the base set's, and the children's answers
     * are dropped.
     */
    public boolean addModel(Model model) {
        log("addModel()", 0);
        graph.addModel(model);
        legend.addModel(model);
        return super.addModel(model);
    }

    public boolean removeModel(Model model) {
        log("removeModel()", 0);
        graph.removeModel(model);
        legend.removeModel(model);
        return super.removeModel(model);
    }

    public boolean addViewListener(ViewListener viewListener) {
        log("addViewListener()", 0);
        graph.addViewListener(viewListener);
        legend.addViewListener(viewListener);
        return super.addViewListener(viewListener);
    }

    public boolean removeViewListener(ViewListener viewListener) {
        log("removeViewListener()", 0);
        graph.removeViewListener(viewListener);
        legend.removeViewListener(viewListener);
        return super.removeViewListener(viewListener);
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
        graph.setLogger(logger);
        legend.setLogger(logger);
        // Logged after assigning, so the message reaches the new logger; a null logger silences
        // this view's own log calls.
        log("setLogger()", 0);
    }

    /**
     * Returns the first CategoryModel met while iterating the models, or null when none is held.
     */
    CategoryModel getCategoryModel() {
        CategoryModel categoryModel = null;
        for (Model model : models) {
            if (model instanceof CategoryModel) {
                categoryModel = (CategoryModel)model;
                break;
            }
        }
        return categoryModel;
    }

    private void log(String message, int logLevel) {
        if (logger != null) {
            logger.log("CategoryView: " + message, logLevel);
        }
    }
}
