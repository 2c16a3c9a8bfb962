package com.sonyericsson.sdkme.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * SdkVersionInfo object, contains all version info for the software
 * release.
 * Singleton.
 *
 */
public final class SdkVersionInfo {

    private static SdkVersionInfo instance = null;
    private Properties properties = new Properties();
    private String buildNumber;

    private SdkVersionInfo() {
        try (InputStream in = getClass().getResourceAsStream(
                "sdkVersionInfo.properties")) {
            // Both resources are looked up relative to this class's package.
            properties.load(in);
        } catch (IOException e) {
            throw new RuntimeException("Cannot find sdkVersionInfo.properties!");
        }
        try (InputStream in = getClass().getResourceAsStream(
                "buildnumber.properties")) {
            Properties prop = new Properties();
            prop.load(in);
            // build.number must parse as an int. Round-tripping normalizes it, so "0042" becomes
            // "42". A missing or non-numeric value throws NumberFormatException.
            buildNumber = String.valueOf(Integer.parseInt(prop.getProperty("build.number")));
        } catch (IOException e) {
            throw new RuntimeException("Cannot find buildnumber.properties");
        }
    }
    
    /**
     * Returns date of version
     * @return String
     */
    public final String getVersionDate() {
        return properties.getProperty("sdkme.version.date");
    }

    /**
     * Returns text description of version
     * @return String
     */
    public final String getVersionFull() {
        return properties.getProperty("sdkme.version.full");
    }
    
    /**
     * Returns build number of this app
     * @return Build number
     */
    public final String getBuildNumber() {
        return this.buildNumber;
    }

    /**
     * Singleton method
     * @return instance
     */
    public static SdkVersionInfo getInstance() {
        // Created on first call with no locking. If construction throws, instance stays null, so
        // the next call tries again.
        if (instance == null) {
            instance = new SdkVersionInfo();
        }
        return instance;
    }

}
