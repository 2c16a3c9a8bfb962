/*
 * Stand-in, signature only: the JSR 184 (3D graphics) scene graph node that Graphics3D.render takes.
 * No served API jar holds it; the device API names it only as a type, so it has no members.
 */
package javax.microedition.m3g;

public abstract class Node extends Object3D
{
}
