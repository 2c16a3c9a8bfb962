/*
 * Pairs a file location with an optional display name, and getName falls back to the file's own
 * name when no name was given. Equality and hashing use only the absolute path, so two favorites
 * that name the same path differently count as one entry in hashed collections.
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

  public static Favorite forLocation(String path) {
    return new Favorite(new File(path));
  }

  public File getLocation() {
    return location;
  }

  public String getName() {
    return(name == null ? location.getName() : name);
  }

  @Override
  public boolean equals(Object object) {
    return (object instanceof Favorite
        && object != null ? getLocation().getAbsolutePath().equals(
        ((Favorite) object).getLocation().getAbsolutePath()) : false);
  }

  @Override
  public int hashCode() {
    return getLocation().getAbsolutePath().hashCode();
  }

  @Override
  public String toString() {
    return getLocation().getAbsolutePath() + "|" + getName();
  }
}
