package com.sun.kvem.environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;

/**
 * Stand-in for the emulator toolkit's pluggable API, read from a jar manifest: API (id),
 * API-Specification-Version, API-Name, API-Type (0 configuration, 1 profile, else optional),
 * API-Level (flags), API-Platforms ("PLATFORM TYPE, ..."), API-Dependencies ("ID VERSION, ...").
 */
public class PluggableAPI {
    public static final String[] PLATFORM_TYPE_STRINGS = {"mandatory", "optional", "additional", "default"};
    private final File file;
    private final Attributes a;

    PluggableAPI(File file, Attributes attributes) {
        this.file = file;
        this.a = attributes;
    }

    public String getID() {
        return a.getValue("API");
    }

    public String getName() {
        return a.getValue("API-Name");
    }

    public File getFile() {
        return file;
    }

    public int getType() {
        return Integer.parseInt(a.getValue("API-Type") == null ? "2" : a.getValue("API-Type").trim());
    }

    public Version getSpecificationVersion() {
        return Version.parse(a.getValue("API-Specification-Version"));
    }

    public Level getLevel() {
        return new Level(Integer.parseInt(a.getValue("API-Level") == null ? "0" : a.getValue("API-Level").trim()));
    }

    public List getPlatformTypes() {
        List<PlatformType> list = new ArrayList<>();
        for (String[] pair : pairs("API-Platforms")) {
            list.add(new PlatformType(pair[0], java.util.Arrays.asList(PLATFORM_TYPE_STRINGS).indexOf(pair[1])));
        }
        return list;
    }

    public List getDependencies() {
        List<Dependency> list = new ArrayList<>();
        for (String[] pair : pairs("API-Dependencies")) {
            list.add(new Dependency(pair[0], Version.parse(pair[1])));
        }
        return list;
    }

    private List<String[]> pairs(String name) {
        List<String[]> list = new ArrayList<>();
        String value = a.getValue(name);
        if (value != null) {
            for (String item : value.split(",")) {
                String[] pair = item.trim().split("\\s+");
                if (pair.length == 2) {
                    list.add(pair);
                }
            }
        }
        return list;
    }

    public static class Version {
        private final int[] parts = new int[3];

        static Version parse(String s) {
            if (s == null) {
                return null;
            }
            Version v = new Version();
            String[] p = s.trim().split("\\.");
            for (int i = 0; i < p.length && i < 3; i++) {
                v.parts[i] = Integer.parseInt(p[i]);
            }
            return v;
        }

        public int getMajor() {
            return parts[0];
        }

        public int getMinor() {
            return parts[1];
        }

        public int getSub() {
            return parts[2];
        }
    }

    public static class Level {
        private final int flags;

        Level(int flags) {
            this.flags = flags;
        }

        public int getFlags() {
            return flags;
        }
    }

    public static class PlatformType {
        private final String platform;
        private final int type;

        PlatformType(String platform, int type) {
            this.platform = platform;
            this.type = type;
        }

        public String getPlatform() {
            return platform;
        }

        public int getType() {
            return type;
        }
    }

    public static class Dependency {
        private final String id;
        private final Version version;

        Dependency(String id, Version version) {
            this.id = id;
            this.version = version;
        }

        public String getID() {
            return id;
        }

        public Version getVersion() {
            return version;
        }
    }
}
