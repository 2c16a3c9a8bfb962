package com.sun.kvem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * The toolkit home of the tests: a copy of the stand-in toolkit home stubs/kvem-home in a
 * temporary folder, set as -Dtoolkit.home before the toolkit's directory table loads (once for the test JVM).
 */
public final class KvemHome {
    private static Path home;

    private KvemHome() {
    }

    public static synchronized Path get() {
        if (home == null) {
            try {
                Path source = Paths.get("../stubs/kvem-home");
                Path target = Files.createTempDirectory("kvem-home");
                try (Stream<Path> files = Files.walk(source)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        Path to = target.resolve(source.relativize(p).toString());
                        if (Files.isDirectory(p)) {
                            Files.createDirectories(to);
                        } else {
                            Files.copy(p, to);
                        }
                    }
                }
                Files.createDirectories(target.resolve("appdb"));
                System.setProperty("toolkit.home", target.toString());
                home = target;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return home;
    }
}
