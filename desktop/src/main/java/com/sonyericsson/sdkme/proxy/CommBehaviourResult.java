/*
 * Holds the outcome of probing one port: the raw signal readings, the group name and the names of
 * behaviours that judged the port alive, dead or undecided, reduced to one verdict in the
 * constructor. The manager builds it; callers query the verdict or print it, with full detail only
 * for undecided ports.
 */
package com.sonyericsson.sdkme.proxy;

/**
 * The CommBehaviourResult is the bearer of the results from gauging
 * a communication port.
 */
public class CommBehaviourResult {

    /**
     * Expectations for a single modem line, used in the manager's behaviour table; they are
     * separate from the verdict codes below.
     */
    static final int ALIVE = 1;
    static final int NOT_ALIVE = 2;
    static final int TRUE = 3;
    static final int FALSE = 4;
    static final int RANDOM = 5;

    /**
     * Overall verdicts; CommBehaviour.guess also uses AMBIGOUS and BAD_BEHAVIOUR for a single
     * behaviour.
     */
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 2;
    public static final int AMBIGOUS = 3;
    public static final int BAD_BEHAVIOUR = 4;

    public int result;

    String groupName;
    boolean[] signal;

    String[] connected = null;
    String[] disconnected = null;
    String[] ambigous = null;
    
    CommBehaviourResult( String groupName, boolean[] signal, String[] connected, String[] disconnected, String[] ambigous ) {
        this.groupName = groupName;
        this.signal = signal;
        this.connected = connected;
        this.disconnected = disconnected;
        this.ambigous = ambigous;
        
        // A clear verdict needs all matching behaviours to agree: names only in connected give
        // CONNECTED, names only in disconnected give DISCONNECTED, and any mix, or no names at all
        // as for an unknown port, gives AMBIGOUS.
        if ( connected != null && disconnected == null && ambigous == null ) {
            result = CommBehaviourResult.CONNECTED;
        } else if ( connected == null && disconnected != null && ambigous == null ) {
            result = CommBehaviourResult.DISCONNECTED;
        } else {            
            result = CommBehaviourResult.AMBIGOUS;
        }
    }
    
    public boolean isConnected() {
        return result == CommBehaviourResult.CONNECTED;
    }
    
    public boolean isDisconnected() {
        return result == CommBehaviourResult.DISCONNECTED;
    }

    public boolean isAmbigous() {
        return result == CommBehaviourResult.AMBIGOUS;
    }
    
    public String toString() {
        
        // Any result value other than the three verdicts set by the constructor prints as INVALID.
        String str = "INVALID";
        switch ( result ) {
        
            case CommBehaviourResult.CONNECTED:
                str = "CONNECTED";
                break;
                
            case CommBehaviourResult.DISCONNECTED:
                str = "DISCONNECTED";                
                break;
                
            case CommBehaviourResult.AMBIGOUS:
                str = formatDetailed();
                break;
        }
        return str;
    }
    
    /**
     * Expects a non-null array; formatDetailed checks each list before calling.
     */
    private void formatArray( StringBuffer buffer, String name, String[] array ) {
        buffer.append( name );
        buffer.append( "(" );
        for ( int i = 0; i < array.length; i++ ) {
            if ( i > 0 ) {
                buffer.append( ", " );                
            }
            buffer.append( array[ i ] );
        }
        buffer.append( ")" );        
    }
    
    private static final String[] signalNames = { "CTS", "DSR", "RING", "CD" };
    
    /**
     * For an unmatched port with all lines low this reads signal(CTS=false, DSR=false, RING=false,
     * CD=false) from unknown: followed by the class name and maybe; signalNames has four entries,
     * so signal must not be longer.
     */
    private String formatDetailed() {
        
        StringBuffer buffer = new StringBuffer();
        buffer.append( "signal(" );
        for ( int i = 0; i < signal.length; i++ ) {
            if ( i > 0 ) {
                buffer.append( ", " );             
            }
            buffer.append( signalNames[ i ] );
            buffer.append( "=" );
            buffer.append( signal[ i ] );
        }
        buffer.append( ") from " );
        buffer.append( groupName );
        buffer.append( " maybe" );

        if ( connected != null ) {
            buffer.append( " " );
            formatArray( buffer, "connected", connected );
        }

        if ( disconnected != null ) {
            buffer.append( " " );
            formatArray( buffer, "disconnected", disconnected );
        }

        if ( ambigous != null ) {
            buffer.append( " " );
            formatArray( buffer, "ambigous", ambigous );            
        }
        
        return buffer.toString();
    }
    
}
