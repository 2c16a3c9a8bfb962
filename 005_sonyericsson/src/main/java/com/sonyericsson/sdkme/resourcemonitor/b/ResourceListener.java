package com.sonyericsson.sdkme.resourcemonitor.b;

import com.sonyericsson.sdkme.resourcemonitor.ResourceDescriptor;

public interface ResourceListener {
    public void resourceAdded2( ResourceDescriptor descriptor );

    public void resourceRemoved( ResourceDescriptor descriptor );

    /**
     * obj is the sample value as passed to ResourceManager.addSample.
     */
    public void resourceSampled( ResourceDescriptor descriptor, Object obj );
}
