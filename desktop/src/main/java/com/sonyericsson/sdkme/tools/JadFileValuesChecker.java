package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.Logger;

import java.util.Properties;

/**
 * This class checks jad files consistency.
 */
public class JadFileValuesChecker {

    /**
     * The MIDLET_JARURL constant.
     */
    private static final String MIDLET_JARURL = "MIDlet-Jar-URL";

    /**
     * If the debug mode is on, or off. The debug mode will not fail if
     * jad doesn't contain MIDlet-Jar-URL.
     */
    private boolean debugMode;

    /**
     * The jad file content.
     */
    private Properties jadFileContent;

    /**
     * The logger.
     */
    private Logger logger;

    /**
     * Constructor for checker.
     * @param p the jad file content.
     * @param logger the logger.
     */
    public JadFileValuesChecker(final Properties p, final Logger logger) {
        // Not debug mode, so MIDlet-Jar-URL is required.
        this(p, false, logger);
    }

    /**
     * Creates the checker.
     * @param p the jad file content.
     * @param debugMode whether debug mode is on.
     * @param logger the logger.
     */
    public JadFileValuesChecker(final Properties p, final boolean debugMode,
            final Logger logger) {
        this.jadFileContent = p;
        this.debugMode = debugMode;
        this.logger = logger;
    }

    /**
     * Checks the values of the jad file content.
     * @return the result.
     */
    public boolean check() {
        boolean result = false;

        /*
         * In debug mode the MIDlet-Jar-URL key is not required.
         */
        if (debugMode || jadFileContent.containsKey(MIDLET_JARURL)) {
            result = true;
        } else {
            logger.log("Checking jad values." +
                    " The jad file is missing the key:" + MIDLET_JARURL,
                    3);
        }
        return result;
    }
}
