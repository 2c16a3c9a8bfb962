/*
 * Called once per object file the parser finds, then once at end.
 */
package com.sonyericsson.sdkme.tools.symbolmapper;

public interface MapFileVisitor {
    ObjectFileVisitor visitObjectFile(String fullpath);
    void visitEnd();
}
