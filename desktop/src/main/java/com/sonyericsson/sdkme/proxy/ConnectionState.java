package com.sonyericsson.sdkme.proxy;

public enum  ConnectionState
{
  DISCONNECTED,
  CONNECTING,
  CONNECTED,
  DISCONNECTING,
  SENDING,
  RECEIVING;

  /*
   * Get all values from the enum
   */
  public static ConnectionState[] valuesCopy()
  {
    // Returns a copy, so callers may change the array freely.
    return values().clone();
  }
}
