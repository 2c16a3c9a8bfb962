package com.sonyericsson.sdkme.common;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ResourceBundle;

import org.eclipse.swt.graphics.Point;

/**
 * This class provides implementations to load resources from runtime.
 * 
 */

public class Resources {

    /**
     * Private constructor not intended to be instantiated.
     */
    private Resources() {

        /* Not to be instantiated */
    }

    /**
     * Loads a resource for a specified key, looked up in the image names
     * bundle.
     * 
     * @param resourceKey
     *            The key of the resource to load.
     * @return Inputstream of the resource.
     */
    public static InputStream openResource(final String resourceKey) {
        // The key maps to a path in the image names bundle, tried first through the system class
        // loader and then as an absolute path on this class's loader. A key missing from the
        // bundle throws, which is logged and gives null, as does a path that neither loader finds.
        ResourceBundle res = Util.getImageNames();
        InputStream in = null;

        try {

            /*
             * Check in classloader for deployed version, else load from local
             * path.
             */

            if ((in = ClassLoader.getSystemResourceAsStream(res
                    .getString(resourceKey))) == null) {
                in = Resources.class.getResourceAsStream("/"
                        + res.getString(resourceKey));
            }
        } catch (Exception e) {
            Logger.getLogger().log("Error "
                    + "retrieveing resource '" + resourceKey + "'.",
                    0);
        }

        return in;

    }

    /**
     * Read a text file from resources directory.
     * @param resourceKey Key of the resource
     * @return Text contents of the file
     */
    public static String readResourceText(final String resourceKey) {
        // The key is looked up in the interface strings bundle, not the image bundle. Lines are
        // joined with "\n", so non-empty text always ends with a newline. If the resource is
        // missing, building the reader on null throws, which is caught like any other failure; the
        // result is "", or whatever was read before the failure.
        String txt = "";
        InputStream in = null;
        try {
            if ((in = ClassLoader.getSystemResourceAsStream(Util
                    .getInterfaceStrings().getString(resourceKey))) == null) {
                in = Resources.class.getResourceAsStream("/"
                        + Util.getInterfaceStrings().getString(resourceKey));
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in));

            while (true) {
                String str = r.readLine();
                if (str == null) {
                    break;
                }
                txt += (str + "\n");
            }
        } catch (Exception e) {
            Logger.getLogger().log("Error retrieveing "
                    + "resource '" + resourceKey + "'.",
                    0);
        } finally {
            Util.closeQuietly(in);
        }
        return txt;
    }

    // / Save and load window points

    /**
     * Load window position from resource config.
     * 
     * @param windowName the window
     * @return The location of the window from resource config.
     */
    public static Point loadWindowPoint(final String windowName) {
        // A missing or non-numeric setting leaves that coordinate at 0, and negatives are clamped
        // to 0, so the point is never negative.
        int x = 0;
        int y = 0;

        try {
            x = Integer.valueOf(Util.getSetting(windowName + ".X"))
                    .intValue();
        } catch (Exception e) {
        }

        try {
            y = Integer.valueOf(Util.getSetting(windowName + ".Y"))
                    .intValue();
        } catch (Exception e) {
        }

        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        return new Point(x, y);
    }

    /**
     * Store location in resource config.
     * 
     * @param windowName the window
     * @param pos The location of the window.
     */
    public static void saveWindowPoint(final String windowName, 
            final Point pos) {
        // A point with either coordinate negative is not stored, so the last saved position is
        // kept.
        if ((pos.x < 0) || (pos.y < 0)) {
        }
        else {
            Util.setSetting(windowName + ".X", "" + pos.x);
            Util.setSetting(windowName + ".Y", "" + pos.y);
        }
    }
}
