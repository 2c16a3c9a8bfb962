package com.sonyericsson.sdkme.debug;

import java.io.PrintStream;

/**
 * This class contains constants that control debug and trace output from the
 * plugin.
 */
public class Debug {
    /**
     * If predicate is true, code that is normally disabled can be turned on.
     */
    public static final boolean ENABLED = false;

    /**
     * Predicate that tests if com.ericsson.sdkme.io.eslip magic is used.
     */
    public static final boolean com_ericsson_csw_io_eslip = ENABLED && false;

    /**
     * Predicate that tests if class RecDeMux is used.
     */
    public static final boolean RCV_DE_MUX = ENABLED && false;

    /**
     * Predicate that turns on ESLIP connection trace.
     */
    public static final boolean ESLIP_CONN = ENABLED && false;

    /**
     * Predicate that turns on serial socket trace.
     */
    public static final boolean SERIAL_SOCK = ENABLED && false;
    
    /**
     * Used as out:  If debug.enabled is true compile code that contains debug
     * trace. Bracket all such code lines with
     * <pre>
     * if (Debug.ENABLED) { ...
     * }
     * </pre>
     */
    public static PrintStream out = new DebugOutput(System.out,  true);
}
