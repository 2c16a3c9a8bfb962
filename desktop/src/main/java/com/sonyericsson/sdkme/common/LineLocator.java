package com.sonyericsson.sdkme.common;

import org.xml.sax.Locator;

/**
 * Locator used to let the user know what line we were at.
 * 
 */
final class LineLocator implements Locator {

    /**
     * Only the line is known. The column is always -1, and both ids are "unknown".
     */
    private int lineNumber = -1;

    public LineLocator(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    @Override
    public final int getColumnNumber() {
        return -1;
    }

    @Override
    public final int getLineNumber() {
        return lineNumber;
    }

    @Override
    public final String getPublicId() {
        return "unknown";
    }

    @Override
    public final String getSystemId() {
        return "unknown";
    }

}
