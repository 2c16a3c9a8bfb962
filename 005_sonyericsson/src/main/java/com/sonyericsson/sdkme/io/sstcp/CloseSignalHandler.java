/*
 * Segment handler for the controller: a segment with both ACK and PSH set triggers
 * handleRemoteClose(false), and every segment is returned unchanged.
 */
package com.sonyericsson.sdkme.io.sstcp;

final class CloseSignalHandler extends SegmentHandler {

  CloseSignalHandler(SerialSocketController2 portManager) {
    this.portManager = portManager;
  }

  @Override
  final DataSegment handleSegment(DataSegment segment) {
    if (segment.isAck() && segment.isPsh()) {
      // Waiters on this handler's monitor are woken only after the controller has handled the
      // close.
      synchronized (this) {
        portManager.handleRemoteClose(false);
        this.notify();
      }
    }
    return segment;
  }

  /**
  * Reference back to the controller.
  */
  private SerialSocketController2 portManager;
}
