package com.sonyericsson.sdkme.tools;

public final class JadFilter extends FileTypeFilter {

  /**
   * Registers jad as the only accepted extension.
   */
  public JadFilter() {
    addExtension("jad");
  }

}
