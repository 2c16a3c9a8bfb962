/*
 * Checked exception for ESLIP connection failures, built with or without a message.
 */
package com.sonyericsson.sdkme.io.eslip;

public class ESLIPConnectionException extends Exception {

  private static final long serialVersionUID = 3171432176289280510L;

  public ESLIPConnectionException() {
    super();
  }

  public ESLIPConnectionException(String str) {
    super(str);
  }
}
