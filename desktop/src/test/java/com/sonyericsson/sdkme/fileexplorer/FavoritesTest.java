/*
 * Points sdkhome at a temporary folder and saves a named folder favorite and a file favorite. It
 * checks that both are written to lib/settings.properties and that a fresh Favorites reads them
 * back, name included. After one is removed, another fresh Favorites must see only the other. The
 * finally block restores sdkhome and clears the settings.
 */
package com.sonyericsson.sdkme.fileexplorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sonyericsson.sdkme.common.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Favorite folders are saved as setting.favorites in the sdkhome and read back. */
class FavoritesTest {

    @Test
    void favoritesAreSavedInTheSettingsAndReadBack(@TempDir Path home) throws Exception {
        // settings.properties goes under lib, so that folder must exist first.
        Files.createDirectories(home.resolve("lib"));
        File apps = Files.createDirectories(home.resolve("apps")).toFile();
        File jar = Files.createFile(home.resolve("game.jar")).toFile();
        String old = System.getProperty("sdkhome");
        System.setProperty("sdkhome", home.toString());
        // Settings are cleared after sdkhome changes, so they are read from the temporary folder.
        Util.clearSettings();
        try {
            new Favorites("setting.favorites", "").addFavorites(
                    new Favorite[] { new Favorite(apps, "Apps"), Favorite.forLocation(jar.getPath()) });
            assertTrue(Files.readString(home.resolve("lib/settings.properties")).contains("setting.favorites="));

            // Each check below builds a new Favorites after clearSettings, so it sees what was
            // saved rather than the earlier instance.
            Util.clearSettings();
            Favorites readBack = new Favorites("setting.favorites", "");
            assertTrue(readBack.existsFavorite(apps.getPath()));
            assertTrue(readBack.existsFavorite(jar.getPath()));
            // getLocation is compared with the absolute file, so a favorite's location is held as
            // an absolute File.
            assertEquals("Apps", Arrays.stream(readBack.getFavorites())
                    .filter(f -> f.getLocation().equals(apps.getAbsoluteFile())).findFirst().get().getName());

            readBack.removeFavorites(new String[] { jar.getPath() });
            Util.clearSettings();
            Favorites afterRemove = new Favorites("setting.favorites", "");
            assertFalse(afterRemove.existsFavorite(jar.getPath()));
            assertTrue(afterRemove.existsFavorite(apps.getPath()));
        } finally {
            if (old == null) {
                System.clearProperty("sdkhome");
            } else {
                System.setProperty("sdkhome", old);
            }
            Util.clearSettings();
        }
    }
}
