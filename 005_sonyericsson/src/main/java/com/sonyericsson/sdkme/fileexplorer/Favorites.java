/*
 * Keeps a set of Favorite entries and, when a property key is set, mirrors the set into a setting
 * through Util whenever it changes. The text form is a list of path|name entries joined by
 * File.pathSeparator; favoritesAsPropertyValue writes it and setFavoritesFromProperty reads it
 * back. The static block builds the shared default instance once, with the WTK apps folder as its
 * single default entry. Lookups and removals build a throwaway Favorite from a path and rely on
 * its path-only equality.
 */
package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.common.Util;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

public class Favorites {

  private HashSet favorites = new HashSet();
  private String propertyKey = null;

  private static Favorites defaultInstance;

  static {
    String appFolder = new java.io.File(Util.getSdkHome(),
        "../WTK2/apps").getAbsolutePath()
        + "|WTK application folder";
    defaultInstance = new Favorites("setting.favorites", appFolder);
  }

  public static Favorites getDefaultInstance() {
    return defaultInstance;
  }

  /*
   * Create a collection of favorites, optionally associated with a property to
   * persist its value to
   * 
   * @param propertyKey the key of the property value used to persist the
   * collection contents to disk, pass null to disble this functionality
   * @param defaultValue the value used if the property value is not present, in
   * the format "path1|name1;path2|name2;.."
   */
  public Favorites(String propertyKey, String defaultValue) {
    this.propertyKey = propertyKey;
    // Loading goes through setFavoritesFromProperty, which saves again, so with a key the setting
    // is rewritten during construction.
    setFavoritesFromProperty(propertyKey != null ? Util.getSetting(propertyKey, defaultValue) : defaultValue);
  }

  public void addFavorite(Favorite favorite) {
    putFavorite(favorite, true);
  }

  private void putFavorite(Favorite favorite, boolean saveToDisk) {
    favorite.toString();
    favorites.add(favorite);

    if (saveToDisk) {
      saveFavorites();
    }
  }

  public void addFavorites(Favorite[] favorites) {
    for (int i = 0; i < favorites.length; i++) {
      putFavorite(favorites[i], false);
    }
    saveFavorites();
  }

  public void removeFavorite(String favoritePath) {
    removeFavoriteByPath(favoritePath, true);
  }

  public void removeFavorites(String[] favoritePaths) {
    for (int i = 0; i < favoritePaths.length; i++) {
      removeFavoriteByPath(favoritePaths[i], false);
    }
    saveFavorites();
  }

  private void removeFavoriteByPath(String favoritePath, boolean saveToDisk) {
    favorites.remove(new Favorite(new File(favoritePath)));
    if (saveToDisk) {
      saveFavorites();
    }
  }

  public boolean existsFavorite(String favoritePath) {
    return favorites.contains(new Favorite(new File(favoritePath)));
  }

  public Favorite[] getFavorites() {
    return (Favorite[]) favorites.toArray(new Favorite[0]);
  }

  public String favoritesAsPropertyValue() {
    StringBuffer b = new StringBuffer();
    Iterator i = favorites.iterator();
    while (i.hasNext()) {
      // Each entry is written through Favorite.toString as absolutePath|name, and the order
      // follows HashSet iteration, so it is not fixed.
      b.append(i.next());
      b.append(File.pathSeparatorChar);
    }
    if (b.length() > 0) {
      b.deleteCharAt(b.length() - 1);
    }
    return b.toString();
  }

  public void setFavoritesFromProperty(String propertyValue) {
    favorites.clear();

    if (propertyValue == null || propertyValue.equals("")) {
      return;
    }
    // File.pathSeparator is ';' on Windows and ':' elsewhere, so the stored text splits
    // differently per platform; the name after '|' is optional and becomes null when absent.
    String[] fav = propertyValue.split(File.pathSeparator);
    for (int i = 0; i < fav.length; i++) {
      StringTokenizer tokenizer = new StringTokenizer(fav[i], "|");
      File l = new File(tokenizer.nextToken());
      String n = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
      // addFavorite saves after every entry, and the call below then saves once more.
      addFavorite(new Favorite(l, n));
    }
    saveFavorites();
  }

  private void saveFavorites() {
    if (propertyKey != null) {
      Util.setSetting(propertyKey, favoritesAsPropertyValue());
    }
  }

  @Override
  public String toString() {
    return favoritesAsPropertyValue();
  }

}
