package com.sonyericsson.sdkme.common;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;

/**
 * This generates consistent RowLayouts that have a particular look and feel.
 * 
 * @see RowLayout
 */
public final class RowLayoutFactory {
    private static RowLayout layout;

    /**
     * Generates a RowLayout object.  The RowLayout object is always a
     * vertical one and has margins of 4 pixels on the top, left and
     * right.
     */
    public static RowLayout createRowLayout() {
        // A new layout is made on each call, so callers may change theirs freely. The static field
        // only holds the latest one. The bottom margin keeps its default.
        layout = new RowLayout();
        layout.marginRight = 4;
        layout.marginTop = 4;
        layout.marginLeft = 4;
        layout.type = SWT.VERTICAL;
        return layout;
    }
}
