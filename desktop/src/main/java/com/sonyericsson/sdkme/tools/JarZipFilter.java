/*
 * Extension filter that accepts the "jar" and "zip" extensions.
 */
package com.sonyericsson.sdkme.tools;

public final class JarZipFilter extends ExtensionFilter {

  public JarZipFilter() {
    addExtension("jar");
    addExtension("zip");
  }

}
