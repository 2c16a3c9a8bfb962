package com.sun.kvem.environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the emulator toolkit's device table: device NAME is the folder
 * devices/NAME holding NAME.properties; relative resource names resolve against that folder
 * (kept in the property kvem.device.dir).
 */
public class DevicePropertyManager {
    public static final String DEVICE_DIR = "kvem.device.dir";
    private final File devicesDir;

    public DevicePropertyManager(File devicesDir) {
        this.devicesDir = devicesDir;
    }

    public Properties getDeviceProperties(String device) throws IOException {
        File dir = new File(devicesDir, device);
        File file = new File(dir, device + ".properties");
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        p.setProperty(DEVICE_DIR, dir.getAbsolutePath());
        p.setProperty("kvem.device.file", file.getAbsolutePath());
        return p;
    }

    public String[] getDeviceList() {
        List<String> names = new ArrayList<>();
        String[] dirs = devicesDir.list();
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            if (new File(new File(devicesDir, dirs[i]), dirs[i] + ".properties").exists()) {
                names.add(dirs[i]);
            }
        }
        return names.toArray(new String[0]);
    }

    public static File getResourceFile(Properties properties, String name) {
        File f = new File(name);
        if (f.isAbsolute() || properties.getProperty(DEVICE_DIR) == null) {
            return f;
        }
        return new File(properties.getProperty(DEVICE_DIR), name);
    }

    public static URL getResource(Properties properties, String name) {
        File f = getResourceFile(properties, name);
        try {
            return f.exists() ? f.toURI().toURL() : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static Properties getPropertiesResource(Properties properties, String name) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(getResourceFile(properties, name))) {
            p.load(in);
        }
        return p;
    }
}
