/*
 * Called for each segment range of one object file, returning that segment's symbol receiver.
 */
package com.sonyericsson.sdkme.tools.symbolmapper;

public interface ObjectFileVisitor {
    SegmentVisitor visitSegment(int beginAddress, int endAddress);
}
