package com.sonyericsson.font;

/**
 * Layout constants of the font data file read by SEMCFontDataInputStream: an 8-byte header
 * ("SEMC" ... version digit), a lookup table of one unsigned 16-bit glyph index for every char
 * value, an unsigned 16-bit glyph count, one width byte per glyph, then the glyph strip image.
 */
public class SEMCFontData
{
	/** Entries in the lookup table: one for each of the 65536 char values. */
	public static final int NBR_OF_CHARACTERS = 65536;
}
