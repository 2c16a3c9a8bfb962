/*
 * Stand-in, signature only: the handset's cache entry of the vendor sound API (Sound.cacheLookUp).
 * No served API jar holds it; the device API names it only as a type, so it has no members.
 */
package com.nokia.mid.sound;

class CachedData
{
}
