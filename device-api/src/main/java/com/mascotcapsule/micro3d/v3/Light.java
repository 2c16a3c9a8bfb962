/*
 * Holds directional and ambient lighting settings, with each accessor offered under two names, for
 * example getDirIntensity and getParallelLightIntensity. As written, the int getters return 0, the
 * direction getters return null and the setters keep nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
    private static native void initializeClass0();

    public Light() {
    }

    /**
     * The constructor's arguments are not stored.
     */
    public Light(Vector3D direction, int dirIntensity, int ambIntensity) {
    }

    public final int getDirIntensity() {
        return 0;
    }

    public final int getParallelLightIntensity() {
        return 0;
    }

    public final void setDirIntensity(int intensity) {
    }

    public final void setParallelLightIntensity(int intensity) {
    }


    public final int getAmbIntensity() {
        return 0;
    }


    public final int getAmbientIntensity() {
        return 0;
    }


    public final void setAmbIntensity(int intensity) {
    }

  
    public final void setAmbientIntensity(int intensity) {

    }

    public final Vector3D getDirection() {
        return null;
    }

    public final Vector3D getParallelLightDirection() {
        return null;
    }

    public final void setDirection(Vector3D direction) {
    }

    public final void setParallelLightDirection(Vector3D direction) {
    }
}
