package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.common.DriveTypeChecker;
import com.sonyericsson.sdkme.fileexplorer.item.FileEntry;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds root entries from a Favorites set, filtered by the flag bits below.
 */
public class FavoritesRootProvider implements FileItemRootProvider {

  /** Show all favorites. */
  public static final int INCLUDE_ALL = 0;
  /** Exclude any favorites pointing at a hidden file or directory. */
  public static final int EXCLUDE_HIDDEN = 1;
  /** Exclude any favorites pointing at a directory. */
  public static final int EXCLUDE_FILES = 2;
  /** Exclude any favorites pointing away from existing paths. */
  public static final int EXCLUDE_NON_EXISTING = 4;
  /** Include roots - this overrides exclude distinctions above. */
  public static final int INCLUDE_ROOTS = 8;

  private int flags;
  private Favorites favorites;

  /**
   * Create a FavoritesRootProvider based on a favorites and using the default
   * favorites filter flags.
   */
  public FavoritesRootProvider(Favorites favorites) {
    // Default flags are 1|4|8 = 13: hide hidden and missing locations, but always show filesystem
    // roots.
    this(favorites, EXCLUDE_HIDDEN | EXCLUDE_NON_EXISTING | INCLUDE_ROOTS);

  }

  /**
   * Create a FavoritesRootProvider based on a favorites with the specified
   * favorites filter flags.
   */
  public FavoritesRootProvider(Favorites favorites, int flags) {
    this.favorites = favorites;
    this.flags = flags;
  }

  @Override
  public void updateRoots(FileEntry root) {
    // Post flag: removed favorites

    FileEntry[] existingChildren = root.listChildren();
    for (int i = 0; i < existingChildren.length; i++) {
      // Every current child is marked absent; those still absent after the loop are removed at the
      // end.
      existingChildren[i].setPresent(false);
    }

    // Look for favorites and add or update any existing entry
    Favorite[] currentFavorites = favorites.getFavorites();
    File[] fsRoots = File.listRoots();
    Set availableRoots = new HashSet();
    for (int i = 0; i < fsRoots.length; i++) {
      // Absolute paths of the filesystem roots, used to spot favorites that are a root.
      availableRoots.add(fsRoots[i].getAbsolutePath());
    }
    for (int i = 0; i < currentFavorites.length; i++) {
      File location = currentFavorites[i].getLocation();
      String locationPath = location.getAbsolutePath();
      String locationName = currentFavorites[i].getName();

      boolean isFileSystemRoot = false;
      int fileSystemRootType = 0;

      if (availableRoots.contains(locationPath)) {
        isFileSystemRoot = true;
      }

      // 100 marks a file, 10 a directory
      if (location.isFile()) {
        fileSystemRootType = 100;
      }
      // A path that is neither file nor directory, such as a missing one, keeps kind 0.
      if (location.isDirectory()) {
        fileSystemRootType = 10;
      }

      try {
        if (isFileSystemRoot) {
          // A root is labelled by its first character and a colon, e.g. "C:\" becomes "C:".
          locationName = locationPath.charAt(0) + ":";

          // Drives of type 2, 3 and 4 get no kind, except A: and B:
          if (((DriveTypeChecker.getDriveType(locationName.charAt(0)) == 3)
              || (DriveTypeChecker.getDriveType(locationName.charAt(0)) == 4)
              || (DriveTypeChecker.getDriveType(locationName.charAt(0)) == 2))
              && !locationName.equals("A:") && !locationName.equals("B:")) {
            fileSystemRootType = 0;
          }
        }
      } catch (Exception exc) {
        SDKPlugin.getInstance().getAssistant().log(
            "FileItem got exception: " + exc, 0);
        // An exception while inspecting the drive skips only this favorite.
        continue;
      }

      // if favorite exists
      boolean exists = location.exists();
      // A favorite is shown when it passes every enabled exclude, or when it is a filesystem root
      // and INCLUDE_ROOTS is set.
      boolean hidden = location.isHidden();

      // Apply roots filtering
      if ((((flags & EXCLUDE_HIDDEN) != EXCLUDE_HIDDEN || !hidden)
          && ((flags & EXCLUDE_NON_EXISTING) != EXCLUDE_NON_EXISTING || exists)
          && ((flags & EXCLUDE_FILES) != EXCLUDE_FILES || fileSystemRootType == 100))
          || (isFileSystemRoot && (flags
              & INCLUDE_ROOTS) == INCLUDE_ROOTS)) {

        // An empty name falls back to the location's path text.
        if ("".equals(locationName)) {
          locationName = "" + currentFavorites[i].getLocation();
        }

        FileEntry newRoot = new FileEntry(root, locationName, locationPath);
        // See if the model already has this item
        boolean newEntry = true;
        // The search stops at the first child equal to the new entry by FileEntry.equals.
        for (int j = 0; j < existingChildren.length && newEntry; j++) {
          if (newRoot.equals(existingChildren[j])) {
            newEntry = false;

            // A matched child survives the sweep below only if its location exists.
            existingChildren[j].setPresent(exists);

          }
        }
        if (newEntry) {
          newRoot.setKind(fileSystemRootType);
          newRoot.setPresent(exists);
          // New children are added after the snapshot was taken, so the sweep never removes them,
          // even when not present.
          root.addChild(newRoot);

        }
      }
    }
    // Remove non-displayed children
    for (int i = existingChildren.length - 1; i >= 0; i--) {
      if (!existingChildren[i].isPresent()) {
        root.removeChild(existingChildren[i]);
      }
    }
  }
}
