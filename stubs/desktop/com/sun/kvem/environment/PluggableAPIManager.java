package com.sun.kvem.environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Stand-in for the emulator toolkit's pluggable API registry: each jar in the toolkit's api/ext
 * folder whose manifest has an "API" attribute is one pluggable API.
 */
public class PluggableAPIManager {
    private static PluggableAPIManager instance;
    private final List<PluggableAPI> apis = new ArrayList<>();

    private PluggableAPIManager() {
        File[] jars = new File(ToolkitDirs.API, "ext").listFiles((d, n) -> n.endsWith(".jar"));
        for (int i = 0; jars != null && i < jars.length; i++) {
            try (JarFile jar = new JarFile(jars[i])) {
                Manifest m = jar.getManifest();
                if (m != null && m.getMainAttributes().getValue("API") != null) {
                    apis.add(new PluggableAPI(jars[i], m.getMainAttributes()));
                }
            } catch (IOException e) {
                Debug.warning("Cannot read " + jars[i] + ": " + e.getMessage());
            }
        }
    }

    public static synchronized PluggableAPIManager getInstance() {
        if (instance == null) {
            instance = new PluggableAPIManager();
        }
        return instance;
    }

    public List getPluggableAPIs() {
        return apis;
    }
}
