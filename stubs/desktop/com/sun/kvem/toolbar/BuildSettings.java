/*
 * load and save both rewrite the manifest from the JAD's keys with version 1.0, so it follows the
 * JAD; setSize changes only the in-memory JAD until save.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.PropertiesFile;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Stand-in for the emulator toolkit's descriptor settings: the JAD is read and written as a
 * PropertiesFile; the jar manifest (MANIFEST.MF) holds the same attributes except the jar URL and
 * size.
 */
public class BuildSettings {
    public static final String JAR_SIZE = "MIDlet-Jar-Size";
    public static final String JAR_URL = "MIDlet-Jar-URL";
    private static final BuildSettings instance = new BuildSettings();

    public static BuildSettings getInstance() {
        return instance;
    }

    public PropertiesFile load(File jadFile, File manifestFile) throws IOException {
        PropertiesFile jad = new PropertiesFile(jadFile);
        writeManifest(jad, manifestFile);
        return jad;
    }

    public void setSize(PropertiesFile jad, long size) {
        jad.setProperty(JAR_SIZE, String.valueOf(size));
    }

    public void save(PropertiesFile jad, File jadFile, File manifestFile) throws IOException {
        jad.saveAs(jadFile);
        writeManifest(jad, manifestFile);
    }

    private void writeManifest(PropertiesFile jad, File manifestFile) throws IOException {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (Enumeration e = jad.getKeys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (!key.equals(JAR_SIZE) && !key.equals(JAR_URL)) {
                m.getMainAttributes().putValue(key, jad.getProperty(key));
            }
        }
        try (OutputStream out = new FileOutputStream(manifestFile)) {
            m.write(out);
        }
    }
}
