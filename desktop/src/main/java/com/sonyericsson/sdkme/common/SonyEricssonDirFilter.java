package com.sonyericsson.sdkme.common;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter to return directories whose names start with
 * "SonyEricsson_".
 * @see FilenameFilter
 */
final class SonyEricssonDirFilter implements FilenameFilter {

    /**
     * Accept method for this directory filter.  True if and only if the
     * name starts with SonyEricsson_ and the named entry is a
     * directory.
     * @param dir The directory that contains the given file.
     * @param name The name of the given file.
     */
    @Override
    public final boolean accept(File dir, String name) {
        // The prefix test is case-sensitive. Entries that do not exist fail isDirectory and are
        // rejected.
        if (name.startsWith("SonyEricsson_") && new File(dir, name).isDirectory()) {
            return true;
        }
        return false;
    }
}
