/*
 * Tracks known resources, resource listeners and device connections, and forwards each resource
 * addition, removal and sample to every registered listener. A sample for a descriptor not yet
 * held first goes through addResource, so listeners see it added before it is sampled. The sample
 * interval is a static value loaded from the configuration when a manager is constructed. It is
 * sent to each connection the first time that connection is added. Logging stays silent until
 * setLogger supplies a logger.
 */
package com.sonyericsson.sdkme.resourcemonitor.manager;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.resourcemonitor.ResourceImpl;
import com.sonyericsson.sdkme.resourcemonitor.core.ResourceListener;
import com.sonyericsson.sdkme.resourcemonitor.util.ConcurrentHashSet;
import com.sonyericsson.sdkme.resourcemonitor.protocol.DeviceConnectionV1;

import java.util.Iterator;
import java.util.Set;

/**
 * Handles resources from devices.
 * 
 * @see DeviceConnectionV1#addDeviceConnectionListener(ResourceManager)
 */
public final class ResourceManager {
    private Set resources;
    private Set listeners;
    private Set connections;
    /**
     * Static, so it is shared by every instance; once it holds a value of 10 or more, later
     * constructors reuse it without reading the configuration again.
     */
    private static int sampleInterval;
    private Logger logger;

    public ResourceManager() {
        // ConcurrentHashSet lets listeners and connections be added or removed while a notification loop
        // iterates them.
        this.resources = new ConcurrentHashSet();
        this.listeners = new ConcurrentHashSet();
        this.connections = new ConcurrentHashSet();
        sampleInterval = loadSampleInterval();
    }

    public final boolean addDeviceConnection( DeviceConnectionV1 connection ) {
        boolean added = this.connections.add( connection );
        this.log( "addDeviceConnection() " + connection.getClass().getName(), 1 );
        // Only a connection not already in the set is sent the interval; adding the same one again
        // returns false and sends nothing.
        if ( added ) {
            connection.setSampleInterval( sampleInterval );
        }
        return added;
    }

    public final boolean addResourceListener( ResourceListener resListener ) {
        this.log( "addResourceListener() " + resListener.getClass().getName(), 0 );
        return this.listeners.add( resListener );
    }

    public final boolean removeResourceListener( ResourceListener resListener ) {
        this.log( "removeResourceListener() " + resListener.getClass().getName(), 0 );
        return this.listeners.remove( resListener );
    }

    /**
     * Reads the setting only while the cached value is below 10, and ignores any parse or lookup
     * failure. A value outside 10 to 10000 becomes 1000: "250" gives 250, "5" gives 1000, and a
     * non-numeric value leaves the old value below 10, which then becomes 1000.
     */
    private static int loadSampleInterval() {
        if ( sampleInterval < 10 ) {
            try {
                String sampleIntervalProperty = Util.getConfigSetting( "resourcemonitor.sampleinterval" );
                sampleInterval = Integer.parseInt( sampleIntervalProperty );
            }
            catch ( Exception ex ) {
            }
            if ( sampleInterval < 10 || sampleInterval > 10000 ) {
                sampleInterval = 1000;
            }
        }
        return sampleInterval;
    }

    public final void addResource( ResourceImpl descriptor ) {
        this.log( "resourceAdded() " + descriptor, 1 );
        // A descriptor already held is not stored twice, but listeners are still notified on every
        // call.
        this.resources.add( descriptor );
        for ( Iterator iter = this.listeners.iterator(); iter.hasNext(); ) {
            ((ResourceListener) iter.next()).resourceAdded( descriptor );
        }
    }

    public final void removeResource( ResourceImpl descriptor ) {
        this.log( "resourceRemoved() " + descriptor.getName(), 1 );
        // Listeners are notified even if the descriptor was not held.
        this.resources.remove( descriptor );
        for ( Iterator iter = this.listeners.iterator(); iter.hasNext(); ) {
            ((ResourceListener) iter.next()).resourceRemoved( descriptor );
        }
    }

    public final void addSample( ResourceImpl descriptor, Object value ) {
        this.log( "resourceNewSample() " + descriptor.getName() + " " + value, 0 );
        // An unknown descriptor is registered first, so listeners get resourceAdded before its
        // first resourceSampled.
        if ( !this.resources.contains( descriptor ) )
            this.addResource( descriptor );
        for ( Iterator iter = this.listeners.iterator(); iter.hasNext(); ) {
            ((ResourceListener) iter.next()).resourceSampled( descriptor, value );
        }
    }

    public final void setLogger( Logger logger ) {
        // Passing null switches logging off again.
        this.logger = logger;
        this.log( "setLogger()", 0 );
    }

    /**
     * Does nothing until setLogger supplies a logger.
     */
    private void log( String message, int priority ) {
        if ( this.logger != null ) {
            this.logger.log( "ResourceManager: " + message, priority );
        }
    }
}
