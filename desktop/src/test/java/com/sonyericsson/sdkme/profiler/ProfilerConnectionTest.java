/*
 * Plays the device end of a profiler link on localhost port 6086 for ProfilerConnection. The
 * device answers the first short with its own, sends the method table, and then reads the
 * exclusion list up to a 0. It then sends a fixed event stream and waits for the PC to close. The
 * first test checks the method map, what the device received, and the report lines. The second
 * checks that connect refuses a version of 0x0200. The third splits one event's timestamp across
 * two writes 200 ms apart.
 */
package com.sonyericsson.sdkme.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The device side of port 6086 (on loopback) answers the version, sends
 * its method table and a stream of call events; ProfilerConnection sends the exclusions, builds
 * the method tree and writes it as a .prf report.
 */
class ProfilerConnectionTest {

    /**
     * Runs after the device has read the PC's first short; it sends the device's version and
     * whatever follows it.
     */
    interface DeviceSide {
        void run(DataInputStream in, DataOutputStream out) throws IOException;
    }

    /**
     * Accepts one connection and records the PC's first short and each exclusion id up to and
     * including the 0. After sending the events it blocks in read() until the PC disconnects. An
     * IOException just ends it, returning what was recorded so far.
     */
    private static CompletableFuture<List<Short>> device(ServerSocket server, DeviceSide side) {
        return CompletableFuture.supplyAsync(() -> {
            List<Short> received = new ArrayList<>();
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                received.add(in.readShort());
                side.run(in, out);
                // The exclusion list, up to its terminating 0.
                short id;
                do {
                    id = in.readShort();
                    received.add(id);
                } while (id != 0);
                sendEvents(out);
                in.read();
            } catch (IOException e) {
                // the PC side closed
            }
            return received;
        });
    }

    /**
     * A table entry is index, byte length, then UTF-8 name bytes; a 0 short written after the
     * entries ends the table.
     */
    private static void method(DataOutputStream out, int index, String name) throws IOException {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        out.writeShort(index);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    private static void event(DataOutputStream out, int id, int methodId, long time) throws IOException {
        // The event type sits in the top three bits; for example, 4 << 13 is 0x8000 and 7 << 13 is
        // 0xE000, and writeShort keeps the low 16 bits.
        out.writeShort(id << 13);
        out.writeShort(methodId);
        out.writeInt((int) time);
    }

    private static void sendEvents(DataOutputStream out) throws IOException {
        event(out, 4, 1, 10); // INVOKE run
        event(out, 6, 1, 5); // ENTRY run: the same call
        event(out, 4, 2, 20); // INVOKE work
        event(out, 7, 2, 7); // EXIT work
        event(out, 4, 2, 4); // INVOKE work again from run
        event(out, 7, 2, 1); // EXIT work
        event(out, 7, 1, 2); // EXIT run
        // Nine events in all, seven timed ones, THREAD and the end marker, which is why the test
        // calls readEvent nine times.
        out.writeShort(1 << 13); // THREAD: no time field
        out.writeShort(0);
        out.writeShort(0xFFFF); // end marker
        out.writeShort(0);
        out.writeInt(0xFFFFFFFF);
        out.flush();
    }

    @Test
    void buildsTheMethodTreeFromTheEventStreamAndWritesTheReport(@TempDir Path dir) throws Exception {
        try (ServerSocket server = new ServerSocket(6086, 1, InetAddress.getByName("localhost"))) {
            CompletableFuture<List<Short>> device = device(server, (in, out) -> {
                out.writeShort(258);
                method(out, 1, "a.B.run()V");
                method(out, 2, "a.B.work(I)V");
                out.writeShort(0);
                out.flush();
            });
            ProfilerConnection connection = new ProfilerConnection();
            Map<Integer, String> methods = connection.connect();
            assertEquals(Map.of(1, "a.B.run()V", 2, "a.B.work(I)V"), methods);
            // The list includes its terminating 0, which is where the device stops reading
            // exclusions.
            connection.sendExclusions(List.of(5, 0));
            for (int i = 0; i < 9; i++) {
                connection.readEvent();
            }
            File report = dir.resolve("run.prf").toFile();
            connection.writeReport(report);
            connection.disconnect();

            // 257 is the PC's first short, and 5 and 0 are the exclusions just sent.
            assertEquals(List.of((short) 257, (short) 5, (short) 0), device.get(10, TimeUnit.SECONDS));
            List<String> lines = Files.readAllLines(report.toPath());
            assertTrue(lines.get(0).startsWith("index\tparent\tdepth\tfunction name\tcount"));
            // run: 10 + 5 + 2 of its own, 49 with work; work: called twice, 20 + 7 + 4 + 1.
            assertEquals(List.of("1 0 1 a.B.run 1 17 17 0 49 49 0 0 0 0 0 ",
                    "2 1 2 a.B.work 2 32 32 0 32 32 0 0 0 0 0 "), lines.subList(1, lines.size()));
        }
    }

    @Test
    void refusesADeviceWithAnotherProtocolVersion() throws Exception {
        try (ServerSocket server = new ServerSocket(6086, 1, InetAddress.getByName("localhost"))) {
            device(server, (in, out) -> {
                // 0x0200 is 512, the number the refusal message must carry in parentheses.
                out.writeShort(0x0200);
                out.flush();
            });
            ProfilerConnection connection = new ProfilerConnection();
            // This device future is not awaited; its thread ends with an IOException when
            // disconnect closes the socket.
            IOException e = assertThrows(IOException.class, connection::connect);
            assertTrue(e.getMessage().contains("(512)"), e.getMessage());
            connection.disconnect();
        }
    }

    @Test
    void readsATimestampThatArrivesInTwoPieces() throws Exception {
        try (ServerSocket server = new ServerSocket(6086, 1, InetAddress.getByName("localhost"))) {
            CompletableFuture<Void> device = CompletableFuture.runAsync(() -> {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    in.readShort();
                    out.writeShort(258);
                    method(out, 1, "a.B.run()V");
                    out.writeShort(0);
                    out.flush();
                    // Skips exclusion ids up to the terminating 0.
                    while (in.readShort() != 0) {
                    }
                    out.writeShort(4 << 13); // INVOKE run
                    out.writeShort(1);
                    // The timestamp's bytes 0, 0, 0, 10 make 10; only the first two arrive before
                    // the pause, so readEvent must keep reading until all four bytes are in.
                    out.write(new byte[] { 0, 0 }); // the first half of the timestamp
                    out.flush();
                    Thread.sleep(200);
                    out.write(new byte[] { 0, 10 });
                    out.flush();
                    in.read();
                } catch (Exception e) {
                    // the PC side closed
                }
            });
            ProfilerConnection connection = new ProfilerConnection();
            connection.connect();
            connection.sendExclusions(List.of(0));
            connection.readEvent();
            connection.disconnect();
            // Waiting here makes the test fail rather than hang if the device thread never
            // finishes.
            device.get(10, TimeUnit.SECONDS);
        }
    }
}
