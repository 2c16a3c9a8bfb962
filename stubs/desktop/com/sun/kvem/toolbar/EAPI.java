package com.sun.kvem.toolbar;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Stand-in for the emulator toolkit's extension API list of a project: the project property
 * "eapi" lists library file names separated by commas or spaces; a name written "bundled:NAME"
 * is packed into the suite's jar.
 */
public class EAPI {
    private static final String BUNDLED = "bundled:";

    public static Vector parseEAPIProjectProperty(String value) {
        Vector v = new Vector();
        StringTokenizer t = new StringTokenizer(value == null ? "" : value, ", ");
        while (t.hasMoreTokens()) {
            v.add(t.nextToken());
        }
        return v;
    }

    public static String[] toStringArray(Vector libraries) {
        String[] names = new String[libraries.size()];
        for (int i = 0; i < names.length; i++) {
            String name = (String) libraries.get(i);
            names[i] = name.startsWith(BUNDLED) ? name.substring(BUNDLED.length()) : name;
        }
        return names;
    }

    public static Vector getBundledOnly(Vector libraries) {
        Vector v = new Vector();
        for (Object name : libraries) {
            if (((String) name).startsWith(BUNDLED)) {
                v.add(name);
            }
        }
        return v;
    }

    public static File[] toFileArray(File dir, Vector libraries) {
        String[] names = toStringArray(libraries);
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(dir, names[i]);
        }
        return files;
    }
}
