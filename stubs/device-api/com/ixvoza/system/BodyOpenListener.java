/*
 * Stand-in, signature only: the vendor system API's listener that DeviceControl.setBodyOpenListener takes.
 * No served API jar holds it; the device API names it only as a type, so it has no members.
 */
package com.ixvoza.system;

public interface BodyOpenListener
{
}
