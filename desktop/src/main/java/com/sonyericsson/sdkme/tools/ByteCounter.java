package com.sonyericsson.sdkme.tools;

/** Keeps track of bytes being uploaded to the handset. */
public final class ByteCounter {

  private long initial = 0L;
  private long value = 0L;
  private long lastValue = 0L;

  /** Sets counter value. */
  public final void setValue(long newValue) {
    this.value = newValue;
    // initial stays 0 in this class, so setValue(500) makes lastValue 500.
    this.lastValue = initial + value;
  }

  /** Return value last set. */
  public final long getLastValue() {
    return lastValue;
  }
}
