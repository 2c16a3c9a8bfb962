/*
 * Extension filter that accepts "jar" and "zip" names.
 */
package com.sonyericsson.sdkme.tools;

public final class ArchiveExtensions extends ExtensionFilter
{
    public ArchiveExtensions()
    {
        addExtension("jar");
        addExtension("zip");
    }
}
