/*
 * Stand-in, signature only: the vendor 3D API's vector that Light takes and returns.
 * No served API jar holds it; the device API names it only as a type, so it has no members.
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D
{
}
