package com.sonyericsson.sdkme.tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An Extension Filter that is used to hold a set of file 
 * extensions.
 */
public abstract class ExtensionFilter {

    /**
     * Kept as given; case is ignored only when matching.
     */
    private List extensions = new ArrayList();

    /**
     * @param ext the extension to be added
     */
    protected final void addExtension(String ext) {
        extensions.add(ext);
    }

    /**
     * determine if the given filename contains one of the 
     * filters extensions (case insensitively).
     * @param filename the full-path name of the file
     * @return boolean indicating true if any one of the
     * filters extensions are present (case-insensitively)
     */
    public final boolean matchesExtension(String filename) {
        boolean rc = false;
        Iterator i = extensions.iterator();
        // Stops at the first match; an empty list gives false.
        while (!rc && i.hasNext()) {
            String ext = ((String) i.next()).toLowerCase();
            // The dot is prepended, so "jar" matches "a.JAR" but not "ajar".
            rc = filename.toLowerCase().endsWith("." + ext);
        }
        return rc;
    }

}
