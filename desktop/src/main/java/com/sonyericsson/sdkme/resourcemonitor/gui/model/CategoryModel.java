package com.sonyericsson.sdkme.resourcemonitor.gui.model;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.api.ResourceListener;
import com.sonyericsson.sdkme.resourcemonitor.gui.common.ColorEnum;
import com.sonyericsson.sdkme.resourcemonitor.gui.common.ResourceFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The resources of one category with their presentation (colour, visibility), and the resource
 * in focus.
 */
public class CategoryModel extends AbstractModel implements ResourceListener<Long> {

    final String category;

    final String unit;

    final Map<Resource, ResourceFacade> resourceFacades = new LinkedHashMap<Resource, ResourceFacade>();

    volatile Resource focusedResource;

    public CategoryModel(String category, String unit) {
        this.category = category;
        this.unit = unit;
    }

    public String getCategory() {
        return category;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * @return true if the resource belongs to this model's category
     */
    public boolean filterResourceCategory(Resource resource) {
        return resource != null && category.equals(resource.getCategory());
    }

    /**
     * Sets the focused resource, null for none, and tells the listeners.
     */
    public void setFocusedResource(Resource resource) {
        focusedResource = resource;
        CategoryModelEvent categoryModelEvent = CategoryModelEvent.RESOURCE_FOCUSED_SET;
        categoryModelEvent.setResource(resource);
        fireModelEvent(categoryModelEvent);
    }

    public Resource getFocusedResource() {
        return focusedResource;
    }

    /**
     * Shows or hides the graph of a resource of this category and tells the listeners.
     */
    public void setGraphVisible(Resource resource, boolean visible) {
        ResourceFacade resourceFacade = getResourceFacade(resource);
        if (resourceFacade != null) {
            resourceFacade.setGraphVisible(visible);
            CategoryModelEvent categoryModelEvent = CategoryModelEvent.RESOURCE_VISIBILITY_CHANGED;
            categoryModelEvent.setResource(resource);
            fireModelEvent(categoryModelEvent);
        }
    }

    /**
     * @return a copy of the resources of this category with their facades
     */
    public Map<Resource, ResourceFacade> getResourceFacades() {
        synchronized (resourceFacades) {
            return new HashMap<Resource, ResourceFacade>(resourceFacades);
        }
    }

    public ResourceFacade getResourceFacade(Resource resource) {
        synchronized (resourceFacades) {
            return resourceFacades.get(resource);
        }
    }

    /**
     * A new resource gets the first colour no other resource of the category has. White is the
     * plot's background, so it is taken from the start.
     */
    void addResource(Resource resource) {
        synchronized (resourceFacades) {
            if (!resourceFacades.containsKey(resource)) {
                Collection<ColorEnum> usedColors = new ArrayList<ColorEnum>();
                usedColors.add(ColorEnum.WHITE);
                for (ResourceFacade resourceFacade : resourceFacades.values()) {
                    usedColors.add(resourceFacade.getColorEnum());
                }
                ResourceFacade resourceFacade = new ResourceFacade();
                resourceFacade.setColor(ColorEnum.getFirstRemaingColor(usedColors));
                resourceFacades.put(resource, resourceFacade);
                log("resource added: " + resource.getName() + " " + resourceFacade.getColorEnum(), 0);
            }
        }
    }

    @Override
    public void resourceAdded(Resource resource) {
        if (filterResourceCategory(resource)) {
            addResource(resource);
        }
    }

    @Override
    public void resourceRemoved(Resource resource) {
        if (filterResourceCategory(resource)) {
            synchronized (resourceFacades) {
                resourceFacades.remove(resource);
            }
        }
    }

    /**
     * The model is registered with the resource manager while the first resource of its category
     * is being added, so it may learn of that resource only from its first sample.
     */
    @Override
    public void resourceNewSample(Resource resource, Long sample) {
        if (filterResourceCategory(resource)) {
            addResource(resource);
        }
    }
}
