/*
 * Holds one favorite: a file location plus an optional display name. Equality and hashing use only
 * the absolute path, so two entries that differ only in name are equal. toString gives the
 * path|name text that Favorites stores and parses.
 */
package com.sonyericsson.sdkme.fileexplorer;

import java.io.File;

public class Favorite {
    private File location;
    private String name;

    public Favorite(File location) {
        this(location, null);
    }

    public Favorite(File location, String name) {
        this.location = location;
        this.name = name;
    }

    public static Favorite forLocation(String location) {
        return new Favorite(new File(location));
    }

    public File getLocation() {
        return location;
    }

    public String getName() {
        // With no name, the file's last path element is shown, e.g. /opt/apps gives apps, and a
        // root path gives an empty string.
        if (name == null) {
            return location.getName();
        } else {
            return name;
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof Favorite)) {
            return false;
        }
        if (o == null) {
            return false;
        }
        return getLocation().getAbsolutePath().equals(
                ((Favorite) o).getLocation().getAbsolutePath());
    }

    public int hashCode() {
        return getLocation().getAbsolutePath().hashCode();
    }

    public String toString() {
        return getLocation().getAbsolutePath() + "|" + getName();
    }
}
