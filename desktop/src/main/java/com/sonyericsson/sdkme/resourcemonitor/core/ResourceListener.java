/*
 * Callback interface told when a resource appears, when it disappears, and when it delivers a new
 * sample value.
 */
package com.sonyericsson.sdkme.resourcemonitor.core;

import com.sonyericsson.sdkme.resourcemonitor.ResourceImpl;

public interface ResourceListener {
    public void resourceAdded( ResourceImpl descriptor );

    public void resourceRemoved( ResourceImpl descriptor );

    public void resourceSampled( ResourceImpl descriptor, Object obj );
}
