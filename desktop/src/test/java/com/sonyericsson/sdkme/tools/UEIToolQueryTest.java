/*
 * Runs UEITool in its own process against an sdkhome that holds only device property files.
 * -version lists the devices. -Xquery with -Xdevice prints only that device's keys and resolves a
 * relative classpath against the device folder. An invalid id prints an error and fails, and a run
 * leaves lib/sdkme.properties behind.
 */
package com.sonyericsson.sdkme.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sonyericsson.sdkme.testutil.ToolRun;

/** UEITool's -version, -Xquery and an invalid argument from an sdkhome that holds only its devices folder. */
class UEIToolQueryTest
{
    @TempDir
    Path sdkhome;

    /**
     * Writes devices/<name>/<name>.properties with an absolute kdpclasspath, a relative
     * bootclasspath and any extra lines.
     */
    private void device(String name, String extra) throws Exception
    {
        Path dir = Files.createDirectories(sdkhome.resolve("devices").resolve(name));
        Files.write(dir.resolve(name + ".properties"), (name + ".kdpclasspath=/opt/kdp/kdp.jar\n"
                + name + ".bootclasspath=lib/boot.jar\n" + extra).getBytes("UTF-8"));
    }

    @Test
    void versionAndQueryListTheDevices() throws Exception
    {
        device("D1", "D1.apis=MIDP2.0\n");
        device("D2", "");
        File home = sdkhome.toFile();

        ToolRun version = ToolRun.run(home, "com.sonyericsson.sdkme.tools.UEITool", "-version");
        assertEquals(0, version.exitCode, version.output);
        assertTrue(version.output.contains("Devices: D1"), version.output);

        ToolRun query = ToolRun.run(home, "com.sonyericsson.sdkme.tools.UEITool", "-Xquery", "-Xdevice:D2");
        assertTrue(query.output.contains("D2.kdpclasspath: /opt/kdp/kdp.jar"), query.output);
        // The relative lib/boot.jar is expected to resolve against the device's own folder.
        String boot = new File(home, "devices/D2/lib/boot.jar").getAbsolutePath();
        assertTrue(query.output.contains("D2.bootclasspath: " + boot), query.output);
        assertFalse(query.output.contains("D1.apis"), query.output);
        assertTrue(Files.exists(sdkhome.resolve("lib/sdkme.properties")), "defaults copied into the sdkhome");

        ToolRun invalid = ToolRun.run(home, "com.sonyericsson.sdkme.tools.UEITool", "-Xjam:remove=abc");
        assertTrue(invalid.output.contains("Invalid application: abc"), invalid.output);
        // -1 & 0xff is 255, the low byte of an exit status of -1.
        assertEquals(-1 & 0xff, invalid.exitCode, "an error exits with a failure code");
    }
}
