package com.sun.kvem.environment;

import java.io.File;
import java.io.IOException;

/** Stand-in for the emulator toolkit's manifest/JAD file: the same "key: value" form as PropertiesFile. */
public class ManifestPropertiesFile extends PropertiesFile {
    public ManifestPropertiesFile() {
        super();
    }

    public ManifestPropertiesFile(File f) throws IOException {
        super(f);
    }
}
