package com.sun.kvem.ktools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the emulator toolkit's project file finder: sources (*.java), resources (any
 * file) and libraries (*.jar, *.zip) in a folder; null when the folder does not exist.
 */
public class Finder {
    private static List<File> list(File dir, boolean recursive, String[] suffixes) {
        if (!dir.isDirectory()) {
            return null;
        }
        List<File> found = new ArrayList<>();
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                if (recursive) {
                    found.addAll(list(f, true, suffixes));
                }
            } else if (suffixes == null || f.getName().endsWith(suffixes[0])
                    || (suffixes.length > 1 && f.getName().endsWith(suffixes[1]))) {
                found.add(f);
            }
        }
        return found;
    }

    private static String[] paths(List<File> files) {
        if (files == null) {
            return null;
        }
        String[] paths = new String[files.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = files.get(i).getAbsolutePath();
        }
        return paths;
    }

    public static String[] listSources(File dir, boolean recursive) {
        return paths(list(dir, recursive, new String[] {".java"}));
    }

    /** Resource files; none when the folder does not exist. */
    public static String[] listResources(File dir, boolean recursive) {
        String[] paths = paths(list(dir, recursive, null));
        return paths == null ? new String[0] : paths;
    }

    public static File[] listLibraryFiles(File dir, boolean recursive) {
        List<File> files = list(dir, recursive, new String[] {".jar", ".zip"});
        return files == null ? null : files.toArray(new File[0]);
    }

    public static String[] listLibraries(File dir, boolean recursive) {
        return paths(list(dir, recursive, new String[] {".jar", ".zip"}));
    }

    /** The expected libraries (file names) that the folder holds. */
    public static String[] listLibrariesExpectedOnly(File dir, String[] expected, boolean recursive) {
        List<File> files = list(dir, recursive, new String[] {".jar", ".zip"});
        if (files == null) {
            return null;
        }
        List<File> kept = new ArrayList<>();
        for (File f : files) {
            if (expected != null && java.util.Arrays.asList(expected).contains(f.getName())) {
                kept.add(f);
            }
        }
        return paths(kept);
    }
}
