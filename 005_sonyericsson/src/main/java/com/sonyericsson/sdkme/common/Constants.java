package com.sonyericsson.sdkme.common;

/**
 * Shared property names and fixed values. Interface fields are implicitly public, static and final
 * whether or not the modifiers are written.
 */
public interface Constants {
    public static final String SETTING_SDKHOME = "sdkhome";
    public static final String MAXFILESIZE_LOGS_PROPERTY = "logs.maxfilesize";
    /**
     * filename for ipprovider log
     */
    public static final String IPPROVIDER_LOGFILE_PROPERTY = "logfile.ipprovider";
    /**
     * Property to enable logging
     */
    public static final String IPPROVIDER_LOGS_PROPERTY = "logs.ipprovider";
    /**
     * property with the loglevel.
     */
    public static final String IPPROVIDER_LOG_LEVEL_PROPERTY = "ipprovider.loglevel";
    /**
     * Standard dhcp server port
     */
    public static final int DHCP_SERVER_PORT = 67;
     /**
     * Signature message
     */
    public static final byte SIGNATURE_BYTES[] = new byte[]{(byte) 2, (byte) 128, (byte) 55};
}
