/*
 * Stand-in for SWT's Windows-only org.eclipse.swt.internal.win32.TCHAR (no served SWT jar for this
 * platform holds it): the members common.DriveTypeChecker calls. Holds the string it is made of.
 */
package org.eclipse.swt.internal.win32;

public class TCHAR {

    final String chars;

    public TCHAR(int codePage, String string, boolean terminate) {
        chars = terminate ? string + "\0" : string;
    }
}
