package com.sonyericsson.sdkme.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Can be used to assess error codes (OAFcode and EXEcode) which are sent as
 * additional info for detailed reasons of a transaction.
 * 
 * The error code to text assignments are in two different files that are read
 * at construction from the /lib dir.
 * 
 */
public final class ErrorMessages {

    /**
     * The properties where OAF error codes and text are stored
     */
    private Properties oafErrorCodes = null;
    /**
     * The properties where EXE error codes and text are stored
     */
    private Properties exeErrorCodes = null;

    /**
     * Constructor.
     */
    public ErrorMessages() {
        // Uses a fixed path when the "sdkhome" system property is unset. Both files load inside
        // one try, so if the exe file fails the oaf table also stays empty. The error is only
        // logged, and lookups then return "".
        String sdkHome = System.getProperties().getProperty("sdkhome",
                "C:\\tmp_java\\OnDeviceDebug");
        oafErrorCodes = new Properties();
        exeErrorCodes = new Properties();
        try {
            loadProperties(exeErrorCodes, new File(sdkHome
                    + "/lib/exeerrorcodes.properties"));
            loadProperties(oafErrorCodes, new File(sdkHome
                    + "/lib/oaferrorcodes.properties"));

        } catch (IOException e) {
            Logger.getLogger().log("Error while loading properties "
                    + "for OAF error messages: "
                    + e.toString(),
                    3);
        }
    }

    /**
     * Loads properties from a file and closes the stream afterwards.
     * @param props the properties to fill
     * @param file the file to read
     * @throws IOException if the file cannot be read
     */
    private static void loadProperties(final Properties props,
            final File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            in.close();
        }
    }

    /**
     * Try to decorate an OAF error message line from the proxy with verbose
     * info from the properties.
     * 
     * @param errorMessageLine
     *            complete error message line
     * @return possibly enriched message
     */
    public static String decorateErrorMessage(String errorMessageLine) {
        if (errorMessageLine != null) {
            // Both property files are read again on every call.
            ErrorMessages errMsg = new ErrorMessages();
            String code = "";
            //find OAFcode=[xxx] on that message line
            int oafStartIndex = errorMessageLine.indexOf("OAFcode");
            int exeStartIndex = errorMessageLine.indexOf("EXEcode");
            // The OAF code is the text after "OAFcode=" up to the next space, taken only when
            // "EXEcode" appears later in the line. For example "OAFcode=12 EXEcode=7" gives "12"
            // here and "7" below.
            if (oafStartIndex != -1) {
                int oafValueIndex = oafStartIndex + "OAFcode=".length();
                if (oafValueIndex < exeStartIndex) {
                    code = errorMessageLine.substring(oafValueIndex,
                            errorMessageLine.indexOf(' ', oafValueIndex));
                }
            }
            //now try to look up in the .properties cache
            String oaferrLookup = lookupProperty(code, 
                    errMsg.oafErrorCodes);
            // The variable is reused for the EXE code, which is everything after "EXEcode=" to the
            // end of the line, so any trailing text becomes part of the key.
            code = "";
            
            //find EXEcode=[xxx] on that message line
            int exeStatusIndex = errorMessageLine.indexOf("EXEcode");
            if (exeStatusIndex != -1) {
                code = 
                    errorMessageLine.substring(exeStatusIndex
                            + "EXEcode=".length());
            }
            String exeerrLookup = lookupProperty(code, 
                    errMsg.exeErrorCodes);
            
            // Each description found goes on its own line; an unknown code leaves the message
            // unchanged.
            if (!"".equals(oaferrLookup)) {
                errorMessageLine += ("\n" + oaferrLookup);
            }
            if (!"".equals(exeerrLookup)) {
                errorMessageLine += ("\n" + exeerrLookup);
            }
        }
        return errorMessageLine;
    }

    /**
     * Look up a property without failing if key not found
     * @param errorText the key
     * @param errorCodes the properties in lookup table
     * @return the value, or an empty string
     */
    private static String lookupProperty(final String errorText, 
            final Properties errorCodes) {
        // getProperty returns null for a missing key; returning "" instead lets callers compare
        // with equals without a null check.
        String value =
            errorCodes.getProperty(errorText);
        if (value == null) {
            value = "";
        }

        return value;
    }

}
