/*
 * Wraps action data loaded from bytes or a named resource, with native hooks for creating, closing
 * and querying it; as written, the constructors and dispose do nothing and every count getter
 * returns 0.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class ActionTable {
  private final native int getNA();
  private native int makeI(byte[] data);
  private native void closeI();
  private native void finalize();
  private final native int getNF(int action);
  private static native void initializeClass0();
  
  public ActionTable(byte[] data) {}
  
  public ActionTable(String name) throws IOException {
  
  }
  
  public final void dispose() {}
  
  public final int getNumAction() {
    return 0;
  }
  
  public final int getNumActions() {
    return 0;
  }
  
  public final int getNumFrame(int action) {
    return 0;
  }
  
  public final int getNumFrames(int action) {
    return 0;
  }
}
