/*
 * Looks up readable names for the OAF and EXE error codes embedded in a phone error string, using
 * two properties files from the lib directory under sdkhome, loaded on every construction.
 * appendErrorMessage is the entry point: it builds a fresh instance, extracts each code, looks it
 * up and appends each name it finds on its own line. A missing file or unknown code yields an
 * empty string rather than an error.
 */
package com.sonyericsson.sdkme.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class OafErrorMessages {
    
    private Properties oafPropertiesFile;
    private Properties exePropertiesFile;
    public OafErrorMessages()
    {
        // Falls back to a fixed directory when the sdkhome property is unset.
        String sdkHome = System.getProperties().getProperty ("sdkhome", "C:\\tmp_java\\OnDeviceDebug");
        oafPropertiesFile = new Properties();
        exePropertiesFile = new Properties();
        // The EXE file loads first, so an IOException on it also leaves the OAF properties empty;
        // the failure is only logged.
        try {
            loadProperties (exePropertiesFile, new File (sdkHome + "/lib/exeerrorcodes.properties"));
            loadProperties (oafPropertiesFile, new File (sdkHome + "/lib/oaferrorcodes.properties"));
        }
        catch(IOException e) {
            Logger.getLogger().log ("Error while loading properties for OAF error messages: " + e.toString(), Logger.LOG_LOW);
        }
    }
    
    
    
    /**
     * A null argument is returned unchanged; otherwise each lookup that produced a non-empty name
     * adds a newline and that name.
     */
    public static String appendErrorMessage (String info) {
        if(info != null) {
            OafErrorMessages errorMessages = new OafErrorMessages();
            String oafMessage = errorMessages.getOafErrorNameFromPhoneErrorString(info);
            String exeMessage = errorMessages.getExeErrorNameFromPhoneErrorString(info);
            
            if(!"".equals(oafMessage)) {
                info += "\n" + oafMessage;
            }
            
            if(!"".equals(exeMessage)) {
                info += "\n" + exeMessage;
            }
        }
        return info;
    }
    
    
    /**
       Return the error code name, or an empty string if none is found.
    */
    public String getOafErrorNameFromPhoneErrorString (String errorNumberString) {
        // An empty code from the parser finds no property, so the result is then "".
        String oafErrorCode = getOafCodeFromErrorString(errorNumberString);
        return getErrorNameFromProperties(oafErrorCode, oafPropertiesFile);
    }

    /**
      Return the error code name, or an empty string if none is found.
   */
    public String getExeErrorNameFromPhoneErrorString (String errorNumberString) {
        String exeErrorCode = getExeCodeFromErrorString(errorNumberString);
        return getErrorNameFromProperties(exeErrorCode, exePropertiesFile);
    }

    /**
     * The stream is closed in finally even when load fails.
     */
    private static void loadProperties(Properties propertiesFile, File file) throws IOException
    {
        FileInputStream in = new FileInputStream(file);
        try {
            propertiesFile.load(in);
        } finally {
            in.close();
        }
    }

    private String getErrorNameFromProperties(String errorCode, Properties propertiesFile)
    {
        String messageToReturn = "";
        // A missing key gives null, which becomes "".
        String message = propertiesFile.getProperty(errorCode);
        if(message != null) {
            messageToReturn = message;
        }
        return messageToReturn;
    }
    
    /**
     * The OAF code must come before the EXE code and end at a space: for "OAFcode=12 EXEcode=7"
     * the start is 0+8=8, EXEcode sits at 11, and the substring from 8 to the space at 10 is "12".
     */
    private String getOafCodeFromErrorString(String errorString)
    {
        String oafErrorCode = "";
        int oafIndex = errorString.indexOf("OAFcode");
        int exeIndex = errorString.indexOf("EXEcode");
        if(oafIndex != -1) {
            oafIndex += "OAFcode=".length();
            // Without an EXEcode marker exeIndex is -1, so this test fails and no OAF code is
            // returned either.
            if(oafIndex < exeIndex) {
                // OAFcode ends with a space
                oafErrorCode = errorString.substring(oafIndex, errorString.indexOf(' ', oafIndex));
            } else {
                return "";
            }
        } else {
            return "";
        }
        return oafErrorCode;
    }

    /**
     * Takes everything after "EXEcode=" to the end of the string, so "OAFcode=12 EXEcode=7" yields
     * "7", and any trailing text stays part of the key.
     */
    private String getExeCodeFromErrorString(String errorString)
    {
        String exeErrorCode = "";
        int exeIndex = errorString.indexOf("EXEcode");
        if(exeIndex != -1) {
            // EXEcode will be last
            exeErrorCode = errorString.substring(exeIndex + "EXEcode=".length());
        } else {
            return "";
        }
        return exeErrorCode;
    }
    
    
}
