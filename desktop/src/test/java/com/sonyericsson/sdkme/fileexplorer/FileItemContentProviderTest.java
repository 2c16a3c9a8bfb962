/*
 * Builds a temporary folder of archives, text files and subfolders, makes it a favorite FileItem
 * under an empty root, and checks what FileItemContentProvider lists for that tree.
 * ViewFilterMidlet keeps archives and folders. While the MIDlet filter is set, hasChildren counts
 * only archives; once it is removed, any entry counts. A later getChildren call picks up a file
 * that has been replaced by a folder.
 */
package com.sonyericsson.sdkme.fileexplorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sonyericsson.sdkme.fileexplorer.file.FileItem;
import com.sonyericsson.sdkme.fileexplorer.filter.ViewFilterMidlet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file explorer's tree content under the all/only-MIDlets filter, on a folder made here. */
class FileItemContentProviderTest {

    @TempDir
    Path dir;

    @Test
    void midletFilterKeepsArchivesAndTheFoldersThatHoldThem() throws Exception {
        Files.createFile(dir.resolve("game.jar"));
        Files.createFile(dir.resolve("readme.txt"));
        Files.createDirectories(dir.resolve("suite"));
        // The upper-case extension still counts, since suite is expected to have children under
        // the MIDlet filter.
        Files.createFile(dir.resolve("suite/game.JAD"));
        Files.createDirectories(dir.resolve("docs"));
        Files.createFile(dir.resolve("docs/notes.txt"));

        FileItem favorite = favorite();

        FileItemContentProvider provider = new FileItemContentProvider();
        // getElements of the root yields its one child, the favorite.
        assertEquals(List.of(favorite), Arrays.asList(provider.getElements(favorite.getParent())));

        // docs stays even though it holds only a text file, and readme.txt is dropped, so the
        // shown entries are docs, game.jar and suite.
        Object[] shown = new ViewFilterMidlet().filter(null, favorite, provider.getChildren(favorite));
        assertEquals(List.of("docs", "game.jar", "suite"),
                Arrays.stream(shown).map(Object::toString).sorted().collect(Collectors.toList()));

        FileItem docs = child(favorite, "docs");
        FileItem suite = child(favorite, "suite");
        // The view starts with the MIDlet filter: a folder without archives shows no expand marker.
        assertFalse(provider.hasChildren(docs));
        assertTrue(provider.hasChildren(suite));
        assertFalse(provider.hasChildren(child(favorite, "game.jar")));

        provider.removeMIDletFilter();
        assertTrue(provider.hasChildren(docs));
        provider.setMIDletFilter();
        assertFalse(provider.hasChildren(docs));
    }

    @Test
    void fileReplacedByAFolderIsListedAsAFolderOnTheNextRead() throws Exception {
        Files.createFile(dir.resolve("x"));
        FileItem favorite = favorite();
        FileItemContentProvider provider = new FileItemContentProvider();
        // getChildren fills the favorite's children, which child() then searches.
        provider.getChildren(favorite);
        assertFalse(provider.hasChildren(child(favorite, "x")));

        Files.delete(dir.resolve("x"));
        Files.createDirectories(dir.resolve("x"));
        Files.createFile(dir.resolve("x/game.jar"));
        // A second getChildren reads the folder again instead of keeping x as a file.
        provider.getChildren(favorite);
        assertEquals(FileItem.ITEM_FOLDER, child(favorite, "x").getType());
        assertTrue(provider.hasChildren(child(favorite, "x")));
    }

    /** The folder made here, as a favorite under the tree's root. */
    private FileItem favorite() {
        // The root has an empty name; the favorite's display name is apps and its path is the
        // temporary folder.
        FileItem root = new FileItem(null, "");
        FileItem favorite = new FileItem(root, "apps", dir.toString());
        // The type is set here so the provider treats the favorite as a folder.
        favorite.setType(FileItem.ITEM_FOLDER);
        root.addChild(favorite);
        return favorite;
    }

    private static FileItem child(FileItem parent, String name) {
        // get() throws NoSuchElementException when no child has the name.
        return Arrays.stream(parent.getChildren()).filter(c -> c.getName().equals(name)).findFirst().get();
    }
}
