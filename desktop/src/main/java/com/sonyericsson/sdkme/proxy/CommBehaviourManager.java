/*
 * Guesses whether a serial port has a live device behind it by reading its four modem lines and
 * checking them against a fixed table of known port behaviours. The static analyze call delegates
 * to a singleton built from that table. The first group whose name occurs in the port's class name
 * is chosen, and every behaviour in it turns the CTS, DSR, RI and CD readings into a verdict. The
 * behaviour names are then sorted by verdict into a CommBehaviourResult, and a port whose class
 * matches no group gets an unknown result with no names.
 */
package com.sonyericsson.sdkme.proxy;

import java.util.ArrayList;
import java.util.List;

import javax.comm.SerialPort;

/**
 * CommBehaviourManager is the one and only.
 * It contains all definitions and evaluates the nature of a port on demand, with the aid of
 * its definitions contained in CommBehaviourGroup and CommBehaviour.
 */
public class CommBehaviourManager {

    /**
     * Searched in order, so when two group names both occur in a class name the earlier group
     * wins.
     */
    private CommBehaviourGroup[] groups = null;
    
    CommBehaviourManager( CommBehaviourGroup[] groups ) {
        this.groups = groups;
    }

    public static CommBehaviourResult analyze( SerialPort port ) {
        return manager.analyzeImpl( port );
    }
    
    private CommBehaviourResult analyzeImpl( SerialPort port ) {
        String portClassName = port.getClass().getName();
        CommBehaviourGroup group = null;
        for ( int i = 0; i < groups.length; i++ ) {
            if ( groups[ i ].fitsPort( portClassName ) ) {
                group = groups[ i ];
                break;
            }
        }
        // The order CTS, DSR, RI, CD must match the item order in each table row and the signal
        // names used when the result is printed.
        boolean[] signal = new boolean[] { port.isCTS(), port.isDSR(),
                port.isRI(), port.isCD() };

        CommBehaviourResult result = null;
        if ( group == null ) {
            // With all three name lists null, the result reports AMBIGOUS.
            result = new CommBehaviourResult( "unknown:" + portClassName,
                        signal, null, null, null );
        } else {
            // Each behaviour is evaluated once per verdict; a behaviour whose guess is
            // BAD_BEHAVIOUR lands in none of the three lists.
            result = new CommBehaviourResult(
                    portClassName,
                    signal,
                    group.behavioursMatchingResult( signal,
                            CommBehaviourResult.ALIVE ),
                    group.behavioursMatchingResult( signal,
                            CommBehaviourResult.NOT_ALIVE ),
                    group.behavioursMatchingResult( signal,
                            CommBehaviourResult.AMBIGOUS ) );
        }
        return result;
    }

    // singleton
    private static CommBehaviourManager manager = new CommBehaviourManager( new CommBehaviourGroup[] {
        new CommBehaviourGroup( "Win32SerialPort", new CommBehaviour[] {
            new CommBehaviour( "DCU-11", new int[] {
                CommBehaviourResult.ALIVE,  // CTS
                CommBehaviourResult.TRUE,  // DSR
                CommBehaviourResult.RANDOM,  // RING
                CommBehaviourResult.TRUE   // CD
            } ),
            new CommBehaviour( "Serial", new int[] {
                CommBehaviourResult.ALIVE,  // CTS
                CommBehaviourResult.TRUE,  // DSR
                CommBehaviourResult.FALSE,  // RING
                CommBehaviourResult.FALSE   // CD
            } ),
            new CommBehaviour( "BOB(*)", new int[] {
                CommBehaviourResult.ALIVE,  // CTS
                CommBehaviourResult.TRUE,  // DSR
                CommBehaviourResult.FALSE,  // RING
                CommBehaviourResult.FALSE   // CD
            } ),
            new CommBehaviour( "BT D-Link", new int[] {
                CommBehaviourResult.ALIVE,  // CTS
                CommBehaviourResult.ALIVE,  // DSR
                CommBehaviourResult.FALSE,  // RING
                CommBehaviourResult.ALIVE   // CD
            } ),
            new CommBehaviour( "DSS SyncStation", new int[] {
                    CommBehaviourResult.ALIVE,  // CTS
                    CommBehaviourResult.FALSE,  // DSR
                    CommBehaviourResult.FALSE,  // RING
                    CommBehaviourResult.FALSE   // CD
                } ),            
            new CommBehaviour( "Moses (loopback)", new int[] {
                    CommBehaviourResult.FALSE,  // CTS
                    CommBehaviourResult.FALSE,  // DSR
                    CommBehaviourResult.FALSE,  // RING
                    CommBehaviourResult.ALIVE   // CD                
                } ), 
        } ),
        new CommBehaviourGroup( "InfraredSerialPort", new CommBehaviour[] {
            new CommBehaviour( "IRDA", new int[] {
                CommBehaviourResult.NOT_ALIVE,  // CTS
                CommBehaviourResult.NOT_ALIVE,  // DSR
                CommBehaviourResult.NOT_ALIVE,  // RING
                CommBehaviourResult.NOT_ALIVE   // CD
            } )
        } ),
        new CommBehaviourGroup( "TCPCommPort", new CommBehaviour[] {
            new CommBehaviour( "IRDA", new int[] {
                CommBehaviourResult.ALIVE,  // CTS
                CommBehaviourResult.ALIVE,  // DSR
                CommBehaviourResult.FALSE,  // RING
                CommBehaviourResult.ALIVE   // CD
            } )
        } ),
    } );
    
