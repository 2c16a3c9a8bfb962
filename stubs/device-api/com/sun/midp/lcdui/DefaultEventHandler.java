/*
 * Stand-in, signature only: the handset's MIDP event handler that Display looks up.
 * No served API jar holds it; the device API names it only as a type, so it has no members.
 */
package com.sun.midp.lcdui;

public class DefaultEventHandler
{
}
