package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import com.sonyericsson.sdkme.resourcemonitor.gui.view.ByteFormat;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.Messages;
import java.text.MessageFormat;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Helper class to aid with formatting and converting strings, values, fonts etc
 * for display to the end user.
 */
public final class ResourceFormats {

    /** Converts long values to a string that is easy to read. */
    static String formatValue(final Long value, final String unit) {
        String valueText;

        // The unit match ignores case. Byte values get a size text; unless it already contains the
        // single-byte unit label, the raw value with its unit is appended in brackets.
        if (ByteFormat.BytePrefix.BYTES.getPrefix().equalsIgnoreCase(unit)) {
            final String sizeText = (new ByteFormat()).format(value);
            valueText = new StringBuilder().append(sizeText)
            .append((sizeText.contains(ByteFormat.BytePrefix.BYTE.getPrefix())) ? "" : " (" +
                formatWithUnit(value, unit) + ")").toString();

        } else {
            valueText = formatWithUnit(value, unit);
        }

        return valueText;
    }

    /**
     * Creates a copy of the control's font with the given style,
     * or returns null if the control has no font or is disposed.
     */
    static Font createFont(final int style, final Control owner) {
        Font font = null;

        if (!owner.isDisposed()) {
            final Font defaultFont = owner.getFont();
            if (defaultFont != null) {
                final FontData[] fontData = defaultFont.getFontData();
                // Only the copied font data gets the new style. The new Font belongs to the
                // caller, who must dispose it.
                for (final FontData element : fontData) {
                    element.setStyle(style);
                }
                final Display display = owner.getDisplay();
                font = new Font(display, fontData);
            }
        }

        return font;
    }

    /**
     * A null value is passed to the pattern as an empty string.
     */
    private static String formatWithUnit(final Long value, final String unit) {
        return MessageFormat.format(Messages.getString(LABEL_UNIT_FORMAT), value != null ? value : "", unit);
    }

    private static final String LABEL_UNIT_FORMAT = "UnitFormat";
}
