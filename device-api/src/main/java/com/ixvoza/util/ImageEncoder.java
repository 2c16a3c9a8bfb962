/*
 * Declares PNG and JPEG format codes, a factory, a JPEG option setter and an encode method, with
 * static natives that take an int encoder handle; as written, createEncoder and encodeOffscreen
 * return null and createPhysicalEncoder returns 0.
 */
package com.ixvoza.util;

import javax.microedition.lcdui.Image;

public class ImageEncoder {
    public static final int FORMAT_JPEG = 1;
    public static final int FORMAT_PNG = 0;
    private static final native int nativeEncodeOffscreen(int encoder, Image image, int x, int y, int width, int height);

    private static final native int nativeEncodeOption(int encoder, int option);

    private static final native int nativeGetEncodedImage(int encoder, byte[] buffer);

    private static final native void nativeDestroyEncoder(int encoder);

    /**
     * Package-private, so code outside com.ixvoza.util can only obtain instances through
     * createEncoder.
     */
    ImageEncoder() {
    }

    public static ImageEncoder createEncoder(int format) {
        return null;
    }

    int createPhysicalEncoder() {
        return 0;
    }

    public void setJpegOption(int quality) {
    }

    public byte[] encodeOffscreen(Image image, int x, int y, int width, int height) {
        return null;
    }

}
