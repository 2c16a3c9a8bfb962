package com.sonyericsson.sdkme.common;

/**
 * Represents a phone.
 */
public class Phone {

    /**
     * Every field starts as null except sdkProtocolVersion, which defaults to 1, so a Phone made
     * with the empty constructor reports no multitasking support.
     */
    String name = null;
    String config = null;
    String javaPlatform = null;
    int sdkProtocolVersion = 1;
    String profile = null;

    /** Previously measured size of storage on the phone. */
    String storageUsed = null;
    /** Previously measured size of free storage on the phone. */
    String storageFree = null;

    /** Empty constructor. */
    public Phone() {
    }
    /**
     * Construct a Phone object.
     * @param name The name of the phone
     * @param config The configuration of the phone
     * @param profile The profile of the phone
     * @param javaPlatform The built-in java platform of the phone, or the empty string or null
     *                     (use the build path instead)
     * @param sdkProtocolVersion A protocol version identifier (an int)
     */
    public Phone(String name, String config, String profile,
            String javaPlatform, int sdkProtocolVersion) {
        super();
        this.name = name;
        this.config = config;
        this.profile = profile;
        // Stored as given; isJavaPlatformSpecified treats null and the empty string alike as
        // unspecified.
        this.javaPlatform = javaPlatform;
        this.sdkProtocolVersion = sdkProtocolVersion;
    }

    /**
     * Set the phone friendly name
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the phone friendly name
     * @return the phone friendly name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of the configuration
     * @param configuration configuration name
     */
    public void setConfig(String configuration) {
        this.config = configuration;
    }

    /**
     * Get the name of the configuration
     * @return name of the configuration
     */
    public String getConfig() {
        return config;
    }

    /**
     * Set the name of the built-in java platform
     * @param javaPlatform name of java platform built into the phone,
     *                     or the empty string or null.
     */
    public void setJavaPlatform(String javaPlatform) {
        this.javaPlatform = javaPlatform;
    }

    /**
     * Get the built-in java platform.
     * @return name of built in java platform or the empty string or null.
     */
    public String getJavaPlatform() {
        return javaPlatform;
    }

    /**
     * Set protocol version.
     * @param sdkProtocolVersion the protocol version for SDK.
     */
    public void setSdkProtocolVersion(int sdkProtocolVersion) {
        this.sdkProtocolVersion = sdkProtocolVersion;
    }

    /**
     * Get the protocol version.
     * @return the protocol version for the SDK.
     */
    public int getSdkProtocolVersion() {
        return this.sdkProtocolVersion;
    }

    /**
     * @return true if the protocol version is more than 1, otherwise false.
     */
    public boolean supportsMultitasking() {
        // Versions 2 and above count; the default of 1 and any zero or negative value do not. For
        // an int this equals the "more than 1" rule.
        return this.sdkProtocolVersion >= 2;
    }

    /**
     * Determine if an java platform has been specified.
     * @return true unless javaPlatform is null or ""
     */
    public boolean isJavaPlatformSpecified() {
        // Only an exact match with the empty string is rejected, so a string of spaces counts as
        // specified.
        return javaPlatform != null && !javaPlatform.equals("");
    }

    /**
     * Set the name of the profile
     * @param profile the name of the profile
     */
    public void setProfile(String profile) {
        this.profile = profile;
    }
    /**
     * Get the profile.
     * @return the name of the profile
     */
    public String getProfile() {
        return profile;
    }

    /**
     * @return Previously measured size of free storage on the phone.
     */
    public String getStorageFree() {
        return storageFree;
    }

    /**
     * @param storageFree Previously measured size of free storage on the phone.
     */
    public void setStorageFree(String storageFree) {
        this.storageFree = storageFree;
    }

    /**
     * @return Previously measured size of storage on the phone.
     */
    public String getStorageUsed() {
        return storageUsed;
    }

    /**
     * @param storageUsed Previously measured size of storage on the phone.
     */
    public void setStorageUsed(String storageUsed) {
        this.storageUsed = storageUsed;
    }

    @Override
    public String toString() {
        // Returns the friendly name, which is null when none was set; string concatenation then
        // shows "null".
        return name;
    }
}
