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
import java.util.jar.JarFile;
import org.junit.jupiter.api.Test;

class BuildTest {

    private static String jarOf(String resource) {
        String url = BuildTest.class.getResource(resource).toString();
        return url.substring("jar:file:".length(), url.indexOf('!'));
    }

    /** src, res and bin/Game.jad give bin/Game.jar (classes at level 8, resources, manifest) and a jad with its size. */
    @Test
    void buildsTheJarAndAJadWithItsSize() throws Exception {
        KvemHome.get();
        Path project = Files.createTempDirectory("apps").resolve("Game");
        Files.createDirectories(project.resolve("src/game"));
        Files.createDirectories(project.resolve("res/img"));
        Files.createDirectories(project.resolve("bin"));
        Files.write(project.resolve("src/game/Game.java"), String.join("\n",
                "package game;",
                "import javax.microedition.lcdui.*;",
                "import javax.microedition.midlet.MIDlet;",
                "public class Game extends MIDlet {",
                "    protected void startApp() { Display.getDisplay(this).setCurrent(new Form(\"Game\")); }",
                "    protected void pauseApp() { }",
                "    protected void destroyApp(boolean unconditional) { }",
                "}").getBytes());
        Files.write(project.resolve("res/img/icon.txt"), "icon".getBytes());
        Files.write(project.resolve("bin/Game.jad"), String.join("\n",
                "MIDlet-1: Game, /img/icon.txt, game.Game",
                "MIDlet-Jar-URL: Game.jar",
                "MIDlet-Name: Game",
                "MIDlet-Vendor: Test",
                "MIDlet-Version: 1.0",
                "MicroEdition-Configuration: CLDC-1.1",
                "MicroEdition-Profile: MIDP-2.0").getBytes());
        Files.write(project.resolve("project.properties"),
                "platform: MIDP2\nconfiguration: CLDC1.1\nprofile: MIDP2.0\n".getBytes());
        ProjectSettings.getInstance().load(project.resolve("project.properties").toString());
        String api = jarOf("/javax/microedition/io/Connector.class") + File.pathSeparator
                + jarOf("/javax/microedition/midlet/MIDlet.class");

        new Build(project.resolve("bin/Game.jad").toFile(), api, true).build();

        File jar = project.resolve("bin/Game.jar").toFile();
        PropertiesFile jad = new PropertiesFile(project.resolve("bin/Game.jad").toFile());
        assertEquals(String.valueOf(jar.length()), jad.getProperty("MIDlet-Jar-Size"));
        try (JarFile j = new JarFile(jar)) {
            assertEquals("game.Game", j.getManifest().getMainAttributes().getValue("MIDlet-1").split(", ")[2]);
            assertNotNull(j.getEntry("img/icon.txt"));
            DataInputStream c = new DataInputStream(j.getInputStream(j.getEntry("game/Game.class")));
            c.readInt();
            c.readUnsignedShort();
            assertEquals(52, c.readUnsignedShort());
        }
    }
}
