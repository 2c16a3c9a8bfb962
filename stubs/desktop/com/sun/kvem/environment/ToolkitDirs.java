package com.sun.kvem.environment;

import java.io.File;

/**
 * Stand-in for the emulator toolkit's directory table. The toolkit home is -Dtoolkit.home
 * (default: the working directory); each name ends with a separator.
 */
public class ToolkitDirs {
    public static final String HOME = dir(System.getProperty("toolkit.home", System.getProperty("user.dir")));
    public static final String API = dir(HOME + "api");
    public static final String LIB = dir(HOME + "lib");
    public static final String BIN = dir(HOME + "bin");
    public static final String APPDB = dir(HOME + "appdb");
    public static final String DEVICES = dir(HOME + "devices");

    private static String dir(String name) {
        String path = new File(name).getAbsolutePath();
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
