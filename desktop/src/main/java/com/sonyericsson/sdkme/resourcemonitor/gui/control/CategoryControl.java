/*
 * Reacts to category view events by changing the first CategoryModel found among its models. A
 * focus event sets the focused resource, and a visibility event shows or hides one resource's
 * graph. Events that are not CategoryViewEvents are ignored, and when no CategoryModel has been
 * added the changes are dropped without error.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.control;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.CategoryModel;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.Model;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ResourceModel;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.CategoryViewEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.ViewEvent;

/**
 * Controller class that catches events triggered from {@link CategoryView:s}
 * and translates them into results on the according {@link CategoryModel:s}
 */
public class CategoryControl extends AbstractControl {

    @Override
    public void viewChanged(ViewEvent viewEvent) {
        if (viewEvent instanceof CategoryViewEvent) {
            CategoryViewEvent categoryViewEvent = (CategoryViewEvent) viewEvent;
            switch (categoryViewEvent) {
                case FOCUS_RESOURCE:
                    setFocus(categoryViewEvent.getResource());
                    break;

                case SET_RESOURCE_VISIBLE:
                    // The event data must be a Boolean; null or any other type throws
                    // IllegalArgumentException before the model is touched.
                    Object eventData = categoryViewEvent.getEventData();
                    if (eventData instanceof Boolean) {
                        Boolean visible = (Boolean) eventData;
                        setGraphVisible(categoryViewEvent.getResource(), visible.booleanValue());
                    } else {
                        throw new IllegalArgumentException("Expected Boolean event data");
                    }
                    break;

                // Any CategoryViewEvent constant other than the two handled above ends up here.
                default:
                    throw new IllegalArgumentException("Unhandled CategoryViewEvent: " + categoryViewEvent.toString());
            }
        }
    }

    /**
     * Returns the first CategoryModel the set yields during iteration, or null if there is none;
     * with several, which one is chosen depends on the set's iteration order.
     */
    CategoryModel getCategoryModel() {
        CategoryModel categoryModel = null;
        for (Model model : models) {
            if (model instanceof CategoryModel) {
                categoryModel = (CategoryModel) model;
                break;
            }
        }
        return categoryModel;
    }

    /**
     * Same lookup for a ResourceModel, returning null when none has been added.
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
     * Does nothing when no CategoryModel is present; setGraphVisible below follows the same rule.
     */
    void setFocus(Resource resource) {
        CategoryModel categoryModel = getCategoryModel();
        if (categoryModel != null) {
            categoryModel.setFocusedResource(resource);
        }
    }

    void setGraphVisible(Resource resource, boolean visible) {
        CategoryModel categoryModel = getCategoryModel();
        if (categoryModel != null) {
            categoryModel.setGraphVisible(resource, visible);
        }
    }
}
