package com.sonyericsson.sdkme.resourcemonitor.a.d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The available colors, each with a numeric code.
 */
public enum Color2 {
    /**
     * Codes run 1 to 16 in declaration order, and firstUnused prefers earlier constants.
     */
    WHITE(1), BLACK(2), RED(3), DARK_RED(4), GREEN(5), DARK_GREEN(6), YELLOW(7), DARK_YELLOW(8), BLUE(9), DARK_BLUE(
            10), MAGENTA(11), DARK_MAGENTA(12), CYAN(13), DARK_CYAN(14), GREY(15), DARK_GREY(16);

    private int code;

    private Color2( int code ) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * A helper method that picks the first unused color.
     * 
     * @param el a collection of used colors
     * @return the first unused color.
     */
    public static Color2 firstUnused( Collection el ) {
        // This aliases the caller's collection, so the recycling below removes colors from the
        // caller's own collection.
        Collection used = el;
        // If there are too many used, then clear used in order to recycle the
        // colors...
        while ( used.size() > Color2.copyValues().length ) {
            for ( Color2 c : Color2.copyValues() ) {
                used.remove( c );
            }
        }
        // ...then pick the first unused color
        List unusedColors = new ArrayList();
        for ( Color2 color : Color2.copyValues() ) {
            if ( !used.contains( color ) ) {
                unusedColors.add( color );
            }
        }
        // With all 16 colors in use, WHITE is reused.
        return unusedColors.isEmpty() ? Color2.copyValues()[0] : (Color2) unusedColors.get( 0 );
    }

    private static Color2[] copyValues() {
        return (Color2[]) values().clone();
    }
}
