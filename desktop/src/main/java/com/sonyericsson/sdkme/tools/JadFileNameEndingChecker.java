package com.sonyericsson.sdkme.tools;

/**
 * A checker which checks if the file name ends with .jad.
 */
public class JadFileNameEndingChecker extends FileNameEndingChecker {

    /**
     * Initializes the checker.
     */
    public JadFileNameEndingChecker() {
        // Stored without the dot and matched ignoring case, so "App.JAD" passes.
        addValidEnding("jad");
    }
}
