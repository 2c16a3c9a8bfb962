package com.sun.kvem;

import java.awt.Graphics;
import java.awt.Rectangle;

/** Stand-in for the emulator toolkit's device font type (the members a device font provides). */
public interface EMFont {
    int getHeight();

    int getAscent();

    int getDescent();

    int getLeading();

    int charWidth(char ch);

    int charsWidth(char[] ca, int off, int len);

    int stringWidth(String str);

    Rectangle drawChars(Graphics g, char[] ca, int off, int len, int x, int y);

    Rectangle drawString(Graphics g, String s, int x, int y);

    void setUnderlineStyle(boolean underline);

    void setUnderlineStyle(boolean underline, int size, int offset);
}
