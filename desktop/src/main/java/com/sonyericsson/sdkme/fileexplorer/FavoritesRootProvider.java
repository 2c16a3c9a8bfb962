/*
 * Synchronises the children of an invisible root FileItem with the current favorites, using mark
 * and sweep. Every existing child is first marked missing. Each favorite that passes the filter
 * flags then either refreshes a matching child or is added as a new child. Children still marked
 * missing are removed at the end. Favorites on a file-system root get a drive-letter name.
 */
package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.common.DriveTypeChecker;
import com.sonyericsson.sdkme.fileexplorer.file.FileItem;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class FavoritesRootProvider implements FileItemRootProvider {

    /**
     * These are bit flags combined with |. The one-argument constructor uses 0x0001|0x0004|0x0008,
     * which is 0x000D.
     */
    public final static int INCLUDE_ALL = 0x0000;
    public final static int EXCLUDE_HIDDEN = 0x0001;
    public final static int EXCLUDE_FILES = 0x0002;
    public final static int EXCLUDE_NON_EXISTING = 0x0004;
    public final static int INCLUDE_ROOTS = 0x0008;

    private int filterOptions;
    private Favorites favorites;

    public FavoritesRootProvider(Favorites favorites) {
        this(favorites,
                EXCLUDE_HIDDEN | EXCLUDE_NON_EXISTING | INCLUDE_ROOTS);
    }

    public FavoritesRootProvider(Favorites favorites, int filterOptions) {
        this.favorites = favorites;
        this.filterOptions = filterOptions;
    }

    public void updateRoots(FileItem invisibleRoot) {
        FileItem[] children = invisibleRoot.getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].setExists(false);
        }
        Favorite[] favorites = this.favorites.getFavorites();
        File[] roots = File.listRoots();
        Set<String> rootSet = new HashSet<String>();
        for (int i = 0; i < roots.length; i++) {
            rootSet.add(roots[i].getAbsolutePath());
        }
        for (int i = 0; i < favorites.length; i++) {
            File file = favorites[i].getLocation();
            String path = file.getAbsolutePath();
            String name = favorites[i].getName();
            boolean isRoot = false;
            // A favorite counts as a root when its absolute path equals one returned by
            // File.listRoots, such as C:\ on Windows.
            if (rootSet.contains(path)) {
                isRoot = true;
            }
            // item type: 0 = unknown, 100 = file, 10 = directory
            int type = 0;
            if (file.isFile()) {
                type = FileItem.ITEM_FILE;
            }
            if (file.isDirectory()) {
                type = FileItem.ITEM_FOLDER;
            }
            if (isRoot) {
                try {
                    // The name becomes the first path character plus a colon, so C:\ shows as C:.
                    // The item is typed as a drive only for fixed, remote or removable drives
                    // other than A: and B:. Any exception is logged and this favorite is skipped.
                    name = path.charAt(0) + ":";
                    if ((DriveTypeChecker.GetDriveType(name.charAt(0)) == DriveTypeChecker.DRIVE_FIXED
                            || DriveTypeChecker.GetDriveType(name.charAt(0)) == DriveTypeChecker.DRIVE_REMOTE
                            || DriveTypeChecker.GetDriveType(name.charAt(0)) == DriveTypeChecker.DRIVE_REMOVABLE)
                            && !"A:".equals(name) && !"B:".equals(name)) {
                        type = FileItem.ITEM_DRIVE;
                    }
                } catch (Exception e) {
                    SDKPlugin.getInstance().getAssistant().log(
                            "FileItem got exception: " + e, 0);
                    continue;
                }
            }
            boolean exists = file.exists();
            boolean hidden = file.isHidden();
            // A favorite is dropped if any exclude flag matches, unless it is a root and
            // INCLUDE_ROOTS is set. With the default flags, a missing root is still kept.
            if (((filterOptions & EXCLUDE_HIDDEN) == EXCLUDE_HIDDEN && hidden)
                    || ((filterOptions & EXCLUDE_NON_EXISTING) == EXCLUDE_NON_EXISTING && !exists)
                    || ((filterOptions & EXCLUDE_FILES) == EXCLUDE_FILES && type == FileItem.ITEM_FILE)) {
                if (isRoot && (filterOptions & INCLUDE_ROOTS) == INCLUDE_ROOTS) {
                } else {
                    continue;
                }
            }
            if ("".equals(name)) {
                // An empty display name falls back to the location's path text.
                name = "" + favorites[i].getLocation();
            }
            FileItem item = new FileItem(invisibleRoot, name, path);
            boolean changedChild = true;
            // The loop stops at the first child equal to the new item and gives that child this
            // pass's existence flag, instead of adding a duplicate.
            for (int j = 0; j < children.length && changedChild; j++) {
                if (item.equals(children[j])) {
                    changedChild = false;
                    children[j].setExists(exists);
                }
            }
            if (changedChild) {
                item.setType(type);
                item.setExists(exists);
                invisibleRoot.addChild(item);
            }
        }
        // Only children present before this call are swept. Those still marked missing are
        // removed, including matched ones whose file no longer exists. Items added in this pass
        // stay even when their file is missing.
        for (int i = children.length - 1; i >= 0; i--) {
            if (!children[i].exists()) {
                invisibleRoot.removeChild(children[i]);
            }
        }
    }
}
