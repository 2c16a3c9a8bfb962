package com.sonyericsson.sdkme.io.sstcp;

// -------------------------------------------------------------------------
/**
 * Abstract receiver of segments dispatched by the controller.
 * 
 */
abstract class SegmentHandler {

    /**
     * Returns the segment the receiver should read into next. This may be the same object or a
     * replacement.
     */
    abstract DataSegment handleSegment(
            final DataSegment segment);
}
