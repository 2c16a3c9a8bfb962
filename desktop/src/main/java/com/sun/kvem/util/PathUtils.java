/*
 * Splits separator-delimited path strings, turns path lists into a URLClassLoader, and merges
 * prefixed keys from the property files of SonyEricsson_ device folders under the devices
 * directory. The methods share only the debug logger, so they can be called in any order.
 */
package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class PathUtils {
  private static Debug debug = Debug.create(PathUtils.class);

  private static final String SONYERICSSON_ = "SonyEricsson_";

  /** Breaks path into elements using path separator */
  public static String[] parsePathElements(String pathList) {
    debug.println(3, "Parsing path elements. pathList = {0}", pathList);
    // A null list yields an empty array instead of failing, so callers can pass an unset path
    // directly.
    if (pathList == null) {
      return new String[0];
    }
    StringTokenizer candidates = new StringTokenizer(pathList, File.pathSeparator);
    // StringTokenizer skips empty segments, so on Unix "a.jar::lib" gives two elements, "a.jar"
    // and "lib".
    int count = candidates.countTokens();
    String[] paths = new String[count];
    for (int i = 0; i < paths.length; i++) {
      paths[i] = candidates.nextToken();
    }
    debug.println(2, "Parsing path elements. Returning paths = {0}", paths);
    return paths;
  }

  /** Creates URLClassLoader using provided paths */
  public static ClassLoader createClassLoader(String[] paths) {
    List urls = new ArrayList();
    for (int i = 0; i < paths.length; i++) {
      File pathFile = new File(paths[i]);
      try {
        urls.add(pathFile.toURL());
      } catch (MalformedURLException ex) {
        // A path that cannot become a URL is reported and dropped, so the loader may cover fewer
        // entries than were given.
        System.err.println("Cannot convert " + pathFile + " to a URL");
      }
    }

    URL[] urlsArray = (URL[]) ArrayUtils.create(urls, URL.class);

    // The single-argument constructor uses the system class loader as parent and delegates to it
    // before searching these URLs.
    return new URLClassLoader(urlsArray);
  }

  /**
   * Collects the properties whose keys start with the given prefix from the
   * property files of all SonyEricsson device directories.
   */
  public static Properties getDeviceProperties(final String filter) {
    Properties devProps = null;
    Properties retProp = new Properties();
    File devDir = new File(ToolkitDirs.DEVICES);
    if (devDir.isDirectory()){
      String [] allDevices = devDir.list( new FilenameFilter(){
        public boolean accept(File d, String s){
          return s.startsWith(SONYERICSSON_) && d.isDirectory();
        }
      });
      for (int i = 0; i < allDevices.length; i++){
        // Each device folder is expected to hold a file named after itself, e.g.
        // SonyEricsson_X/SonyEricsson_X.properties, and folders without one are skipped.
        File desc = new File( new File(devDir,allDevices[i]),allDevices[i]+".properties");
        if (desc.exists()){
          FileInputStream in = null;
          try {
            devProps = new Properties();
            in = new FileInputStream(desc);
            devProps.load(in);
            for (Enumeration e = devProps.propertyNames() ; e.hasMoreElements() ;) { 
              String key = (String)e.nextElement();
              if ( key.startsWith(filter) ){
                // All devices feed one result, so when two devices define the same key, the file
                // read last wins.
                retProp.setProperty(key,devProps.getProperty(key));
              }
            }
          } catch (Exception ex){
            System.out.println("Failed to read "+allDevices[i]+".properties "+ex.getMessage());
          } finally {
            if (in != null) {
              try {
                in.close();
              } catch (IOException ignored) {
              }
            }
          }
        }
      }
    }
    // An empty set is returned, never null, when the devices directory is missing.
    return retProp;
  }
}
