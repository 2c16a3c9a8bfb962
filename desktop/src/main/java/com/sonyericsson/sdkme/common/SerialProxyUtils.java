/*
 * Static helpers that load classpath resources named through resource bundles, and that store or
 * fetch screen positions as pairs of settings. Each resource is looked up first through the system
 * class loader and then through this class, relative to the classpath root. A position under a key
 * is kept as two settings, key.X and key.Y, which are read back as an SWT point; the AWT variant
 * converts that point.
 */
package com.sonyericsson.sdkme.common;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ResourceBundle;

import org.eclipse.swt.graphics.Point;

public class SerialProxyUtils
{
    private SerialProxyUtils()
    {
        // This is a static helper class, public constructor is not needed.
    }

    /**
     * Returns stream of given name to be used with creating an Image.
     */
    public static InputStream imageInputStream(String name)
    {
        ResourceBundle bundle = Util.getImageNames();

        InputStream is = null;
        // A key missing from the bundle throws, which is logged at level 0 and leaves null; the
        // caller owns closing any stream returned.
        try {
            is = ClassLoader.getSystemResourceAsStream
                (bundle.getString(name));
            // The leading slash makes the class-relative lookup start at the classpath root.
            if (is == null) {
                is = SerialProxyUtils.class.getResourceAsStream
                    ("/" + bundle.getString(name));
            }
        }
        catch (Exception e) {
            Logger.getLogger().log(
                "Error retrieveing resource '" + name + "'.", 0);
        }
        return is;
    }


    public static String readTextFile(String key) {
        String retString = "";
        InputStream is = null;
        try {
            is = ClassLoader.getSystemResourceAsStream (Util.getInterfaceStrings().
                    getString(key));
            if (is == null) {
                is = SerialProxyUtils.class.getResourceAsStream
                    ("/" + Util.getInterfaceStrings().getString(key));
            }
            // Decodes with the platform default charset and appends a newline after every line, so
            // a file without a final newline still gains one; any failure returns the text read so
            // far.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String thisLine;
            while ((thisLine = br.readLine()) != null) {
                retString+=thisLine+"\n";
            }
        }
        catch (Exception e) {
            Logger.getLogger().log("Error retrieveing resource '" + key + "'.", 0);
        }
        finally {
            Util.closeQuietly(is);
        }
        return retString;
    }

    /**
     * Gets the location setting value as org.eclipse.swt.graphics.Point instance.
     * 
     * @param key
     *            the key
     * 
     */
    public static Point getLocationSettingSWT(String key)
    {
        int x = 0;
        int y = 0;
        
        try {
            // A missing or non-numeric value makes the parse throw; that is ignored and the
            // coordinate stays 0.
            x = Integer.valueOf(Util.getSetting(key + ".X"));
        }
        catch (Exception e) {
        }
        
        try {
            y = Integer.valueOf(Util.getSetting(key + ".Y"));
        }
        catch (Exception e) {
        }

        // Negative coordinates are clamped to 0, so a stored X of -20 reads back as 0.
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        
        return new Point(x, y);
    }

    /**
     * Gets the location setting value as java.awt.Point instance.
     */
    public static java.awt.Point getPointSetting(String key)
    {
        Point p = getLocationSettingSWT(key);
        return new java.awt.Point(p.x, p.y);
    }

    public static void setPointSetting(String key, java.awt.Point value) {
        // A point with any negative coordinate is not stored at all, so both previous settings
        // stay in place.
        if ((value.getX() < 0) ||
                (value.getY() < 0)) {
            return;
        }
        // getX returns a double, which is truncated to int before being written as text.
        Util.setSetting(key + ".X", ""+(int)value.getX());
        Util.setSetting(key + ".Y", ""+(int)value.getY());
    }

    public static void setPointSetting(String key, Point value) {
        if ((value.x < 0) ||
                (value.y < 0)) {
            return;
        }
        Util.setSetting(key + ".X", ""+value.x);
        Util.setSetting(key + ".Y", ""+value.y);
    }

}
