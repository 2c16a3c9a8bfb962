/*
 * Holds a model built from bytes or a named resource, with posture, texture and pattern setters,
 * and natives for creation, closing, posture and pattern. As written, the Java bodies do nothing,
 * getTexture returns null and getNumTextures returns 0, while getNumPattern is itself a public
 * native.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Figure {
    private native void finalize();

    private native int makeI(byte[] data);

    private native void closeI();

    private native void setPos(ActionTable table, int action, int frame);

    private native void setPat(int pattern);

    private static native void initializeClass0();

    public Figure(byte[] data) {}

    public Figure(String name) throws IOException {}

    public final void dispose() {
    }

    public final void setPosture(ActionTable table, int action, int frame) {
    }

    public final Texture getTexture() {
        return null;
    }

    public final void setTexture(Texture texture) {
    }

    public final void setTexture(Texture[] textures) {
    }

    public final int getNumTextures() {
        return 0;
    }

    public final void selectTexture(int index) {
    }

    public final native int getNumPattern();

    public final void setPattern(int pattern) {

    }

}
