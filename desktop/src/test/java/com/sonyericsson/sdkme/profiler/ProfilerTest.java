/*
 * Runs a profiling session from start to end. HandsetCommands installs a MIDlet from a jar that
 * holds only a manifest and starts it with profiling on. A background thread accepts the
 * Profiler's connection on port 6086 and serves it with ProfilerStreamer. The test reads the
 * method map from Profiler.start, sends an exclusion list, then replays pause, resume and stop and
 * waits for the parser's tree to fill. It then drops the link, waits for the parsing thread to
 * end, saves the tree and checks the saved rows.
 */
package com.sonyericsson.sdkme.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.CommandIntelligence;
import com.sonyericsson.sdkme.tools.Midlet;

import standin.handset.HandsetCommands;
import standin.handset.ProfilerStreamer;

/**
 * A MIDlet started with profiling on the handset stand-in streams its calls on the
 * profiling port; the Profiler reads the method mappings, sends the exclusion list the filter
 * dialog makes, builds the method tree from the events and saves it.
 */
class ProfilerTest
{
    @Test
    void buildsAndSavesTheMethodTreeOfAProfiledMidlet() throws Exception
    {
        HandsetCommands handset = new HandsetCommands("K750i", "JP-7");
        // The MIDlet-1 value follows the MIDP form of name, icon and class, so the MIDlet runs
        // game.Main.
        handset.handle(install("Game", "Game, /icon.png, game.Main"));
        // The reply's instance attribute is "1", and the pause, resume and stop nodes below
        // address the MIDlet by that value.
        SimpleNode started = handset.handle(CommandIntelligence.getInstance().handleProfile("1", "1", ""));
        assertEquals("1", started.getAttribute("instance"));

        // EventParser's port is fixed: a program of this machine that holds it (a running Connection
        // Proxy) leaves this test out.
        ServerSocket bound = null;
        try
        {
            // The socket is bound to localhost with a backlog of 1, since only the Profiler
            // connects; a BindException leaves bound null.
            bound = new ServerSocket(6086, 1, InetAddress.getByName("localhost"));
        }
        catch (BindException e)
        {
        }
        // assumeTrue aborts rather than fails, so a busy port skips the test.
        assumeTrue(bound != null, "port 6086 is in use");
        // try-with-resources closes the listening socket however the test ends, which frees the
        // fixed port for later runs.
        try (ServerSocket port = bound)
        {
            // A one-element array lets the lambda hand the accepted socket back to this thread,
            // which closes it later to cut the link.
            Socket[] accepted = new Socket[1];
            Thread device = new Thread(() -> {
                try (Socket s = port.accept())
                {
                    accepted[0] = s;
                    // Any exception, including the one the forced close causes, is swallowed so
                    // the thread just ends.
                    ProfilerStreamer.serveWaiting(s.getInputStream(), s.getOutputStream());
                }
                catch (Exception e)
                {
                }
            });
            device.start();

            Profiler profiler = new Profiler(new Midlet("Game", "1").addEntryPoint("Game", "1"));
            Map<Integer, String> methods = profiler.start();
            // Index 3 is the key the exclusion list below names.
            assertEquals("game.Main.pauseApp()V", methods.get(3));
            // The filter dialog's list: the unchecked methods, then 0.
            profiler.sendExclusionList(Arrays.asList(3, 0));
            handset.handle(node("pause", "instance", "1"));
            handset.handle(node("resume", "instance", "1"));
            handset.handle(node("stop", "instance", "1"));
            // This waits at most 100 × 50 ms = 5 s for the root to have three children (init,
            // startApp, destroyApp). It does not fail by itself; the assertions on the saved file
            // do.
            for (int i = 0; i < 100 && profiler.parser.root.getChildren().size() < 3; i++)
            {
                Thread.sleep(50);
            }
            // The link drops: the parsing thread ends by itself instead of spinning on the closed
            // stream until stop().
            accepted[0].close();
            // This waits up to another 5 s for no thread to be inside ParseExecutor.
            for (int i = 0; i < 100 && parsing(); i++)
            {
                Thread.sleep(50);
            }
            assertFalse(parsing());
            profiler.stop();
            // The temporary file is deleted once its lines are read.
            File saved = Files.createTempFile("game", ".prf").toFile();
            profiler.saveDataToFile(saved);
            List<String> lines = Files.readAllLines(saved.toPath());
            saved.delete();
            // The bounded join keeps a stuck device thread from hanging the test.
            device.join(5000);

            assertTrue(lines.get(0).startsWith("index\tparent\tdepth\tfunction name\tcount"));
            // The file holds the header plus one row for each of the three called methods; on
            // failure the message prints them all.
            assertEquals(4, lines.size(), lines.toString());
            String tree = String.join("\n", lines);
            assertTrue(tree.contains(" 0 1 game.Main.<init> 1 "), tree);
            // startApp counts 2 because it runs at launch and again on resume, while pauseApp is
            // left out because index 3 was excluded.
            assertTrue(tree.contains(" 0 1 game.Main.startApp 2 "), tree);
            assertTrue(tree.contains(" 0 1 game.Main.destroyApp 1 "), tree);
            assertFalse(tree.contains("pauseApp"), tree);
        }
    }

    /**
     * This scans every live thread's stack and is true while any frame belongs to the nested
     * ParseExecutor class of Profiler.
     */
    private static boolean parsing()
    {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("Profiler$ParseExecutor")));
    }

    private static SimpleNode node(String name, String attribute, String value)
    {
        SimpleNode n = new SimpleNode(name);
        n.addAttribute(attribute, value);
        return n;
    }

    /**
     * This builds an install request whose jar child carries the bytes of a jar that holds only
     * the manifest written here.
     */
    private static SimpleNode install(String name, String midlet1) throws Exception
    {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("MIDlet-Name", name);
        manifest.getMainAttributes().putValue("MIDlet-1", midlet1);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, manifest).close();
        SimpleNode jarNode = new SimpleNode("jar");
        jarNode.addData(jar.toByteArray());
        SimpleNode request = new SimpleNode("install");
        request.addChild(jarNode);
        return request;
    }
}
