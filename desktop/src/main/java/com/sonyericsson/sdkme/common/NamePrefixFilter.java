package com.sonyericsson.sdkme.common;

import java.io.File;
import java.io.FileFilter;

/**
 * Examine names by their prefix.
 */
final class NamePrefixFilter 
    implements FileFilter {
    private String baseName;
    private String extension;

    /**
     * Constructor
     * @param fileName name whose base name and extension are matched
     */
    public NamePrefixFilter(final String fileName) {
        // Only the file-name part is kept, so a directory in fileName does not affect matching.
        File f = new File(fileName);

        String name = f.getName();

        int n = name.lastIndexOf('.');

        if (n != -1) {
            baseName = name.substring(0, n);
            extension = name.substring(n + 1);
        } else {
            baseName = name;
        }
    } // NamePrefixFilter

    /**
     * Accept file function regarding the prefix.
     * @param pathName The name to assess
     * @return boolean If name is OK or bad 
     */
    @Override
    public final boolean accept(final File pathName) {
        // Without an extension, any name starting with the base name is accepted. With one, the
        // name must also end with the extension, matched as a plain suffix without its dot.
        if (extension == null) {
            if (pathName.getName().startsWith(baseName)) {
                return true;
            } else {
                return false;
            }
        } else {
            if (pathName.getName().startsWith(baseName)
                    && pathName.getName().endsWith(extension)) {
                return true;
            } else {
                return false;
            }
        }
    } // accept

} // NamePrefixFilter
