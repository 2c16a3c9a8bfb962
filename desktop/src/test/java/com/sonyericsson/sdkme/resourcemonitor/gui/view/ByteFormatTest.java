package com.sonyericsson.sdkme.resourcemonitor.gui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class ByteFormatTest {

    /**
     * A byte count takes the largest unit it reaches, with one decimal below 9.95 of that unit,
     * the unit texts coming from the view's bundle.
     */
    @Test
    void byteCountTakesTheLargestUnitItReaches() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            ByteFormat byteFormat = new ByteFormat();
            assertEquals("1 byte", byteFormat.format(1L));
            assertEquals("1,023 bytes", byteFormat.format(1023L));
            assertEquals("1.5 Kb", byteFormat.format(1536L));
            assertEquals("10 Mb", byteFormat.format(10L * 1024 * 1024 - 1024));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
