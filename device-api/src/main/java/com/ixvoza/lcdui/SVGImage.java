/*
 * Exposes an image type with static factories, drawing, and viewport and user-space transform
 * methods, each matched by a private native counterpart that takes an int handle. As written, the
 * public bodies call none of the natives: both factories return null, the viewport size getters
 * return 0 and the other methods do nothing, so callers must handle a null image.
 */
package com.ixvoza.lcdui;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class SVGImage {
    public static SVGImage createImage(InputStream stream) throws IOException {
        return null;
    }

    public static SVGImage createImage(String name) throws IOException {
        return null;
    }

    /**
     * The private constructor means instances can only come from code inside this class, such as
     * the createImage factories.
     */
    private SVGImage(InputStream stream) throws IOException {
    }

    public void drawImage(Graphics graphics, int x, int y) throws NullPointerException {
    }

    public int getViewportHeight() {
        return 0;
    }

    public int getViewportWidth() {
        return 0;
    }

    public void pan(float dx, float dy) {
    }

    public void resetUserTransform() {
    }

    public void rotate(float angle, float x, float y) {
    }

    public void setViewportSize(int width, int height) {
    }

    /**
     * Both conversion methods take caller-supplied arrays as output parameters and, as written,
     * leave them unchanged.
     */
    public void toUserSpace(int[] viewportPoint, float[] userPoint) {
    }

    public void toViewportSpace(float[] userPoint, int[] viewportPoint) {
    }

    public void zoom(float scale) {
    }

    private native int nativeCreateImage(byte[] data, int length);

    private native int nativeDrawImage(int handle, Graphics graphics, int x, int y);

    private native int nativeGetViewportHeight(int handle);

    private native int nativeGetViewportWidth(int handle);

    private native void nativePan(int handle, float dx, float dy);

    private native void nativeResetUserTransform(int handle);

    private native void nativeRotate(int handle, float angle, float x, float y);

    private native void nativeSetViewportSize(int handle, int width, int height);

    private native int nativeToUserSpace(int handle, int[] viewportPoint, float[] userPoint);

    private native int nativeToViewportSpace(int handle, float[] userPoint, int[] viewportPoint);

    private native void nativeZoom(int handle, float scale);

    private native void finalize();
}
