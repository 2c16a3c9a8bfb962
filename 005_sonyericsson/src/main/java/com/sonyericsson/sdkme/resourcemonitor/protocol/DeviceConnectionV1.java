package com.sonyericsson.sdkme.resourcemonitor.protocol;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.resourcemonitor.ResourceImpl;
import com.sonyericsson.sdkme.resourcemonitor.ResourceMonitorController;
import com.sonyericsson.sdkme.resourcemonitor.b.ConnectionEvent;
import com.sonyericsson.sdkme.resourcemonitor.c.ResourceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * All messages should be in the following format:
 * <p>
 * 
 * Message Type + BODY
 * </p>
 * Message Type is an integer, the Body may contain fields according to the following table:
 * <table border="2">
 * <tr>
 * <td>Message Type</td>
 * <td>Message Body</td>
 * <td>Direction</td>
 * </tr>
 * <tr>
 * <td>1 (Resource Added)</td>
 * <td>integer id, string application, string category, string name, long min, long max, string description,
 * string unit, integer color, string type</td>
 * <td>From Device</td>
 * </tr>
 * <tr>
 * <td>2 (Resource Removed)</td>
 * <td>integer id</td>
 * <td>From Device</td>
 * </tr>
 * <tr>
 * <td>3 (Resource Sample)</td>
 * <td>integer id, long sample</td>
 * <td>From Device</td>
 * </tr>
 * <tr>
 * <td>1 (Sample Interval)</td>
 * <td>long interval</td>
 * <td>To Device</td>
 * </tr>
 * </table>
 * <p>
 * After sending the Resource Added message (1), the device can send Resource Sample messages (3)
 * </p>
 */
public class DeviceConnectionV1 implements Runnable {
    private DataInputStream input;
    private DataOutputStream output;
    private Map resources;
    private volatile boolean connected = false;
    private Logger logger;
    private Set listeners;

    public DeviceConnectionV1( Logger logger ) {
        this.logger = logger;
        this.resources = new HashMap();
        this.listeners = new CopyOnWriteArraySet();
    }

    public DeviceConnectionV1() {
        this( Logger.getLogger() );
    }

    public void connect( InputStream input, OutputStream output ) throws IOException {
        this.log( "Connecting", 0 );
        // The reader thread starts only on a call with both streams while not connected; a later call while
        // connected starts nothing. A null stream always throws.
        if ( !this.connected && input != null && output != null ) {
            this.input = new DataInputStream( input );
            this.output = new DataOutputStream( output );
            this.connected = true;
            // run blocks on this thread, so every listener callback happens on it.
            Thread t = new Thread( this, "DeviceConnectionV1 Thread" );
            t.start();
        }
        else {
            if ( input == null || output == null ) {
                throw new IOException( "Please verify input and output streams" );
            }
        }
        this.log( "Connected", 3 );
    }

    public void disconnect() throws IOException {
        this.log( "Disconnecting", 0 );
        if ( this.input != null ) {
            this.input.close();
        }
        if ( this.output != null ) {
            this.output.close();
        }
        this.connected = false;
        this.log( "Disconnected", 3 );
    }

    public void addDeviceConnectionListener( ResourceManager listener ) {
        this.listeners.add( listener );
    }

    public void removeDeviceConnectionListener( ResourceManager listener ) {
        this.listeners.remove( listener );
    }

    private void fireResourceAdded( ResourceImpl descriptor ) {
        for ( Iterator iter = this.listeners.iterator(); iter.hasNext(); ) {
            ((ResourceManager) iter.next()).addResource( descriptor );
        }
    }

    private void fireResourceRemoved( ResourceImpl descriptor ) {
        for ( Iterator iter = this.listeners.iterator(); iter.hasNext(); ) {
            ((ResourceManager) iter.next()).removeResource( descriptor );
        }
    }

    private void fireSample( ResourceImpl descriptor, Long sample ) {
        for ( Iterator iter = this.listeners.iterator(); iter.hasNext(); ) {
            ((ResourceManager)iter.next()).addSample(descriptor, sample);
        }
    }

    public void run() {
        // Holds the input lock for the whole read loop.
        DataInputStream in = this.input;
        synchronized ( this.input ) {
            try {
                while ( true ) {
                    // Every message starts with an int type, and fields must be read in exactly
                    // the table's order; reading one field wrong misaligns every later message.
                    // Strings use DataInputStream's length-prefixed UTF format.
                    switch ( this.input.readInt() ) {
                    case 1:
                        int id = this.input.readInt();
                        String application = this.input.readUTF();
                        String category = this.input.readUTF();
                        String name = this.input.readUTF();
                        long min = this.input.readLong();
                        long max = this.input.readLong();
                        String description = this.input.readUTF();
                        String unit = this.input.readUTF();
                        int color = this.input.readInt();
                        String type = this.input.readUTF();
                        // The constructor order differs from the wire order: description, type,
                        // unit, min, max, color versus description, unit, color, type.
                        ResourceImpl descriptor = new ResourceImpl( application, category, name,
                                description, type, unit, min, max, color );
                        // Reusing an id replaces the earlier descriptor without a removal event.
                        this.resources.put( id, descriptor );
                        this.log( "Resource added with id " + id + ", " + descriptor, 3 );
                        this.fireResourceAdded( descriptor );
                        break;
                    case 3:
                        int resourceId = this.input.readInt();
                        long sampleValue = input.readLong();
                        ResourceImpl resourceDescriptor = (ResourceImpl) this.resources.get( resourceId );
                        // The sample for an unknown id is still read in full, so the stream stays
                        // aligned, and then dropped.
                        if ( resourceDescriptor != null ) {
                            this.log( "Resource Sample with id " + resourceId + " and sample " + sampleValue, 0 );
                            this.fireSample( resourceDescriptor, sampleValue );
                        }
                        break;
                    case 2:
                        int removeResourceId = this.input.readInt();
                        // Removing an unknown id fires nothing.
                        ResourceImpl removerd = (ResourceImpl) this.resources.get( removeResourceId );
                        this.resources.remove( removeResourceId );
                        if ( removerd != null ) {
                            this.log( "Resource removed with id " + removeResourceId + ", " + removerd.getName(), 3 );
                            this.fireResourceRemoved( removerd );
                        }
                        break;
                    // An unknown type ends the loop and reports CONNECTION_LOST, since its body
                    // length is unknown and the stream cannot stay aligned.
                    default:
                        throw new IOException( "Unknown message type" );
                    }
                }
            }
            catch ( IOException ioe ) {
                // Only an IOException ends the loop, such as the EOFException from readInt at end
                // of stream.
                if ( this.input == in ) {
                    this.connected = false;
                }
                ResourceMonitorController.reportError( ConnectionEvent.CONNECTION_LOST, ioe );
            }
        }
    }

    /**
     * Sends type 1 followed by the interval. The lock keeps the two writes from concurrent callers
     * together. If connect has not set the output yet, the synchronized block throws
     * NullPointerException.
     */
    public void setSampleInterval( long interval ) {
        synchronized ( this.output ) {
            try {
                output.writeInt( 1 );
                output.writeLong( interval );
                this.log( "setSamplePeriod() success, time: " + interval, 0 );
            }
            catch ( IOException ioe ) {
                this.log( "setSamplePeriod() failed", 3 );
                ResourceMonitorController.reportError( ConnectionEvent.CONNECTION_LOST, ioe );
            }
        }
    }

    private void log( String message, int priority ) {
        if ( this.logger != null ) {
            this.logger.log( "DeviceConnectionV1: " + message, priority );
        }
    }
}
