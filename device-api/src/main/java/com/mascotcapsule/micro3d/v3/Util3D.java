/*
 * Static integer math helpers implemented natively; the private constructor blocks instantiation.
 */
package com.mascotcapsule.micro3d.v3;

public class Util3D {

  private Util3D() {}

  public static final native int sqrt(int value);

  public static final native int sin(int angle);

  public static final native int cos(int angle);
}
