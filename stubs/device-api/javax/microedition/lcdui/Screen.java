/*
 * Stand-in, signature only: the handset's own lcdui Screen, the base of Form, List and Alert.
 * The served MIDP jar's Screen lacks what they rest on: the Screen(String) constructor and the
 * paint(Graphics) that Displayable leaves abstract.
 */
package javax.microedition.lcdui;

public abstract class Screen extends Displayable
{
    Screen(String title)
    {
        super(title);
    }

    void paint(Graphics g)
    {
    }
}
