/*
 * Stand-in, signature only: the vendor sound API's listener that Sound.setSoundListener takes.
 * No served API jar holds it; the device API names it only as a type, so it has no members.
 */
package com.nokia.mid.sound;

public interface SoundListener
{
}
