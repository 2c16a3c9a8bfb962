package com.sonyericsson.sdkme.resourcemonitor.presentation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The available colors, each with a numeric code.
 */
public enum ResourceColor {
    /**
     * Codes run 1 to 16 in declaration order, and firstUnused prefers earlier constants.
     */
    WHITE(1), BLACK(2), RED(3), DARK_RED(4), GREEN(5), DARK_GREEN(6), YELLOW(7), DARK_YELLOW(8), BLUE(9), DARK_BLUE(
            10), MAGENTA(11), DARK_MAGENTA(12), CYAN(13), DARK_CYAN(14), GREY(15), DARK_GREY(16);

    private int code;

    private ResourceColor( int code ) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * A helper method that picks the first unused color.
     * 
     * @param usedColors a collection of used colors
     * @return the first unused color.
     */
    public static ResourceColor firstUnused( Collection usedColors ) {
        // The recycling below removes colors from the caller's own collection.
        // If there are too many used, then clear used in order to recycle the
        // colors...
        while ( usedColors.size() > ResourceColor.copyValues().length ) {
            for ( ResourceColor c : ResourceColor.copyValues() ) {
                usedColors.remove( c );
            }
        }
        // ...then pick the first unused color
        List unusedColors = new ArrayList();
        for ( ResourceColor color : ResourceColor.copyValues() ) {
            if ( !usedColors.contains( color ) ) {
                unusedColors.add( color );
            }
        }
        // With all 16 colors in use, WHITE is reused.
        return unusedColors.isEmpty() ? ResourceColor.copyValues()[0] : (ResourceColor) unusedColors.get( 0 );
    }

    private static ResourceColor[] copyValues() {
        return values().clone();
    }
}
