package com.sonyericsson.sdkme.io.sstcp;

/**
 * The RcvSegmentListener class is used to add a listener class to
 * SerialSocketController. SerialSocketController will call receiveDataSegment
 * when a segment is received that does not belong to an established connection.
 * It is used to implement a listening port such as SerialServerSocket and is an
 * internal class that should not normally be used.
 *
 */
abstract class RcvSegmentListener {

  /**
   * Internal method that is called by the SerialSocketController class when a
   * data segment is received and the port is not associated with an existing
   * connection.
   *
   * @param rcvSeg
   *            the received data segment.
   * @return a replacement data segment that should be send with the response.
   */
  abstract SSTCPDataSegment receiveDataSegment(SSTCPDataSegment rcvSeg);
}
