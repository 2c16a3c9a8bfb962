/*
 * Checks that ApiSettings reads its configuration, profile and optional API lists and each
 * platform's mandatory APIs. It also checks that ProjectSettings builds a project's API class path
 * from a properties file.
 */
package com.sun.kvem.toolbar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.kvem.KvemHome;
import com.sun.kvem.environment.ToolkitDirs;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class ApiSettingsTest {

    /** Lists from ApiSettings.properties and the device files; an API whose jar is absent is left out. */
    @Test
    void readsTheApiListsAndTheDevicePlatforms() {
        KvemHome.get();
        ApiSettings settings = ApiSettings.getInstance();
        assertArrayEquals(new String[] {"CLDC1.1"}, settings.getConfigurations());
        assertArrayEquals(new String[] {"MIDP2.0"}, settings.getProfiles());
        assertArrayEquals(new String[] {"JSR135", "JSR184"}, settings.getOptionals());
        assertArrayEquals(new String[] {"CLDC1.1", "MIDP2.0"}, settings.getMandatoryFor("T1"));
        // Jars are joined with the path separator in the order configurations, profiles,
        // optionals.
        assertEquals(String.join(File.pathSeparator, ToolkitDirs.API + "cldcapi11.jar", ToolkitDirs.API + "midpapi20.jar",
                ToolkitDirs.API + "jsr135.jar", ToolkitDirs.API + "jsr184.jar"), settings.getAPIs());
    }

    /** A project's class path holds its optional APIs that are on, then its platform's mandatory ones. */
    @Test
    void projectClassPathFollowsTheProjectProperties() throws Exception {
        KvemHome.get();
        Path file = Files.createTempFile("project", ".properties");
        Files.write(file, "platform: T1\nconfiguration: CLDC1.1\nprofile: MIDP2.0\nJSR135: true\n".getBytes());
        ProjectSettings project = ProjectSettings.getInstance();
        project.load(file.toString());
        // Each mandatory jar appears twice and the order is fixed, so dropping duplicates or
        // reordering breaks this assertion. JSR184 is absent from the file, so it counts as off.
        assertEquals(String.join(File.pathSeparator, ToolkitDirs.API + "jsr135.jar", ToolkitDirs.API + "cldcapi11.jar",
                ToolkitDirs.API + "midpapi20.jar", ToolkitDirs.API + "midpapi20.jar", ToolkitDirs.API + "cldcapi11.jar"),
                project.getAPIClasspath());
    }
}
