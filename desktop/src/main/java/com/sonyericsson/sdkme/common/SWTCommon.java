package com.sonyericsson.sdkme.common;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;

/**
 * SWT Common utility functions
 */
public class SWTCommon {

    static RowLayout mLayout;

    /**
     * Get the row layout
     * @return a new SWT row layout with left, top and right margins = 4 and vertical alignment.
     */
    public static RowLayout getRowLayout() {
        // Each call makes a fresh layout, but it is also kept in the shared static field. The
        // bottom margin keeps the RowLayout default.
        mLayout = new RowLayout();
        mLayout.marginRight = 4;
        mLayout.marginTop = 4;
        mLayout.marginLeft = 4;
        mLayout.type = SWT.VERTICAL;

        return mLayout;
    }
}
