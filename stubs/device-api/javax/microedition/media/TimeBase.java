/*
 * Stand-in, signature only: the JSR 135 time base that Manager.getSystemTimeBase() returns.
 * No served API jar holds it; 001_java names it only as a type, so it has no members.
 */
package javax.microedition.media;

public interface TimeBase
{
}
