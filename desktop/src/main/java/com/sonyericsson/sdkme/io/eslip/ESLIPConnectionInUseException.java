/*
 * Open failure for a port that another owner already holds; the message names both the port and
 * the owner.
 */
package com.sonyericsson.sdkme.io.eslip;

public class ESLIPConnectionInUseException extends ESLIPConnectionException {

  private static final long serialVersionUID = -2532694433256203157L;
  private String portName;
  private String owner;

  public ESLIPConnectionInUseException(String portName, String owner) {
    super("Open failed. " + portName + " is use by " + owner);
    this.portName = portName;
    // Only the stored owner is wrapped in double quotes; the message above uses the bare name.
    this.owner = "\"" + owner + "\"";
  }

  public String getPortName() {
    return portName;
  }

  public String getOwner() {
    return owner;
  }

}
