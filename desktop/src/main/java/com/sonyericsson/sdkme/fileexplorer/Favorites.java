/*
 * Keeps a set of favorites and persists it as one setting string, with each entry written as
 * path|name and entries joined by the platform path separator. setFavoritesFromProperty parses
 * that text, and favoritesAsPropertyValue builds it. Mutators call fireChangedEvent, which
 * rewrites the whole setting when a key was given. The array-taking methods write once, after all
 * items.
 */
package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.common.Util;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

public class Favorites {

    /**
     * Duplicates collapse by path, and add keeps an entry that is already there, so re-adding a
     * path under a new name leaves the old name. Iteration order, and so the stored order, is
     * unspecified.
     */
    private HashSet<Favorite> favorites = new HashSet<Favorite>();
    private String settingWhereToStoreFavorites = null;
    private String defaultFavorites;

    private static Favorites defaultInstance;
    static {
        // The default entry is a folder relative to the SDK home, with a fixed display name.
        String defaultFavorites = new File(Util.getSdkHome(), "../WTK2/apps")
                .getAbsolutePath()
                + "|WTK application folder";
        defaultInstance = new Favorites("setting.favorites", defaultFavorites);
    }

    public static Favorites getDefaultInstance() {
        return defaultInstance;
    }

    public Favorites(String settingWhereToStoreFavorites, String defaultFavorites) {
        this.settingWhereToStoreFavorites = settingWhereToStoreFavorites;
        this.defaultFavorites = defaultFavorites;
        // With a null key, nothing is read or written, and the defaults are used as they are.
        String favorites = settingWhereToStoreFavorites != null
                ? Util.getSetting(settingWhereToStoreFavorites, defaultFavorites)
                : defaultFavorites;
        setFavoritesFromProperty(favorites);
    }

    /**
     * Replaces the favorites with the defaults given at construction.
     */
    public void resetFavorites() {
        setFavoritesFromProperty(defaultFavorites);
    }

    public void addFavorite(Favorite favorite) {
        addFavorite(favorite, true);
    }

    private void addFavorite(Favorite favorite, boolean throwEvent) {
        // rejects null favorites
        favorite.toString();
        favorites.add(favorite);
        if (throwEvent) {
            fireChangedEvent();
        }
    }

    public void addFavorites(Favorite[] favorites) {
        for (int i = 0; i < favorites.length; i++) {
            addFavorite(favorites[i], false);
        }
        fireChangedEvent();
    }

    public void removeFavorite(String favorite) {
        removeFavorite(favorite, true);
    }

    public void removeFavorites(String[] favorites) {
        for (int i = 0; i < favorites.length; i++) {
            removeFavorite(favorites[i], false);
        }
        fireChangedEvent();
    }

    private void removeFavorite(String favorite, boolean throwEvent) {
        favorites.remove(new Favorite(new File(favorite)));
        if (throwEvent) {
            fireChangedEvent();
        }
    }

    public boolean existsFavorite(String location) {
        return favorites.contains(new Favorite(new File(location)));
    }

    public Favorite[] getFavorites() {
        return favorites.toArray(new Favorite[0]);
    }

    public String favoritesAsPropertyValue() {
        StringBuffer result = new StringBuffer();
        Iterator<Favorite> iter = favorites.iterator();
        while (iter.hasNext()) {
            result.append(iter.next());
            result.append(File.pathSeparatorChar);
        }
        if (result.length() > 0) {
            // Drops the trailing separator, e.g. on Windows a|x;b|y; becomes a|x;b|y.
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    public void setFavoritesFromProperty(String property) {
        this.favorites.clear();
        // A null or empty value leaves the set empty and returns before fireChangedEvent, so the
        // stored setting is not rewritten.
        if (property == null || property.equals("")) {
            return;
        }
        String[] favorites = property.split(File.pathSeparator);
        for (int i = 0; i < favorites.length; i++) {
            StringTokenizer favoriteParser = new StringTokenizer(
                    favorites[i], "|");
            // An entry without | gives a null name, so Favorite falls back to the folder name. An
            // empty entry, as between two adjacent separators, makes nextToken throw
            // NoSuchElementException.
            File favoriteFile = new File(favoriteParser.nextToken());
            String favoriteName = favoriteParser.hasMoreTokens() ? favoriteParser
                    .nextToken()
                    : null;
            // The public overload writes the setting after every entry, and there is one more
            // write after the loop.
            addFavorite(new Favorite(favoriteFile, favoriteName));
        }
        fireChangedEvent();
    }

    private void fireChangedEvent() {
        if (settingWhereToStoreFavorites != null) {
            Util.setSetting(settingWhereToStoreFavorites,
                    favoritesAsPropertyValue());
        }
    }

    public String toString() {
        return favoritesAsPropertyValue();
    }
}
