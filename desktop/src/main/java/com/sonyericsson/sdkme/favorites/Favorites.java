package com.sonyericsson.sdkme.favorites;

import com.sonyericsson.sdkme.common.Util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Handler of user definable favorite locations in the filesystem.
 */
public final class Favorites
{
  private HashSet favorites;
  /**
   * This is initialised before the static block below, so load() runs on a constructed instance.
   */
  private static Favorites instance = new Favorites();
  
  /**
   * Fills the set from the stored ';'-separated setting when the class is first loaded.
   */
  static
  {
    String fav = Util.getSetting("setting.favorites", "");
    instance.load(fav);
  }
  
  public static final Favorites getInstance()
  {
    return instance;
  }
  
  private Favorites()
  {
    favorites = new HashSet();
  }
  
  private final void addFavorite(String f, boolean save)
  {
    // A null path throws NullPointerException here, before it reaches the set.
    f.toString();
    favorites.add(f);
    if (save) this.save();
  }
  
  /**
   * Add favorite paths (directories) to this set.
   * 
   * @param ff array of path in the filesystem to be added as favorites.
   */
  public final void addFavorites(String[] ff)
  {
    // Items are added without saving, and the setting is saved once at the end. Duplicate paths
    // collapse in the set.
    for (int i = 0; i < ff.length; i++)
      this.addFavorite(ff[i], false);
    
    this.save();
  }
  
  /**
   * Remove files specified by their paths from this 
   * favorite set.
   * @param files paths to be removed
   */
  public final void removeFavorites(String[] files)
  {
    favorites.removeAll(Arrays.asList(files));
    this.save();
  }
  
  /**
   * @param f
   * @return <code>true</code> if this set contains the selected favorite.
   */
  public final boolean contains(String f)
  {
    return favorites.contains(f);
  }

  /**
   * Paths are joined in HashSet iteration order, so insertion order is lost. For example, two
   * paths give "a;b" or "b;a".
   */
  public final String serialize()
  {
    StringBuffer buffer = new StringBuffer();
      
      Iterator it = favorites.iterator();
      while (it.hasNext()) 
      {
        buffer.append(it.next());
        buffer.append(';');
      }

      // Drops the trailing ';'. An empty set gives "".
      if (buffer.length() > 0)
        buffer.deleteCharAt(buffer.length()-1);
      
      return buffer.toString();
  }
  
  /**
   * Replaces the favorites with the ';'-separated paths of the given string.
   * @param fav
   */
  public final void load(String fav)
  {
    // Replaces the set rather than merging into it. Non-empty input is saved back to the setting
    // through addFavorites.
    favorites.clear();
    
    if (fav == null || fav.equals(""))
    {
      return;
    }
    
    String[] favs = fav.split(";");
    addFavorites(favs);
  }
  
  private final void save()
  {
    Util.setSetting("setting.favorites", serialize());
  }
  
  public final String toString()
  {
    return serialize();
  }
}
