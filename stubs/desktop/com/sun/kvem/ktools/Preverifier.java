package com.sun.kvem.ktools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Stand-in for the emulator toolkit's preverifier (a native host program): copies the classes and
 * files of the input folder (the last argument) unchanged into the -d folder. Returns false (not
 * interrupted).
 */
public class Preverifier {
    public static boolean preverify(String[] args) throws ExecutionException {
        String out = null;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("-d")) {
                out = args[i + 1];
            }
        }
        Path from = new File(args[args.length - 1]).toPath();
        Path to = new File(out).toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new ExecutionException(e.getMessage());
        }
        return false;
    }
}
