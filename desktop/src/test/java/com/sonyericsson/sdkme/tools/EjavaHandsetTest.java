/*
 * Runs Ejava commands against the rig shared by the whole class. Most run in this JVM through
 * ejavaHere, which captures System.out; commands that exit the process or run until killed get
 * their own JVM. Suite and instance ids are cut out of the printed text with regular expressions
 * and fed to the following commands. Each test removes what it installs, so the other tests see an
 * empty handset.
 */
package com.sonyericsson.sdkme.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.sonyericsson.sdkme.testutil.ToolRun;

/**
 * Ejava's main against the running Connection Proxy and the handset
 * stand-in.
 */
class EjavaHandsetTest extends AgainstHandset
{
    /**
     * Runs Ejava's main for a command that ends in a reply: in this JVM, as it calls no exit then
     * (an exception reaches the test).
     */
    private static String ok(String... args) throws Exception
    {
        return HandsetRig.ejavaHere(args);
    }

    @Test
    void queriesInstallsStartsAndRemoves() throws Exception
    {
        File jad = HandsetRig.suite(dir);
        // These figures are the fixed ones the rig's handset reports.
        assertTrue(ok("about").contains("Phone: K750i"));
        assertTrue(ok("memory").contains("Total memory (bytes): 1572864"));
        assertTrue(ok("storage").contains("4194304"));

        String installed = ok("install", jad.getPath(), new File(dir.toFile(), "Game.jar").getPath());
        // (?s) lets .* span lines, so the whole output collapses to the digits after "Game (ID: ".
        // If the pattern is absent, replaceAll returns the output unchanged and the later asserts
        // fail.
        String id = installed.replaceAll("(?s).*Game \\(ID: (\\d+)\\).*", "$1");
        assertTrue(ok("midlets").contains("Game (ID: " + id + ")\n"));
        String details = ok("-xml", "details", id);
        // -xml prints the raw reply; a jad size equal to the local file's length shows the jad
        // arrived whole.
        assertTrue(details.contains("<jad size=\"" + jad.length() + "\"/>"), details);

        // Starts entry point "1" of the suite; the instance id is extracted the same way as the
        // suite id.
        String instance = ok("start", id, "1").replaceAll("(?s).*Instance ID: (\\d+).*", "$1");
        ok("pause", instance);
        assertTrue(ok("instances").contains("Instance ID: " + instance + "\nState: paused"));
        ok("resume", instance);
        assertTrue(ok("instances").contains("State: running"));
        assertTrue(ok("gc").contains("Command successful"));
        assertTrue(ok("bearer", "2").contains("Command successful"));
        ok("stop", instance);
        assertTrue(ok("instances", "false").contains("No MIDlets running."));
        // RMS data is deleted before the suite is removed, and the empty listing leaves the shared
        // rig clean.
        ok("rmsdelete", id);
        ok("remove", id);
        assertTrue(ok("midlets").contains("No MIDlets installed."));
    }

