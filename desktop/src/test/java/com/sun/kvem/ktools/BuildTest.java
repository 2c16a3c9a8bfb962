/*
 * Copies the sample project kvem-apps/Game into a fresh temporary directory, loads its
 * project.properties into the shared ProjectSettings, and runs Build against a class path of the
 * device API module and the CLDC and MIDP jars. It then checks what Build leaves in the project's
 * bin folder: the jar, and a jad that must state that jar's size.
 */
package com.sun.kvem.ktools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.kvem.KvemHome;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.toolbar.ProjectSettings;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class BuildTest {

    /**
     * Cuts the jar's file path out of a resource URL, so
     * jar:file:/lib/midpapi.jar!/javax/microedition/midlet/MIDlet.class gives /lib/midpapi.jar. A
     * missing resource throws a NullPointerException. A resource in a plain directory has no '!',
     * so substring throws.
     */
    private static String jarOf(String resource) {
        String url = BuildTest.class.getResource(resource).toString();
        return url.substring("jar:file:".length(), url.indexOf('!'));
    }

    /** The project kvem-apps/Game, built against the device API, gives bin/Game.jar (classes at level 1.3, resources, manifest) and a jad with its size. */
    @Test
    void buildsTheJarAndAJadWithItsSize() throws Exception {
        KvemHome.get();
        Path source = Paths.get(BuildTest.class.getResource("/kvem-apps/Game").toURI());
        Path project = Files.createTempDirectory("apps").resolve("Game");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk visits the root first and each directory before its contents. Its empty
            // relative path resolves to project itself, so Files.copy creates each directory
            // before the files that go into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, project.resolve(source.relativize(p).toString()));
            }
        }
        ProjectSettings.getInstance().load(project.resolve("project.properties").toString());
        // The device API module first (its classes win), then the CLDC and MIDP API jars.
        String api = new File("../device-api/target/classes").getAbsolutePath() + File.pathSeparator
                + jarOf("/javax/microedition/io/Connector.class") + File.pathSeparator
                + jarOf("/javax/microedition/midlet/MIDlet.class");

        new Build(project.resolve("bin/Game.jad").toFile(), api, true).build();

        File jar = project.resolve("bin/Game.jar").toFile();
        PropertiesFile jad = new PropertiesFile(project.resolve("bin/Game.jad").toFile());
        assertEquals(String.valueOf(jar.length()), jad.getProperty("MIDlet-Jar-Size"));
        try (JarFile j = new JarFile(jar)) {
            // MIDlet-1 reads "name, icon, class", so the part at index 2 is the main class.
            assertEquals("game.Game", j.getManifest().getMainAttributes().getValue("MIDlet-1").split(", ")[2]);
            assertNotNull(j.getEntry("img/icon.txt"));
            // A class file starts with a four-byte magic and a two-byte minor version, then the
            // major version, which is 47 for level 1.3.
            DataInputStream c = new DataInputStream(j.getInputStream(j.getEntry("game/Game.class")));
            c.readInt();
            c.readUnsignedShort();
            assertEquals(47, c.readUnsignedShort());
        }
    }
}
