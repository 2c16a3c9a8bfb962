package com.sonyericsson.sdkme.tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A checker for checking if different types of file names ends valid.
 */
public abstract class FileNameEndingChecker {

    /**
     * Endings are stored without the leading dot.
     */
    private List<String> validEndings = new ArrayList<String>();


    /**
     * Adds a possible valid ending for the file name. The file name ending
     * should not include the dot, like 'jad' instead of '.jad'.
     *
     * @param ending the ending to add
     */
    protected void addValidEnding(final String ending) {
        validEndings.add(ending);
    }


    /**
     * Check if the file name ends with a valid ending. Endings can be added
     * using the method addValidEnding.
     *
     * @param checkThisFileName the file name to check
     * @return true if the file name ended with a valid ending, false otherwise
     */
    public boolean isValid(final String checkThisFileName) {
        // With no endings added, every name is invalid.
        String fileName = checkThisFileName;
        boolean theFileEndingWasFound = false;

        Iterator<String> it = validEndings.iterator();
        String fileNameEnding;

        while (it.hasNext() && !theFileEndingWasFound) {
            fileNameEnding = it.next();

            // Both sides are lower-cased, so "Game.JAD" matches "jad".
            fileNameEnding = fileNameEnding.toLowerCase();
            fileName = fileName.toLowerCase();

            // The dot is required, so "gamejad" does not match "jad". The loop stops at the first
            // match.
            theFileEndingWasFound = fileName.endsWith("." + fileNameEnding);
        }

        return theFileEndingWasFound;
    }
}
