/*
 * Stand-in, signature only: the JSR 184 (3D graphics) transformation matrix that Graphics3D takes.
 * No served API jar holds it; the device API names it only as a type, so it has no members.
 */
package javax.microedition.m3g;

public class Transform
{
}
