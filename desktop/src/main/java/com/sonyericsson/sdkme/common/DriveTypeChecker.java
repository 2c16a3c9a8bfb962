/*
 * Asks Windows for the type of a drive letter by loading kernel32 through SWT's internal win32
 * bindings, looking up GetDriveTypeA by name, and calling it with the drive's root path packed
 * into a struct. The numeric result lines up with the DRIVE_* constants below, and main prints it
 * for a handful of sample letters.
 */
package com.sonyericsson.sdkme.common;

import org.eclipse.swt.internal.win32.DLLVERSIONINFO;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;

public class DriveTypeChecker {
  /**
   * Codes as returned by the native call; GetDriveType yields DRIVE_UNKNOWN both for an unknown
   * type and when the library or function cannot be loaded.
   */
  public static final int DRIVE_UNKNOWN     = 0;
  public static final int DRIVE_NO_ROOT_DIR = 1;
  public static final int DRIVE_REMOVABLE   = 2;
  public static final int DRIVE_FIXED       = 3;
  public static final int DRIVE_REMOTE      = 4;
  public static final int DRIVE_CDROM       = 5;
  public static final int DRIVE_RAMDISK     = 6;
  
  public static int GetDriveType(char drive) {
    int result = DRIVE_UNKNOWN;
    TCHAR lpLibFileName = new TCHAR (0, "kernel32", true);
    int hModule = OS.LoadLibrary (lpLibFileName);
    if (hModule != 0) {
      // GetProcAddress takes a C string, so the name carries its own terminator, and each char is
      // narrowed to one byte, which holds because the name is ASCII.
      String name = "GetDriveTypeA\0";
      byte[] lpProcName = new byte[name.length()];
      for (int i = 0; i < lpProcName.length; i++) {
        lpProcName[i] = (byte) name.charAt(i);
      }
      int fnGetDriveType = OS.GetProcAddress (hModule, lpProcName);
      if (fnGetDriveType != 0) {
        DLLVERSIONINFO dvi = new DLLVERSIONINFO();
        // The struct's first int holds the root path "X:" as a null-terminated ANSI string
        dvi.cbSize = (byte) drive + 0x3A00;
        // Only the low byte of the native return is kept, which covers every DRIVE_* value from 0
        // to 6.
        result = OS.Call(fnGetDriveType, dvi) & 0xFF;
      }
      // The library handle is released whether or not the lookup succeeded.
      OS.FreeLibrary(hModule);
    }
    return result;
  }
  
  public static void main(String[] args) {
    System.out.println("a: = " + GetDriveType('A'));
    System.out.println("c: = " + GetDriveType('C'));
    System.out.println("d: = " + GetDriveType('D'));
    System.out.println("e: = " + GetDriveType('E'));
    System.out.println("k: = " + GetDriveType('K'));
    System.out.println("l: = " + GetDriveType('L'));
    System.out.println("s: = " + GetDriveType('S'));
    System.out.println("y: = " + GetDriveType('Y'));
    System.out.println("z: = " + GetDriveType('Z'));
  }
}
