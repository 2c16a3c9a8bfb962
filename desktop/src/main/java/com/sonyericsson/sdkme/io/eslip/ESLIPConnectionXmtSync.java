/*
 * ESLIPConnection variant whose sendSegment lets only one thread at a time into super.sendSegment,
 * using a private lock; receiving is left unlocked.
 */
package com.sonyericsson.sdkme.io.eslip;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialParameters;

import java.io.IOException;

public class ESLIPConnectionXmtSync extends ESLIPConnection {

  /**
   * Transmit method synchronization object
   */
  private Object syncSend = new Object();

  public ESLIPConnectionXmtSync(SerialParameters parameters) {
    this(parameters, null);
  }

  public ESLIPConnectionXmtSync(SerialParameters parameters, Logger logger) {
    super(parameters, logger);
  }

  @Override
  public void sendSegment(byte[] buf, int len) throws IOException {
    // Locking a private object keeps this lock apart from any lock taken on the connection
    // instance itself.
    synchronized (this.syncSend) {
      super.sendSegment(buf, len);
    }
  }
}
