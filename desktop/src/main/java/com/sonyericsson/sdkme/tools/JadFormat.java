package com.sonyericsson.sdkme.tools;

/**
 * Implementation of ExtensionFilter class which only accepts files with JAD extension.
 */
public final class JadFormat extends ExtensionFilter {
  /** Construct a new JadFormat object. */
  public JadFormat() {
    // This is the only extension registered, so other file types are rejected.
    addExtension("jad");
  }
}
