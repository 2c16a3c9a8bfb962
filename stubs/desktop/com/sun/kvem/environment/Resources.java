package com.sun.kvem.environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the emulator toolkit's user settings: lib/ktools.properties of the toolkit home,
 * overridden by system properties of the same name.
 */
public class Resources {
    private static Resources instance;
    private final Properties properties = new Properties();

    private Resources() {
        File f = new File(ToolkitDirs.LIB, "ktools.properties");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                properties.load(in);
            } catch (IOException e) {
                Debug.warning("Cannot read " + f + ": " + e.getMessage());
            }
        }
    }

    public static synchronized Resources getResources() {
        if (instance == null) {
            instance = new Resources();
        }
        return instance;
    }

    public String getProperty(String key) {
        return System.getProperty(key, properties.getProperty(key));
    }

    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }
}
