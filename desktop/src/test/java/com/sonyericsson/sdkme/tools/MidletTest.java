/*
 * Parses midlets replies through DeviceCommUtils.parseMidlets and checks the resulting Midlet and
 * EntryPoint objects: their fields, entry order, link back to their suite, and the equality rules
 * that let an entry point from a fresh parse find a map entry keyed by an earlier one.
 */
package com.sonyericsson.sdkme.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.common.XMLParserTest;

/** Suites and entry points as DeviceCommUtils, SDKPlugin and UEITool use them. */
class MidletTest
{
    @Test
    void midletsReplyBecomesSuitesWithEntryPoints() throws Exception
    {
        // Game carries two entries and its details as child elements; Chat has no children at all.
        List<Midlet> suites = DeviceCommUtils.parseMidlets(XMLParserTest.read("<midlets>"
                + "<midlet name=\"Game\" id=\"3\"><entry id=\"1\" name=\"Start\"/><entry id=\"2\" name=\"Other\"/>"
                + "<version name=\"1.2\"/><vendor name=\"Acme\"/><rms bytes=\"512\"/></midlet>"
                + "<midlet name=\"Chat\" id=\"4\"/></midlets>"));
        assertEquals(2, suites.size());
        Midlet game = suites.get(0);
        assertEquals("3", game.getId());
        assertEquals("1.2", game.getVersion());
        assertEquals("Acme", game.getVendor());
        // The RMS size stays a string, not a number.
        assertEquals("512", game.getRMSBytes());
        assertEquals(2, game.numberOfEntryPoints());
        Midlet.EntryPoint first = game.getFirstEntryPoint();
        // toString gives the entry's name.
        assertEquals("Start", first.toString());
        assertSame(game, first.getEnclosingMidlet());
        // The iterator keeps the reply's order, so the second entry has id "2".
        Iterator<Midlet.EntryPoint> entries = game.entryPoints();
        entries.next();
        assertEquals("2", entries.next().getId());
        assertEquals(0, suites.get(1).numberOfEntryPoints());
        // A suite without entries gives null, not an exception.
        assertEquals(null, suites.get(1).getFirstEntryPoint());
    }

    @Test
    void entryPointIsFoundAgainAsMapKey() throws Exception
    {
        String reply = "<midlets><midlet name=\"Game\" id=\"3\"><entry id=\"1\" name=\"Start\"/></midlet>"
                + "<midlet name=\"Chat\" id=\"4\"><entry id=\"1\" name=\"Start\"/></midlet></midlets>";
        List<Midlet> before = DeviceCommUtils.parseMidlets(XMLParserTest.read(reply));
        Map<Midlet.EntryPoint, String> sessions = new HashMap<Midlet.EntryPoint, String>();
        sessions.put(before.get(0).getFirstEntryPoint(), "profiling");

        // A refresh parses new objects: the same suite and entry id must find the session again,
        // the same entry id in another suite must not.
        List<Midlet> after = DeviceCommUtils.parseMidlets(XMLParserTest.read(reply));
        // An entry point from a new parse, with the same suite id and entry id, is equal to the
        // key and has the same hash.
        assertEquals("profiling", sessions.get(after.get(0).getFirstEntryPoint()));
        // Entry id "1" in suite "4" does not match, so the enclosing suite is part of entry
        // equality.
        assertEquals(null, sessions.get(after.get(1).getFirstEntryPoint()));
        assertNotEquals(after.get(0), after.get(1));
    }
}
