package com.sonyericsson.sdkme.tools.exception;

/**
 * General error for jad/jar files
 *
 */
public class JadJarException extends CommandException {
    private static final long serialVersionUID = 8625583883326552229L;

    /** JAD parsed fine, but has no name */
    public static final int NO_NAME_IN_JAD   = 0;
    /** JAR manifest parsed fine, but has no name */
    public static final int NO_NAME_IN_JAR   = 1;
    /** JAD MIDlet-Name doesn't match JAR MIDlet-Name */
    public static final int JAD_JAR_MISMATCH = 2;
    /** Cannot load a jar file with no manifest */
    public static final int NO_MANIFEST      = 3;
    /** JAD could not be read (but does maybe exist) */
    public static final int INVALID_JAD      = 4;
    /** JAR could not be read (but does maybe exist) */
    public static final int INVALID_JAR      = 5;

    /**
     * One of the constants above. The constructor does not check the value.
     */
    int type;
    String extra;

    /**
     * No message reaches the superclass. Any detail has to be set with setExtraInfo, and extra is
     * null until then.
     */
    public JadJarException(int type) {
        this.type = type;
    }

    /**
     * Get the current exception type
     * Use values defined as constants in this class
     *
     * @return
     *      The current exception type
     */
    public int getType() {
        return type;
    }

    /**
     * Set extra information about the current exception.
     * This information is dependent on the exception type.
     *
     * @param info
     *      Extra information for the current exception type.
     */
    public void setExtraInfo(String info) {
        // What this string holds depends on the type code, for example a name or a path.
        extra = info;
    }

    /**
     * Get extra information about the current exception.
     * This information is dependent on the exception type.
     *
     * @return
     *      Extra information for the current exception type.
     */
    public String getExtraInfo() {
        return extra;
    }

}
