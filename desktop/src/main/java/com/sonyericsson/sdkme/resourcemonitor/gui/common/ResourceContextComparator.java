/*
 * Orders resources by context using String.compareTo. A null context sorts before any non-null
 * one, two nulls compare equal, and a null resource on either side gives 0.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.common;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator used for comparing {@link Resource context:s}
 */
public class ResourceContextComparator implements Comparator<Resource>, Serializable {

    private static final long serialVersionUID = -599327521768761939L;

    public int compare(Resource resource1, Resource resource2) {
        int result = 0;
        // A null resource compares equal to anything, so the result stays 0.
        if (resource1 == null || resource2 == null) {
            // There's nothing to compare
        } else {
            String context1 = resource1.getContext();
            String context2 = resource2.getContext();
            if (context1 == null) {
                if (context2 == null) {
                    result = 0;
                } else {
                    result = -1;
                }
            } else {
                if (context2 == null) {
                    result = 1;
                } else {
                    // Example: a global resource's "" against "com.myapp" gives -9, the length
                    // difference, so empty contexts sort before named ones but after null ones.
                    result = context1.compareTo(context2);
                }
            }
        }
        return result;
    }
}
