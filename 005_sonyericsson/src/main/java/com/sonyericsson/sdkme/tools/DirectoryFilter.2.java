package com.sonyericsson.sdkme.tools;

import java.io.File;
import java.io.FileFilter;

/**
 * Directory filter.
 */
final class DirectoryFilter implements FileFilter {

    DirectoryFilter(final UEITool ueiTool) {
    }

    @Override
    public boolean accept(final File pathname) {

        return pathname.isDirectory();
    }
}
