package com.sonyericsson.sdkme.resourcemonitor.gui.model;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.api.ResourceListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the categories shown: CATEGORY_ADDED (with the resource) when the first resource of a
 * category arrives, CATEGORY_REMOVED when its last resource is removed.
 */
public class LayoutModel extends AbstractModel implements ResourceListener<Long> {

    final Map<String, Set<Resource>> categories = new HashMap<String, Set<Resource>>();

    @Override
    public void resourceAdded(Resource resource) {
        boolean categoryAdded = false;
        synchronized (categories) {
            Set<Resource> resources = categories.get(resource.getCategory());
            if (resources == null) {
                resources = new HashSet<Resource>();
                categories.put(resource.getCategory(), resources);
                categoryAdded = true;
            }
            resources.add(resource);
        }
        if (categoryAdded) {
            log("category added: " + resource.getCategory(), 0);
            LayoutModelEvent layoutModelEvent = LayoutModelEvent.CATEGORY_ADDED;
            layoutModelEvent.setResource(resource);
            fireModelEvent(layoutModelEvent);
        }
    }

    @Override
    public void resourceRemoved(Resource resource) {
        boolean categoryRemoved = false;
        synchronized (categories) {
            Set<Resource> resources = categories.get(resource.getCategory());
            if (resources != null && resources.remove(resource) && resources.isEmpty()) {
                categories.remove(resource.getCategory());
                categoryRemoved = true;
            }
        }
        if (categoryRemoved) {
            log("category removed: " + resource.getCategory(), 0);
            LayoutModelEvent layoutModelEvent = LayoutModelEvent.CATEGORY_REMOVED;
            layoutModelEvent.setResource(resource);
            fireModelEvent(layoutModelEvent);
        }
    }

    /**
     * A model registered after a resource was added learns of it from its first sample; for a
     * known resource this changes nothing.
     */
    @Override
    public void resourceNewSample(Resource resource, Long sample) {
        resourceAdded(resource);
    }
}
