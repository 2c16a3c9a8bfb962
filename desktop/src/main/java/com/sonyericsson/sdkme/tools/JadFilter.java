/*
 * Extension filter that accepts files with the "jad" extension.
 */
package com.sonyericsson.sdkme.tools;

public final class JadFilter extends ExtensionFilter {

  public JadFilter() {
    addExtension("jad");
  }

}
