package com.sun.kvem.extension;

import java.util.Properties;

/** Stand-in for the emulator toolkit's extension module type. */
public interface ExtensionModule {
    void setProperties(Properties properties);
}
