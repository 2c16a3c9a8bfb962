package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.proxy.SdkHomeFixture;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.sonyericsson.sdkme.testutil.ToolRun;

/**
 * UEITool's main, in its own JVM, against the running Connection Proxy and the handset stand-in.
 * A started MIDlet runs until it is stopped on the handset.
 */
class UEIToolHandsetTest extends AgainstHandset
{
    private static final String WATCHED = "Waiting for KVM to stop ...run kdwp?=false";

    private static boolean running()
    {
        return rig.handsetCommand("instances").getChildren().hasNext();
    }

    @Test
    void jamInstallsListsAndRemoves() throws Exception
    {
        File jad = HandsetRig.suite(dir);
        assertTrue(rig.uei("-Xjam:install=" + jad).output.contains("\"install\" must be accompanied by \"force\""));
        String installed = rig.uei("-Xjam:install=" + jad, "-Xjam:force").output;
        String id = installed.replaceAll("(?s).*Game \\(ID: (\\d+)\\).*", "$1");
        assertTrue(installed.contains("Installation done."), installed);
        String jarUrl = new File(dir.toFile(), "Game.jar").toURI().toString();
        assertTrue(rig.uei("-Xjam:install=" + jarUrl, "-Xjam:force").output.contains("Game (ID: " + id + ")"));

        String list = rig.uei("-Xjam:list").output;
        assertTrue(list.contains("[" + id + "]\n  Name: Game\n  Vendor: Test\n  Version: 1.0"), list);
        assertTrue(rig.uei("-Xjam:storageNames").output.contains("Game-Game: " + id + "-1"));
        ToolRun remove = rig.uei("-Xjam:remove=" + id);
        assertEquals(0, remove.exitCode, remove.output);
        assertFalse(rig.uei("-Xjam:list").output.contains("Name: Game"));
    }

    @Test
    void runAndTransientCopyTheHandsetOutputUntilTheMidletStops() throws Exception
    {
        File jad = HandsetRig.suite(dir);
        rig.uei("-Xjam:install=" + jad, "-Xjam:force");
        HandsetRig.Running run = rig.startUei("-Xjam:run=Game");
        assertTrue(run.await("Started Game (game.Main)").contains("Started Game (game.Main)"), run.output());
        rig.handsetCommand("stop");
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.await("Stopped Game").contains("Stopped Game"), run.output());

        HandsetRig.Running once = rig.startUei("-Xjam:transient=" + new File(dir.toFile(), "Game.jar"));
        assertTrue(once.await("Started Game").contains("Started Game"), once.output());
        rig.handsetCommand("stop");
        assertEquals(0, once.exitCode(), once.output());
        assertTrue(once.await("Removed Game").contains("Removed Game"), once.output());
        rig.uei("-Xjam:remove=all");
    }

    /**
     * An IDE launch packs a temporary suite and serves the MIDlet's class to the handset; a debug
     * launch also starts the device's KDWP proxy, and the debugger reaches the handset's VM.
     */
    @Test
    void ideAndDebugLaunchesServeTheClassAndBridgeTheDebugger() throws Exception
    {
        File jad = HandsetRig.suite(dir);
        Path classes = Files.createDirectories(dir.resolve("classes/game"));
        // a class of one SSTCP segment: one of several segments at times reaches the handset cut
        // short, when the class server closes right after writing it (the proxy's bridge)
        byte[] main = Files.readAllBytes(Paths.get("target/classes/com/sonyericsson/sdkme/io/eslip/Stoppable.class"));
        Files.write(classes.resolve("Main.class"), main);
        String cp = dir.resolve("classes").toString();

        HandsetRig.Running ide = rig.startUei("-Xdevice:" + HandsetRig.DEVICE, "-Xdescriptor:" + jad, "-classpath", cp, "game.Main");
        String loaded = "loaded game/Main.class from the PC: " + main.length + " bytes, cafebabe";
        assertTrue(ide.await(loaded).contains(loaded), ide.output());
        rig.handsetCommand("stop");
        assertEquals(0, ide.exitCode(), ide.output());

        int address = HandsetRig.freePort();
        HandsetRig.Running debug = rig.startUei("-Xdevice:" + HandsetRig.DEVICE, "-Xdebug",
                "-Xrunjdwp:transport=dt_socket,server=y,address=" + address, "-Xdescriptor:" + jad, "-classpath", cp, "game.Main");
        assertTrue(debug.await("KDWP proxy stand-in: debugger on port " + address).contains("VM at 127.0.0.1:" + rig.kdwpPort),
                debug.output());
        try (Socket debugger = new Socket("127.0.0.1", address))
        {
            SdkHomeFixture.assertKdwpAnswers(debugger);
        }
        assertTrue(debug.await(loaded).contains(loaded), debug.output());
        rig.handsetCommand("stop");
        assertEquals(0, debug.exitCode(), debug.output());
    }

    /** UEITool killed while its MIDlet runs: the watchdog runs bin/ejava.cmd stop, which stops it. */
    @Test
    void watchdogStopsTheMidletWhenTheToolDies() throws Exception
    {
        rig.uei("-Xjam:install=" + HandsetRig.suite(dir), "-Xjam:force");
        int supervising = rig.logLines(WATCHED);
        HandsetRig.Running run = rig.startUei("-Xjam:run=Game");
        // UEITool logs this once its watchdog has connected
        for (int i = 0; i < 150 && rig.logLines(WATCHED) == supervising; i++)
        {
            Thread.sleep(100);
        }
        assertTrue(running(), run.output());
        run.process.destroyForcibly().waitFor();
        for (int i = 0; i < 150 && running(); i++)
        {
            Thread.sleep(100);
        }
        assertFalse(running(), "the watchdog's stop reached the handset");
        rig.uei("-Xjam:remove=all");
    }
}
