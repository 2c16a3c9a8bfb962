package com.sonyericsson.sdkme.tools;

public final class JarZipFilter extends FileTypeFilter {

  /**
   * Registers jar and zip as the accepted extensions.
   */
  public JarZipFilter() {
    addExtension("jar");
    addExtension("zip");
  }

}
