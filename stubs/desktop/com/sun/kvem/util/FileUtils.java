package com.sun.kvem.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Stand-in for the emulator toolkit's file helper. */
public class FileUtils {
    /** Deletes a directory tree; true when it is gone. */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteDir(children[i]);
        }
        return dir.delete() || !dir.exists();
    }

    public static void copyFile(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
