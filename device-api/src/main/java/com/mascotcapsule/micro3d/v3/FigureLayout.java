/*
 * Groups a layout's affine transform, scale, parallel size, center and perspective settings behind
 * final getters and setters. As written, the setters store nothing, getAffineTrans returns null
 * and each int getter returns 0, so a value that was set is not read back.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private static native void initializeClass0();

    public FigureLayout() {
    }

    public FigureLayout(AffineTrans trans, int scaleX, int scaleY, int centerX, int centerY) {
    }

    public final AffineTrans getAffineTrans() {
        return null;
    }

    public final void setAffineTrans(AffineTrans trans) {
    }

    public final void setAffineTransArray(AffineTrans[] transArray) {
    }

    public final void setAffineTrans(AffineTrans[] transArray) {
    }

    public final void selectAffineTrans(int index) {
    }

    public final int getScaleX() {
        return 0;
    }

    public final int getScaleY() {
        return 0;
    }

    public final void setScale(int scaleX, int scaleY) {
    }

    public final int getParallelWidth() {
        return 0;
    }

    public final int getParallelHeight() {
        return 0;
    }

    public final void setParallelSize(int width, int height) {
    }

    public final int getCenterX() {
        return 0;
    }

    public final int getCenterY() {
        return 0;
    }

    public final void setCenter(int x, int y) {
    }

    /**
     * Two perspective overloads exist: one takes near, far and an angle, the other near, far, a
     * width and a height; both bodies are empty.
     */
    public final void setPerspective(int near, int far, int angle) {
    }

    public final void setPerspective(int near, int far, int width, int height) {
    }
}
