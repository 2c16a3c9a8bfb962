package com.sonyericsson.sdkme.resourcemonitor.presentation;

import com.sonyericsson.sdkme.resourcemonitor.ResourceImpl;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders resources by name; a null name sorts before any other.
 */
public final class ResourceComparator implements Serializable, Comparator {

    /**
     * Casts to ResourceImpl; if either descriptor is null the pair compares as equal.
     */
    public final int compare( Object o1, Object o2 ) {
        ResourceImpl resource1 = (ResourceImpl)o1;
        ResourceImpl resource2 = (ResourceImpl)o2;
        int result = 0;
        if ( resource1 != null && resource2 != null ) {
            String name1 = resource1.getName();
            String name2 = resource2.getName();
            if ( name1 != null ) {
                // A named resource sorts after an unnamed one; two null names compare as equal.
                result = name2 != null ? name1.compareTo( name2 ) : 1;
            }
            else {
                result = name2 != null ? -1 : 0;
            }
        }
        return result;
    }
}
