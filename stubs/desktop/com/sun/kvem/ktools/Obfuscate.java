package com.sun.kvem.ktools;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the emulator toolkit's obfuscator (an outside tool): it renames nothing, so the
 * suite's jar stays as built.
 */
public class Obfuscate {
    private final File jar;

    public Obfuscate(boolean batch, String classPath, String emptyAPI, File jad, File jar, File manifest) {
        this.jar = jar;
    }

    public void obfuscation() throws IOException {
        if (!jar.exists()) {
            throw new IOException("No jar to obfuscate: " + jar);
        }
    }
}
