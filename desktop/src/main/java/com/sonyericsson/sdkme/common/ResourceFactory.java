package com.sonyericsson.sdkme.common;

/**
 * Holds the resource usage type (real or test)
 */
public class ResourceFactory {
    public static final int REAL = 0;
    public static final int TEST = 1;
    /**
     * Process-wide setting shared by every caller; stays REAL until setUsageType changes it.
     */
    public static int usageType = REAL;

    /**
     * Gets the usage type
     * @return usage type
     */
    public static int getUsageType() {
        return usageType;
    }

    /**
     * Sets the usage type
     * @param usageType usage type
     */
    public static void setUsageType(int usageType) {
        ResourceFactory.usageType = usageType;
    }
}
