/*
 * Stand-in for SWT's Windows-only org.eclipse.swt.internal.win32.DLLVERSIONINFO: the one field
 * common.DriveTypeChecker uses, as the buffer that carries the root path to OS.Call.
 */
package org.eclipse.swt.internal.win32;

public class DLLVERSIONINFO {

    public int cbSize;
}
