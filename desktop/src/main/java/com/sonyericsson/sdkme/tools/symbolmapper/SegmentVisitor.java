/*
 * Receives each symbol name with its address within one segment.
 */
package com.sonyericsson.sdkme.tools.symbolmapper;

public interface SegmentVisitor {
    void visitSymbol(int address, String symbol);
}
