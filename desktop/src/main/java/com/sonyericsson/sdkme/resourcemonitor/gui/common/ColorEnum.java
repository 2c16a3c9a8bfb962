package com.sonyericsson.sdkme.resourcemonitor.gui.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Assigns an id to each color
 */
public enum ColorEnum {

    WHITE(1), BLACK(2), RED(3), DARK_RED(4), GREEN(5), DARK_GREEN(6), YELLOW(7), DARK_YELLOW(8),
    BLUE(9), DARK_BLUE(10), MAGENTA(11), DARK_MAGENTA(12), CYAN(13), DARK_CYAN(14), GREY(15), DARK_GREY(16),;

    private int id;

    ColorEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Gets a list of the remaining unused colors
     *
     * @param usedColors
     * @return List of remaining unused colors
     */
    public static List<ColorEnum> getRemainingColors(Collection<ColorEnum> usedColors) {
        // Purge the usedColors collection if there are more
        // used colors than available colors in the enum
        ColorEnum[] colorEnums = ColorEnum.values();
        while (usedColors.size() > colorEnums.length) {
            for (ColorEnum colorEnum : ColorEnum.values()) {
                usedColors.remove(colorEnum);
            }
        }

        // The result keeps declaration order, so WHITE comes first when it is unused.
        List<ColorEnum> remaingColors = new ArrayList<ColorEnum>();
        for (ColorEnum colorEnum : ColorEnum.values()) {
            if (!usedColors.contains(colorEnum)) {
                remaingColors.add(colorEnum);
            }
        }
        return remaingColors;
    }

    /**
     * Gets the first unused color
     *
     * @param usedColors
     * @return First unused color
     */
    public static ColorEnum getFirstRemaingColor(Collection<ColorEnum> usedColors) {
        ColorEnum colorEnum;
        List<ColorEnum> remainingColors = getRemainingColors(usedColors);
        // When every color is taken, this falls back to WHITE, so colors start repeating.
        if (remainingColors.isEmpty()) {
            colorEnum = ColorEnum.values()[0];
        } else {
            colorEnum = remainingColors.get(0);
        }
        return colorEnum;
    }
}
