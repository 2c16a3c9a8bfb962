/*
 * Holds a zip file, its File, one entry and a ready flag; the constructor starts all four as null
 * or false.
 */
package com.sonyericsson.sdkme.tools;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipSource
{

    public ZipSource(FileLoader fileloader, String s)
    {
        zipFile = null;
        file = null;
        zipEntry = null;
        ready = false;
    }

    ZipFile zipFile;
    File file;
    ZipEntry zipEntry;
    boolean ready;
}
