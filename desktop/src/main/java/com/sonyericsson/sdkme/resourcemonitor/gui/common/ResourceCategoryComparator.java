/*
 * Orders resources by category using String.compareTo, so the order is case-sensitive and
 * lexicographic. A null category sorts before any non-null one, two null categories compare equal,
 * and if either resource is null the result is 0.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.common;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator used for comparing categories
 */
public class ResourceCategoryComparator implements Comparator<Resource>, Serializable {

    private static final long serialVersionUID = -4502506231551042943L;

    public int compare(Resource resource1, Resource resource2) {
        int result = 0;
        // Example: a null resource against one with category "CPU" gives 0, the same result as two
        // equal categories.
        if (resource1 == null || resource2 == null) {
            // There's nothing to compare
        } else {
            String category1 = resource1.getCategory();
            String category2 = resource2.getCategory();
            if (category1 == null) {
                if (category2 == null) {
                    result = 0;
                } else {
                    // Example: null against "CPU" gives -1, so null categories come first in an
                    // ascending sort.
                    result = -1;
                }
            } else {
                if (category2 == null) {
                    result = 1;
                } else {
                    result = category1.compareTo(category2);
                }
            }
        }
        return result;
    }
}
