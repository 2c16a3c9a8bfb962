/*
 * Stand-in, signature only: the JSR 135 time base that Manager.getSystemTimeBase() returns.
 * No served API jar holds it; the device API names it only as a type, so it has no members.
 */
package javax.microedition.media;

public interface TimeBase
{
}
