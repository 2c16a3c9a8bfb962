/*
 * File filter that accepts only directories; getAllDeviceProperties uses it to list device
 * folders.
 */
package com.sonyericsson.sdkme.tools;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter {

    DirectoryFilter() {
    }

    DirectoryFilter(final UEITool ueiTool) {
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory();
    }
}
