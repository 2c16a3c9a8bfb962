/*
 * Declares a 3D rendering context: a package-private constructor, a static getInstance that
 * returns null, Java wrappers for binding, rendering, camera and lights whose bodies are empty,
 * and native methods holding the other operations. Static native queries return boolean capability
 * answers and int limits without needing an instance.
 */
package javax.microedition.m3g;

import java.util.Hashtable;

public class Graphics3D
{

  /**
   * Distinct powers of two, so they combine with OR into one int such as the hints argument;
   * ANTIALIAS | TRUE_COLOR = 2 + 8 = 10, and 10 & DITHER is 0.
   */
  public static final int ANTIALIAS = 2;
  public static final int DITHER = 4;
  public static final int TRUE_COLOR = 8;

  private static native void initializeClass0();

  private native int makeI(int viewportWidth, int viewportHeight, int mode, int isDirect);

  private native void closeI();

  /**
   * Private static helper with an empty body; calling it has no effect on obj.
   */
  private static void shallowTouch(Object obj)
  {
  }

  Graphics3D()
  {
  }

  public static final Graphics3D getInstance()
  {
    return null;
  }

  public void bindTarget(Object target)
  {
  }

  public void bindTarget(Object target, boolean depthBuffer, int hints)
  {
  }

  private native void NTVbindTarget(Object target, boolean depthBuffer, int hints, int flags);

  public native void releaseTarget();

  public native void setViewport(int x, int y, int width, int height);

  public native void setDepthRange(float nearDepth, float farDepth);

  public native void clear(Background background);

  public native void render(World world);

  public native void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform);

  private native void NTVrender2(Node node, Transform transform);

  /**
   * Unlike the native four-argument render above, this overload has an empty Java body.
   */
  public void render(Node node, Transform transform)
  {
  }

  private native void NTVrender4(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform, int id);

  public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform, int id)
  {
  }

  private native void NTVsetCamera(Camera camera, Transform transform);

  public void setCamera(Camera camera, Transform transform)
  {
  }

  private native void NTVsetLight(int index, Light light, Transform transform);

  public void setLight(int index, Light light, Transform transform)
  {
  }

  public native int addLight(Light light, Transform transform);

  public native void resetLights();

  /**
   * Returns null rather than an empty table, so callers must check before reading keys.
   */
  public static final Hashtable getProperties()
  {
    return null;
  }

  static native boolean supportAntialiasing();

  static native boolean supportTrueColor();

  static native boolean supportDithering();

  static native boolean supportMipmapping();

  static native boolean supportPerspectiveCorrection();

  static native boolean supportLocalCameraLighting();

  static native int maxLights();

  static native int maxViewportDimension();

  static native int maxTextureDimension();

  static native int maxSpriteCropDimension();

  static native int maxTransformsPerVertex();

  static native int numTextureUnits();

  protected native void finalize();
}
