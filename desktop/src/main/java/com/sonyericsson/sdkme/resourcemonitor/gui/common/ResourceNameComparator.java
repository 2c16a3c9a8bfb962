/*
 * Orders resources by name using String.compareTo, with null names first, two null names equal and
 * a null resource on either side giving 0.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.common;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator used for comparing {@link Resource} names
 */
public class ResourceNameComparator implements Comparator<Resource>, Serializable {

    private static final long serialVersionUID = -2563607040298700817L;

    public int compare(Resource resource1, Resource resource2) {
        int result = 0;
        if (resource1 == null || resource2 == null) {
            // There's nothing to compare
        } else {
            String name1 = resource1.getName();
            String name2 = resource2.getName();
            if (name1 == null) {
                if (name2 == null) {
                    result = 0;
                } else {
                    result = -1;
                }
            } else {
                if (name2 == null) {
                    result = 1;
                } else {
                    // Example: "CPU User" against "CPU System" first differs at index 4, 'U' (85)
                    // minus 'S' (83), giving 2.
                    result = name1.compareTo(name2);
                }
            }
        }
        return result;
    }
}
