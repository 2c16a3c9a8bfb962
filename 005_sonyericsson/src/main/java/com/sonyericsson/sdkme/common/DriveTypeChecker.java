package com.sonyericsson.sdkme.common;

import org.eclipse.swt.internal.win32.DLLVERSIONINFO;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;

/**
 * Reaches kernel32 through SWT's internal Win32 bindings, so it runs only with the win32 SWT build
 * on Windows.
 */
public class DriveTypeChecker {

    /// <summary>
    /// return the type of a drive
    /// </summary>
    /// <param name="drive">char - Drive letter</param>
    /// <returns>int - Drive type as reported by GetDriveTypeA, 0 if the call could not be made</returns>

    public static int getDriveType(char drive) {

        int result = 0;
        TCHAR szKernel32 = new TCHAR(0, "kernel32", true);
        int hModule = OS.LoadLibrary(szKernel32);

        // A zero handle means kernel32 could not be loaded, and the method then returns 0.
        if (hModule != 0) {
            String methodName = "GetDriveTypeA\ufffd\ufffd";
            // Each char is narrowed to one byte, because GetProcAddress takes the name as a byte
            // array.
            byte[] t = new byte[methodName.length()];
            for (int i = 0; i < t.length; i++) {
                t[i] = (byte) methodName.charAt(i);
            }
            int p = OS.GetProcAddress(hModule, t);
            if (p != 0) {
                DLLVERSIONINFO pDvi = new DLLVERSIONINFO();
                // Drive letter followed by ':' and zero bytes, read as a root path
                pDvi.cbSize = (byte) drive + 0x3A00;

                // Only the low byte of the call's result is kept, so the value is 0 to 255.
                result = 0xFF & OS.Call(p, pDvi);

            }
            // The library is freed whether or not the procedure lookup succeeded.
            OS.FreeLibrary(hModule);
        }

        return result;

    }

    /// <summary>
    /// a test method
    /// </summary>
    public static void main(String[] args) {
        System.out.println("a: = " + getDriveType('A'));
        System.out.println("c: = " + getDriveType('C'));
        System.out.println("d: = " + getDriveType('D'));
        System.out.println("e: = " + getDriveType('E'));
        System.out.println("k: = " + getDriveType('K'));
        System.out.println("l: = " + getDriveType('L'));
        System.out.println("s: = " + getDriveType('S'));
        System.out.println("y: = " + getDriveType('Y'));
        System.out.println("z: = " + getDriveType('Z'));
    }
}
