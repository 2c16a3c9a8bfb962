/*
 * Stand-in for SWT's Windows-only org.eclipse.swt.internal.win32.OS: the members
 * common.DriveTypeChecker calls (LoadLibrary, GetProcAddress, Call, FreeLibrary). It offers the one
 * library function the caller looks up, kernel32's GetDriveTypeA, and answers it for this machine's
 * file system roots (File.listRoots): a drive letter that begins no root has no root directory;
 * otherwise the root's file store type tells RAM disk, CD-ROM, remote or fixed.
 */
package org.eclipse.swt.internal.win32;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class OS {

    private static final int KERNEL32 = 1;

    private static final int GET_DRIVE_TYPE = 2;

    public static int LoadLibrary(TCHAR lpLibFileName) {
        return lpLibFileName.chars.replace("\0", "").equalsIgnoreCase("kernel32") ? KERNEL32 : 0;
    }

    public static int GetProcAddress(int hModule, byte[] lpProcName) {
        String name = new String(lpProcName).replace("\0", "");
        return hModule == KERNEL32 && name.equals("GetDriveTypeA") ? GET_DRIVE_TYPE : 0;
    }

    public static void FreeLibrary(int hModule) {
    }

    /** GetDriveTypeA: the buffer holds the root path "X:" as ANSI bytes, lowest byte first. */
    public static int Call(int address, DLLVERSIONINFO arg0) {
        if (address != GET_DRIVE_TYPE) {
            return 0;
        }
        char drive = (char) (arg0.cbSize & 0xFF);
        for (File root : File.listRoots()) {
            if (Character.toUpperCase(root.getPath().charAt(0)) == Character.toUpperCase(drive)) {
                return driveType(root);
            }
        }
        return 1; // DRIVE_NO_ROOT_DIR
    }

    private static int driveType(File root) {
        String type;
        try {
            type = Files.getFileStore(root.toPath()).type().toLowerCase();
        } catch (IOException e) {
            return 0; // DRIVE_UNKNOWN
        }
        if (type.equals("tmpfs") || type.equals("ramfs")) {
            return 6; // DRIVE_RAMDISK
        }
        if (type.equals("iso9660") || type.equals("udf") || type.equals("cdfs")) {
            return 5; // DRIVE_CDROM
        }
        if (type.startsWith("nfs") || type.equals("cifs") || type.equals("smbfs") || type.contains("sshfs")) {
            return 4; // DRIVE_REMOTE
        }
        return 3; // DRIVE_FIXED
    }
}
