/*
 * Declares a loader for 3D object graphs: a private constructor blocks outside instantiation, the
 * public static load methods return null, and native methods are named for parsing sections and
 * object chunks, roots, checksums and file type.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Loader
{

  private static native void initializeClass0();

  private native int NTVmakeInstance();

  private native void NTVcloseInstance();

  private native int NTVparseSection(byte[] fileData, int[] classOffsets, int[] classMasks, int offset);

  private native int NTVparseObjChunk(byte[] buf, int offset);

  private native int NTVgetRoots(int[] handles, int[] types, boolean reportRootNode);

  private native int NTVgetRootObjs(int[] objs);

  private native int NTVdecomp(byte[] input, byte[] output);

  private native void NTVsetExtRefObj(int handle);

  private native int NTVgetChecksum(int offset, byte[] buf, int type, int len);

  private native void NTVsetFileType(int type);

  /**
   * Private, so only Loader's own static methods can create an instance.
   */
  private Loader()
  {
  }

  private void kickOff()
  {
  }

  private static Object3D[] postProcessLoad(Object3D[] objs)
  {
    return null;
  }

  public static Object3D[] load(String name) throws IOException
  {
    return null;
  }

  public static Object3D[] load(byte[] data, int offset) throws IOException
  {
    return null;
  }

  private Object3D[] xload(String name, byte[] data, int offset) throws IOException
  {
    return null;
  }

  void dispose()
  {
  }

  /**
   * Returns false for every input, including null or empty arrays, since the body ignores b.
   */
  static boolean isUTF8(byte[] b)
  {
    return false;
  }

  /**
   * Returns 0 without reading from in, so the stream position is unchanged.
   */
  static int readInt(InputStream in) throws IOException
  {
    return 0;
  }

  protected void finalize()
  {
  }
}
