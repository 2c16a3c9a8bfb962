/*
 * Handles resource view events by creating and removing one model-view-control triple per
 * category, switching sample reception on or off, and clearing sample history on the first
 * ResourceModel in its models. Each triple is a CategoryMvc stored under its category name, and
 * its CategoryModel is registered with the ResourceManager so that it receives samples.
 * setResourceManager must be called before any category is created, and the control must already
 * hold a ResourceModel and a ResourceView. removeResourceManager detaches every category model
 * from the manager but leaves the triples and the map in place.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.control;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.CategoryModel;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.Model;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ResourceModel;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.CategoryView;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.ResourceView;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.ResourceViewEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.View;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.ViewEvent;
import com.sonyericsson.sdkme.resourcemonitor.service.ResourceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Controller class that catches events triggered from {@link ResourceView:s}
 * and translates them into results on the according {@link ResourceModel:s}
 */
public class ResourceControl extends AbstractControl {

    /**
     * Builds and wires one category's model, view and control, and dispose undoes that wiring. The
     * CategoryView listens to both the shared ResourceModel and its own CategoryModel, and its
     * CategoryControl listens to the view.
     */
    class CategoryMvc {

        CategoryModel categoryModel;

        CategoryView categoryView;

        CategoryControl categoryControl;

        ResourceModel resourceModel;

        public CategoryMvc(Resource resource, ResourceModel resourceModel, ResourceView resourceView) {
            // Checked first, so a missing manager fails before any objects are created or
            // listeners registered.
            if (resourceManager == null) {
                throw new IllegalStateException("resourceManager has not been set");
            }

            String category = resource.getCategory();

            // Create the Category MVC (Model + View + Control)
            categoryModel = new CategoryModel(category, resource.getUnit());
            categoryView = new CategoryView(resourceView, category);
            categoryControl = new CategoryControl();

            // Both take the outer control's current logger, so setLogger must be called before
            // categories are created if they are to log.
            categoryModel.setLogger(logger);
            categoryView.setLogger(logger);

            // Add models and views to view
            this.resourceModel = resourceModel;
            // The view both hears changes from and reads from the two models, while the control is
            // given only the CategoryModel, which is the only model CategoryControl changes.
            resourceModel.addModelListener(categoryView);
            categoryModel.addModelListener(categoryView);
            categoryView.addViewListener(categoryControl);
            categoryView.addModel(categoryModel);
            categoryView.addModel(resourceModel);

            // Add views and models to control
            categoryControl.addModel(categoryModel);
            categoryControl.addView(categoryView);

            // Add category model as a resource manager listener
            // so that it gets resource samples
            resourceManager.addResourceListener(categoryModel);

            log("CreatedCategoryMvc(), category = " + category, 0);
        }

        public CategoryModel getCategoryModel() {
            return categoryModel;
        }

        /**
         * Removes all references in this MVC
         */
        public void dispose() {
            // Remove view from model
            resourceModel.removeModelListener(categoryView);

            // Remove model from resource manager
            resourceManager.removeResourceListener(categoryModel);

            // Remove models and views from Control
            categoryControl.removeModel(categoryModel);
            categoryControl.removeView(categoryView);

            // Remove resource model and category model from the view
            categoryView.removeModel(categoryModel);
            categoryView.removeModel(resourceModel);

            // remove control from view
            categoryView.removeViewListener(categoryControl);

            // remove view from category model
            categoryModel.removeModelListener(categoryView);

        }

    }

    /**
     * Keyed by category name; removeCategory looks up by the same key, so a resource must report
     * the same category when it is removed as when it was created.
     */
    Map<String, CategoryMvc> categoryMvcs = new HashMap<String, CategoryMvc>();

    /**
     * Required by CategoryMvc and by dispose; set through setResourceManager before categories
     * exist.
     */
    ResourceManager<Long> resourceManager;

    /**
     * May stay null, in which case log does nothing.
     */
    Logger logger;