    /**
     * Without an id, stop, pause and resume act on every instance (the watchdog's "ejava stop"),
     * as the command check lets them through; profile and proxy are sent and their replies shown;
     * wrong input gives its message.
     */
    @Test
    void commandsWithoutIdActOnAllAndWrongInputIsTold() throws Exception
    {
        String id = ok("install", HandsetRig.suite(dir).getPath()).replaceAll("(?s).*\\(ID: (\\d+)\\).*", "$1");
        ok("start", id, "1");
        // The second start picks the entry point by name, so two instances run at once.
        ok("start", id, "Game");
        assertTrue(ok("profile", id, "1", "x").contains("Command successful"));
        // pause without an id reaches both instances, so none remains running.
        ok("pause");
        assertFalse(ok("instances").contains("State: running"));
        ok("stop");
        // Checks the handset's own state directly instead of Ejava's output: an instances reply
        // with no children means nothing runs.
        assertFalse(rig.handsetCommand("instances").getChildren().hasNext(), "all stopped");
        assertTrue(ok("proxy", "1234").contains("Unsupported command"));
        assertTrue(ok("details", "987").contains("Invalid MIDlet suite ID"));
        assertTrue(ok("start", id, "9").contains("Invalid entry point ID"));
        assertTrue(ok("stop", "99").contains("Invalid instance ID"));
        // A jar holding plain text in place of zip content makes the install fail, and only the
        // message is printed.
        Path notZip = Files.write(dir.resolve("NotZip.jar"), "not a zip".getBytes("US-ASCII"));
        assertTrue(ok("install", HandsetRig.suite(dir).getPath(), notZip.toString()).contains("Installation failed"));
        ok("removeall");

        // Unknown commands and missing arguments end with exit code 1, so they run in a separate
        // JVM where the exit cannot end the test run.
        ToolRun unknown = rig.ejava("frobnicate");
        assertEquals(1, unknown.exitCode);
        assertTrue(unknown.output.contains("Unsupported command: frobnicate"), unknown.output);
        ToolRun missing = rig.ejava("details");
        assertEquals(1, missing.exitCode);
        assertTrue(missing.output.contains("Usage: ejava details <id>"), missing.output);
    }

    /** Ejava monitor opens the resource monitor window; two rounds of the handset's samples reach it. */
    @Test
    void monitorReceivesTheHandsetsSamples() throws Exception
    {
        String sample = "ResourceMonitorControllerImpl: resourceNewSample(): ";
        // Lines are counted before starting, so samples left in the shared logs by earlier runs do
        // not count.
        int before = rig.logLines(sample);
        HandsetRig.Running monitor = new HandsetRig.Running(ToolRun.start(rig.home, "com.sonyericsson.sdkme.tools.Ejava", "monitor"));
        try
        {
            // Polls up to 200 × 100 ms, 20 s, for six new sample lines.
            for (int i = 0; i < 200 && rig.logLines(sample) < before + 6; i++)
            {
                Thread.sleep(100);
            }
            assertTrue(rig.logLines(sample) >= before + 6, monitor.output());
        }
        finally
        {
            // The monitor does not end on its own, so finally destroys it.
            monitor.process.destroy();
        }
    }

    /**
     * open streams the handset's output, also what was written while no one read it; with -m each
     * native address gets its symbol.
     */
    @Test
    void openMapsNativeAddressesToSymbols() throws Exception
    {
        // A map in the layout the mapper reads: one code segment from 00401000 to 00402000 with
        // two entries.
        Path map = dir.resolve("jbed.map");
        Files.write(map, String.join("\n",
                "  FILE NAME : /build/jbed_java.r79",
                "  CODE address: 00401000 - 00402000 ",
                "           ENTRY  ADDRESS",
                "           =====  =======",
                String.format("%-35s%08x  code", "           Jbed_main", 0x401000),
                String.format("%-35s%08x  code", "           Jbed_crash", 0x401100),
                "-------------------------------------------------------------------------",
                "").getBytes("ISO-8859-1"));
        // The line is written before open starts; the test checks it is still delivered once a
        // reader attaches.
        rig.handset.getCommands().output("Fatal error at 0x00401124");
        HandsetRig.Running open = new HandsetRig.Running(ToolRun.start(rig.home,
                "com.sonyericsson.sdkme.tools.Ejava", "-m=" + map, "open"));
        try
        {
            String out = open.await("0x00401124");
            // Worked example: 0x00401124 lies in the segment. The nearest entry at or below it is
            // Jbed_crash at 0x401100, so the offset is 0x24. Jbed_main at 0x401000 is lower but
            // farther away.
            assertTrue(out.contains("Fatal error at 0x00401124 [=Jbed_crash+0x24]"), out);
        }
        finally
        {
            open.process.destroy();
        }
        // MappedSegment's own main runs in a separate JVM, and its printed result is checked.
        ToolRun selfTest = ToolRun.run(rig.home, "com.sonyericsson.sdkme.tools.symbolmapper.MappedSegment");
        assertTrue(selfTest.output.contains("Found: : 200, add()"), selfTest.output);
    }
}
