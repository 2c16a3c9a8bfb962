package com.sun.kvem.ktools;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Manifest;

/**
 * Stand-in for the emulator toolkit's jar merger: update adds a library's entries that the jar
 * lacks; close writes the jar.
 */
public class JarBuffer {
    private final File jar;
    private final Map<String, byte[]> entries = new LinkedHashMap<>();
    private final Manifest manifest;

    public JarBuffer(File jar) throws IOException {
        this.jar = jar;
        manifest = Jar.read(jar, entries);
    }

    public void update(File library) throws IOException {
        Map<String, byte[]> added = new LinkedHashMap<>();
        Jar.read(library, added);
        for (Map.Entry<String, byte[]> e : added.entrySet()) {
            entries.putIfAbsent(e.getKey(), e.getValue());
        }
    }

    public void close() throws IOException {
        Jar.write(jar, manifest, entries);
    }
}