    public void setResourceManager(ResourceManager<Long> resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Returns false when no manager was set. Otherwise it detaches each category model from sample
     * delivery but keeps the field and the categoryMvcs map, so a later removeCategory calls
     * removeResourceListener on the same manager again.
     */
    public boolean removeResourceManager() {
        boolean result;
        if (resourceManager != null) {
            for (CategoryMvc categoryMvc : categoryMvcs.values()) {
                resourceManager.removeResourceListener(categoryMvc.getCategoryModel());
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void viewChanged(ViewEvent viewEvent) {
        // Events that are not ResourceViewEvents are ignored.
        if (viewEvent instanceof ResourceViewEvent) {
            ResourceViewEvent resourceViewEvent = (ResourceViewEvent) viewEvent;
            switch (resourceViewEvent) {
                case CREATE_CATEGORY:
                    createCategory(resourceViewEvent.getResource());
                    break;

                case REMOVE_CATEGORY:
                    removeCategory(resourceViewEvent.getResource());
                    break;

                case ENABLE_RECEIVE_SAMPLE_EVENTS:
                    // Unlike CategoryControl, the data is cast directly: null gives a
                    // NullPointerException and a non-Boolean gives a ClassCastException.
                    boolean enable = ((Boolean) resourceViewEvent.getEventData()).booleanValue();
                    enableReceiveSamples(enable);
                    break;

                case CLEAR_SAMPLE_HISTORY:
                    clearSampleHistory();
                    break;

                // Any ResourceViewEvent constant not handled above ends up here.
                default:
                    throw new IllegalArgumentException("Unhandled ResourceViewEvent: " + resourceViewEvent.toString());
            }
        }
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
        log("setLogger()", 0);
    }

    /**
     * Throws IllegalStateException if the control has no ResourceModel or ResourceView, and
     * CategoryMvc also throws if no ResourceManager is set. The new triple is stored under the
     * resource's category, and HashMap.put replaces any earlier entry for that name.
     */
    void createCategory(Resource resource) {
        ResourceModel resourceModel = getResourceModel();
        ResourceView resourceView = getResourceView();

        if (resourceModel == null) {
            throw new IllegalStateException("Missing ResourceModel");
        } else if (resourceView == null) {
            throw new IllegalStateException("Missing ResourceView");
        } else {
            String category = resource.getCategory();
            log("createCategory() " + category, 0);
            CategoryMvc categoryMvc = new CategoryMvc(resource, resourceModel, resourceView);
            categoryMvcs.put(category, categoryMvc);
        }
    }

    /**
     * Removes by category name and disposes the triple; a category that was never created is a
     * no-op.
     */
    void removeCategory(Resource resource) {
        String category = resource.getCategory();
        log("removeCategory() " + category, 0);
        CategoryMvc categoryMvc = categoryMvcs.remove(category);
        if (categoryMvc != null) {
            categoryMvc.dispose();
        }
    }

    /**
     * Does nothing when no ResourceModel has been added; clearSampleHistory follows the same rule.
     */
    void enableReceiveSamples(boolean enable) {
        ResourceModel resourceModel = getResourceModel();
        if (resourceModel != null) {
            resourceModel.enableReceiveSamples(enable);
        }
    }

    void clearSampleHistory() {
        ResourceModel resourceModel = getResourceModel();
        if (resourceModel != null) {
            resourceModel.clearHistory();
        }
    }

    /**
     * Gets the first {@link ResourceModel} found in the models collection
     *
     * @return First ResourceModel or null if no ResourceModel was found
     */
    ResourceModel getResourceModel() {
        ResourceModel resourceModel = null;
        for (Model model : models) {
            if (model instanceof ResourceModel) {
                resourceModel = (ResourceModel) model;
                break;
            }
        }
        return resourceModel;
    }

    /**
     * Gets the first {@link ResourceView} found in the views collection
     *
     * @return First ResourceView or null if no ResourceView was found
     */
    ResourceView getResourceView() {
        ResourceView resourceView = null;
        for (View view : views) {
            if (view instanceof ResourceView) {
                resourceView = (ResourceView) view;
                break;
            }
        }
        return resourceView;
    }

    /**
     * Prefixes the class name and drops the message when no logger has been set.
     */
    private void log(String message, int logLevel) {
        if (logger != null) {
            logger.log("ResourceControl: " + message, logLevel);
        }
    }
}
