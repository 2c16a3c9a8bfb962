/*
 * Stand-in, signature only: the JSR 135 media source type that Manager.createPlayer(DataSource) takes.
 * No served API jar holds it; the device API names it only as a type, so it has no members.
 */
package javax.microedition.media.protocol;

public abstract class DataSource
{
}
