/*
 * Wraps texture data from bytes or a named resource, with a forModel flag and native create, close
 * and finalize hooks; the constructor and dispose bodies are empty.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
  private native int makeI(byte[] data, boolean forModel);
  private native void closeI();
  private native void finalize();
  private static native void initializeClass0();
  
  public Texture(byte[] data, boolean forModel) {}
  
  public Texture(String name, boolean forModel) throws IOException {
  
  }
  
  public final void dispose() {}
}
