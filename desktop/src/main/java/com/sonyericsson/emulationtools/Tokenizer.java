package com.sonyericsson.emulationtools;

import java.util.Vector;

/**
 * The class takes care of tokenizing a string and handling escaped
 * characters.
 *
 * Strings (double quotes) may contain escapes as in Java.
 * Characters (single quotes) hold exactly one, possibly escaped, character
 * and yield its numeric code.
 * Whitespace between tokens is ignored.
 */

public class Tokenizer{
    // The string that is currently being parsed
    String str;
    int len;
    int pos;
    boolean end;
    boolean quoted;

    /**
     * Reuses instance fields, so one Tokenizer must not parse two strings at once. Example: "ab
     * \"c\\\"d\" 'A'" yields ab, c"d and 65.
     */
    String[] parse(String str) {
	this.str = str;
	len = str.length();
	pos = 0;
	end = false;
   
	Vector list = new Vector();
	while (!end) {
	    // getChar returns 0 at the end, so end is tested first to keep that 0 out of the tokens.
	    char ch = getChar();
	    if (end || Character.isWhitespace(ch))
		continue;
	    switch (ch) {
	        case '"':   {
    	    	        StringBuffer sb = new StringBuffer();
                        // quoted lets an escaped \" stay inside the string instead of closing it.
                        // An unterminated string or an unknown escape still adds the text read so
                        // far, and parsing then stops.
                        while ((ch = getUnescapedChar()) != '"' || quoted) {
                            if (end) break;
                            sb.append(ch);
                        }
		        list.add(sb.toString());
		    }
		    break;
	        case '\'': {
		        ch = getUnescapedChar();
                        if (!end)
		        {
    		            // check if closed by another "'" (i.e. 1 character)
                            char closeChar = getChar();
                            if (!end) {
                                if(closeChar=='\'')
                                    list.add("" + (int)ch);
                                else
                                    end = true; // not correct close-character, marking terminated to prevent adding the string
                            }
		        }
                    }
                    break;
		default:
		    // The token's first character was already consumed, hence pos-1. Stepping back on
		    // whitespace lets the outer loop skip it.
		    int start = pos-1;
		    while (true) {
			ch = getChar();
			if (end) break;
			if (Character.isWhitespace(ch)) {
			    // Sure, it's a bad idea to go back in a loop
			    // as well, but this was very quick to implement.
			    pos--;
			    break;
			}
		    }
		    list.add(str.substring(start, pos));
	    }
	}

	return (String[])list.toArray(new String[list.size()]);
    }

    /**
     * Get the next character or 0; no escape characters handled
     */
    char getChar() {
	if (pos >= len) {
	    end = true;
	    return 0;
	}
	return str.charAt(pos++);
    }

    /**
     * Get the next character from the stream translating escaped
     * characters if necessary. If escaped character is unknown,
     * 0 is returned and the end flag is also set true.
     */
    char getUnescapedChar() {
	// A trailing backslash reads the 0 end marker, reaches the default case and also ends parsing.
	char ch = getChar();

	if (ch == '\\') {
	    quoted = true;
	    switch (ch = getChar()) {
		case '\\': ch = '\\'; break;
		case '"': ch = '"'; break;
	        case '\'': ch = '\''; break;
		case 'n': ch = '\n'; break;
		case 'r': ch = '\r'; break;
		case 't': ch = '\t'; break;
		case 'b': ch = '\b'; break;
		case 'f': ch = '\f'; break;
		default: 
		    end = true;
		    return 0;
	    }
	} else
	    quoted = false; // Keep track of quoted so that string delimiters
	                    // can be handled properly.

	return ch;
    }
    
    public static String[] tokenize(String data) {
        Tokenizer tokenizer = new Tokenizer();
	return tokenizer.parse(data);
    }

    /**
     * A null or non-decimal token, for example "12a", gives IllegalArgumentException.
     */
    public static int tokenAsInt(String tok) throws IllegalArgumentException {
        int i = 0;
        try {
                i = (new Integer(tok)).intValue();
        } catch (NumberFormatException ne){
                throw new IllegalArgumentException("QwertyKeyboardHandler.tokenAsInt");
        }
        return i;
    }
}
