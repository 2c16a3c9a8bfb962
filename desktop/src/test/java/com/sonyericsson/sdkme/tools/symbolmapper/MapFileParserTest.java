/*
 * Parses a map file with two CODE segments, one low and one at 90000000, whose addresses no longer
 * fit a signed int. It then checks that an address inside each segment maps to that segment's
 * entry. Each entry line is the name padded to 35 columns followed by the address in eight hex
 * digits.
 */
package com.sonyericsson.sdkme.tools.symbolmapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/** How Ejava's -m map file is read and its addresses mapped to symbols. */
class MapFileParserTest
{
    @Test
    void mapsAddressesInLowAndHighSegments() throws Exception
    {
        // Dashed lines end each segment's table, and the trailing empty string ends the text with
        // a newline.
        String map = String.join("\n",
                "  FILE NAME : /build/jbed_java.r79",
                "  CODE address: 00401000 - 00402000 ",
                "           ENTRY  ADDRESS",
                "           =====  =======",
                String.format("%-35s%08x  code", "           Jbed_main", 0x401000),
                "-------------------------------------------------------------------------",
                "  CODE address: 90000000 - 90001000 ",
                "           ENTRY  ADDRESS",
                "           =====  =======",
                String.format("%-35s%08x  code", "           Jbed_crash", 0x90000100),
                "-------------------------------------------------------------------------",
                "");
        MapperVisitor mapFile = new MapperVisitor(new String[] { "jbed_java.r79" });
        new MapFileParser(new ByteArrayInputStream(map.getBytes("ISO-8859-1"))).accept(mapFile);

        // 0x90000124 falls 0x24 past the high entry, and 0x00401010 falls 0x10 past the low one.
        // Each maps to the entry at or below it, not to the exact address.
        assertEquals(": 90000100, Jbed_crash", String.valueOf(mapFile.mapAddress(0x90000124)));
        assertEquals(": 401000, Jbed_main", String.valueOf(mapFile.mapAddress(0x00401010)));
    }
}
