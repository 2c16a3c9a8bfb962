/*
 * SAX Locator that reports no position: null ids, and -1 for line and column.
 */
package com.sonyericsson.sdkme.tools;

import org.xml.sax.Locator;

final class EmptyLocator implements Locator {
  public final String getPublicId() {
    return null;
  }

  public final String getSystemId() {
    return null;
  }

  public final int getLineNumber() {
    return -1;
  }

  public final int getColumnNumber() {
    return -1;
  }
}
