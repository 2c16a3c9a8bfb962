package com.sonyericsson.sdkme.io.eslip;

/**
 * Listener whose cablePulledEvent method is called when the cable is pulled.
 */
public interface CablePullListener {
  /**
   * Called with no arguments, so a listener cannot tell from the call which connection lost its
   * cable.
   */
  public void cablePulledEvent();
}
