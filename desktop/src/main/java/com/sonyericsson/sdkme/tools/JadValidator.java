package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.Logger;

import java.util.Properties;

/**
 * This class validates the values of a JAD file.
 */
public final class JadValidator {

    private Properties jad;
    private boolean skipUrlCheck;
    private Logger logger;

    /**
     * Constructor for JAD file validation tests.
     *
     * @param jadProps a maps representation of the jad params for a MIDlet.
     * @param urlCheckSkipped if the MIDlet jad file needs to skip the jar url validation or not.
     * @param sdkmeLogger the logger for printing all operation logs.
     */
    public JadValidator(final Properties jadProps, final boolean urlCheckSkipped,
                                                          final Logger sdkmeLogger) {

        this.jad = jadProps;
        this.skipUrlCheck = urlCheckSkipped;
        this.logger = sdkmeLogger;
    }

    /**
     * This method checks if a JAD file is valid or not.
     *
     * @return true if the jad file and params are valid, false otherwise.
     */
    public boolean isValid() {

        boolean isValid = true;

        if (!skipUrlCheck && !jad.containsKey("MIDlet-Jar-URL")) {
            logger.log("Checking jad values. The jad file is missing the key:MIDlet-Jar-URL",
                                                                                    3);
            isValid = false;
        }
        return isValid;
    }
}
