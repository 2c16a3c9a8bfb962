package com.sonyericsson.sdkme.tools;

/**
 * A checker which checks if the file name ends with .jar or .zip.
 */
public class JarFileNameEndingChecker extends FileNameEndingChecker {

    /**
     * Initializes the checker.
     */
    public JarFileNameEndingChecker() {
        // Zip names pass as well as jar names, both ignoring case.
        addValidEnding("jar");
        addValidEnding("zip");
    }
}