    /**
     * One known device type: one expectation per modem line, in signal order, which guess combines
     * into a single verdict.
     */
    private static class CommBehaviour {

        String name;
        private int[] items;
        
        CommBehaviour( String name, int[] items ) {
            this.name = name;
            this.items = items;
        }
        
        /**
         * Starts AMBIGOUS, takes the first definite item verdict and becomes BAD_BEHAVIOUR once a
         * later item disagrees or any item is bad. An ALIVE item follows the line, a NOT_ALIVE
         * item inverts it, and RANDOM gives no evidence. TRUE and FALSE share the values 3 and 4
         * with AMBIGOUS and BAD_BEHAVIOUR, so a met expectation adds nothing and a broken one
         * makes the verdict bad. For BT D-Link, CTS, DSR and CD high with RI low give ALIVE; CTS
         * high with DSR low gives ALIVE then NOT_ALIVE, so BAD_BEHAVIOUR.
         */
        int guess( boolean[] signal ) {
            int result = CommBehaviourResult.AMBIGOUS;
            for ( int i = 0; i < this.items.length; i++ ) {
                int itemResult = CommBehaviourResult.AMBIGOUS;
                switch ( this.items[ i ] ) {
                 case CommBehaviourResult.ALIVE:
                    itemResult = signal[ i ]
                            ? CommBehaviourResult.ALIVE
                            : CommBehaviourResult.NOT_ALIVE;
                    break;
                 case CommBehaviourResult.NOT_ALIVE:
                    itemResult = signal[ i ]
                            ? CommBehaviourResult.NOT_ALIVE
                            : CommBehaviourResult.ALIVE;
                    break;
                 case CommBehaviourResult.TRUE:
                    itemResult = signal[ i ]
                        ? CommBehaviourResult.TRUE
                        : CommBehaviourResult.FALSE;
                    break;
                 case CommBehaviourResult.FALSE:
                    itemResult = signal[ i ]
                        ? CommBehaviourResult.FALSE
                        : CommBehaviourResult.TRUE;
                    break;
                 case CommBehaviourResult.RANDOM:
                    itemResult = CommBehaviourResult.AMBIGOUS;
                    break;
                }

                if ( itemResult == CommBehaviourResult.BAD_BEHAVIOUR
                        || result == CommBehaviourResult.BAD_BEHAVIOUR ) {
                    result = CommBehaviourResult.BAD_BEHAVIOUR;
                    
                } else {

                    if ( itemResult != CommBehaviourResult.AMBIGOUS ) {
                        
                        if ( result == CommBehaviourResult.AMBIGOUS ) {
                            result = itemResult;
                        } else {
                            
                            if ( result != itemResult ) {
                                result = CommBehaviourResult.BAD_BEHAVIOUR;
                            }
                        }
                    }
                }
            }
            return result;
        }
    }
    
    private static class CommBehaviourGroup {
        
        private String portClassName;
        private CommBehaviour[] behaviours = null;
        
        CommBehaviourGroup( String portClassName, CommBehaviour[] behaviours ) {
            this.portClassName = portClassName;
            this.behaviours = behaviours;
        }
        
        /**
         * A substring test on the full class name, so a package prefix does not prevent a match.
         */
        boolean fitsPort( String portClassName ) {
            return portClassName.indexOf( this.portClassName ) != -1;
        }
        
        /**
         * Returns null rather than an empty array when no behaviour matches, which the result
         * class relies on to pick its verdict.
         */
        String[] behavioursMatchingResult( boolean[] signal, int result ) {
            List<String> list = new ArrayList<String>();
            for ( int i = 0; i < behaviours.length; i++ ) {
                if ( behaviours[ i ].guess( signal ) == result ) {
                    list.add( behaviours[ i ].name );
                }
            }
            return ( list.size() == 0 )
                    ? null
                    : list.toArray( new String[ 0 ] );
        }

    }
}
