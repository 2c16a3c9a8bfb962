/*
 * Stand-in, signature only: the handset VM's character converter (String.getConvertedBytes).
 * No served API jar holds it; the device API names it only as a type, so it has no members.
 */
package com.jbed.io;

public class CharConverter
{
}
