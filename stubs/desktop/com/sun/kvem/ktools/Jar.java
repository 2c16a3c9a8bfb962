package com.sun.kvem.ktools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Stand-in for the emulator toolkit's jar tool on java.util.jar: "c[f][m] JAR [MANIFEST]
 * (-C DIR ENTRY)..." creates, "u[f] JAR (-C DIR ENTRY)..." updates; ENTRY "." is the whole folder.
 */
public class Jar {
    public static void jar(String[] args) throws ExecutionException {
        String cmd = args[0];
        File jar = new File(args[1]);
        int i = 2;
        try {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            Manifest manifest = null;
            if (cmd.startsWith("u")) {
                manifest = read(jar, entries);
            } else if (cmd.indexOf('m') >= 0) {
                try (InputStream in = new FileInputStream(args[i++])) {
                    manifest = new Manifest(in);
                }
            }
            for (; i + 2 < args.length && args[i].equals("-C"); i += 3) {
                add(new File(args[i + 1]), args[i + 2], entries);
            }
            write(jar, manifest, entries);
        } catch (IOException e) {
            throw new ExecutionException(e.getMessage());
        }
    }

    private static void add(File dir, String entry, Map<String, byte[]> entries) throws IOException {
        Path base = dir.toPath();
        Path start = base.resolve(entry).normalize();
        try (Stream<Path> files = Files.walk(start)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(p)) {
                    entries.put(base.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
                }
            }
        }
    }

    static Manifest read(File jar, Map<String, byte[]> entries) throws IOException {
        try (JarFile in = new JarFile(jar)) {
            for (JarEntry e : java.util.Collections.list(in.entries())) {
                if (!e.isDirectory() && !e.getName().equals(JarFile.MANIFEST_NAME)) {
                    try (InputStream s = in.getInputStream(e)) {
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        s.transferTo(b);
                        entries.put(e.getName(), b.toByteArray());
                    }
                }
            }
            return in.getManifest();
        }
    }

    static void write(File jar, Manifest manifest, Map<String, byte[]> entries) throws IOException {
        try (JarOutputStream out = manifest == null ? new JarOutputStream(new FileOutputStream(jar))
                : new JarOutputStream(new FileOutputStream(jar), manifest)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new JarEntry(e.getKey()));
                out.write(e.getValue());
                out.closeEntry();
            }
        }
    }

    /** Extracts the jar's files into the folder. */
    public static void extract(File jar, File dir) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        read(jar, entries);
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            File f = new File(dir, e.getKey());
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), e.getValue());
        }
    }
}
