/*
 * Minimal SAX Locator that reports only a fixed line number, with column -1 and both identifiers
 * "unknown".
 */
package com.sonyericsson.sdkme.common;

import org.xml.sax.Locator;

class LocatorImpl implements Locator {
  private int lineno = -1;
  public LocatorImpl (int lineno){
    this.lineno = lineno;
  }
  public int getColumnNumber () {return -1;}
  public int getLineNumber() {return lineno;}
  public String getPublicId () {return "unknown"; }
  public String getSystemId () { return "unknown"; }
}
