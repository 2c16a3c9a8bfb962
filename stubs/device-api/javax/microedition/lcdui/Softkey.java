/*
 * Stand-in, signature only: the handset's soft key that Displayable and Item hand out for their commands.
 * No served API jar holds it; the device API names it only as a type, so it has no members.
 */
package javax.microedition.lcdui;

class Softkey
{
}
