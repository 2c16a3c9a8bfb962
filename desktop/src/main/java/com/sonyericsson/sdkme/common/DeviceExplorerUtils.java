package com.sonyericsson.sdkme.common;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Collection of utility static methods
 */
public class DeviceExplorerUtils {

    /**
     * blank private constructor
     */
    private DeviceExplorerUtils() {
    }

    /**
     * get location settings from some place Used by DE to store the position of
     * all kind of windows
     * 
     * @param key key, concatenated with ".X" and ".Y" to get x, y location
     *            respectively (if non numeric, 0 is returned)
     * @return point
     */
    public static Point getLocationSetting(String key) {
        int x = 0;
        int y = 0;
        try {
            // A missing or non-numeric value leaves 0; each axis falls back on its own.
            x = Integer.valueOf(Util.getSetting(key + ".X")).intValue();
        } catch (Exception e) {
        }
        try {
            y = Integer.valueOf(Util.getSetting(key + ".Y")).intValue();
        } catch (Exception e) {
        }

        // user may change settings file and store illegal values
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }

        return new Point(x, y);
    }

    /**
     * get dimensions setting
     * 
     * @param key key to fetch
     * @return null or Dimension
     */
    static public Dimension getDimensionSetting(String key) {
        int height = 0;
        int width = 0;
        try {
            // If either value is missing or not an integer, null is returned rather than a partial
            // Dimension; negative values are kept.
            height = Integer.valueOf(Util.getSetting(key + ".height")).intValue();
        } catch (Exception e) {
            return null;
        }
        try {
            width = Integer.valueOf(Util.getSetting(key + ".width")).intValue();
        } catch (Exception e) {
            return null;
        }
        return new Dimension(width, height);
    }

    /**
     * store a dimension setting for a given key
     * 
     * @param key key to store it with
     * @param value dimensions to store
     */
    static public void setDimensionSetting(String key, Dimension value) {
        // The double sizes are cast to int before storing, so they read back as integers through
        // getDimensionSetting.
        Util.setSetting(key + ".height", "" + (int)value.getHeight());
        Util.setSetting(key + ".width", "" + (int)value.getWidth());
    }
}
