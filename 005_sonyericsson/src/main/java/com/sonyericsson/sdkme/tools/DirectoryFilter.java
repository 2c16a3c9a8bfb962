package com.sonyericsson.sdkme.tools;

import java.io.File;
import java.io.FileFilter;

/**
 * Keeps only directories, so each devices subfolder counts as a device.
 */
class DirectoryFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file.isDirectory();
    }
}
