/*
 * Stand-in, signature only: the JSR 184 (3D graphics) base type of the scene objects that Loader.load returns.
 * No served API jar holds it; the device API names it only as a type, so it has no members.
 */
package javax.microedition.m3g;

public abstract class Object3D
{
}
