package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.ToolkitDirs;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * The ToolkitResources class provides localized resources for use within the
 * toolkit.
 * 
 */
public class ToolkitResources {

  /** Debug message printing helper object */
  private static final Debug debug = Debug.create(ToolkitResources.class);

  /** Localized resources */
  private static ResourceBundle bundle;

  /** Empty array used to created default message formatter */
  private static final String[] nullaryArray = new String[0];

  /**
   * Device i18n texts keyed without their "i18n." prefix. This is filled when the bundle is first
   * looked up, whether or not it loads.
   */
  private static Properties deviceI18NProps = null;

  /**
   * Gets the localized resources for the toolkit. This launches a new class
   * loader, using ToolkitDirs.LIB, and creates a ResourceBundle for
   * I18N.
   */
  public static synchronized ResourceBundle getBundle() {
    // Saved because the "en" branch changes the JVM-wide default locale.
    Locale oldLocale = Locale.getDefault();

    // The bundle loads once under the class lock. If loading fails, bundle stays null and the next
    // call tries again.
    if (bundle == null) {
      Locale locale = Locale.getDefault();

      String localeName = Resources.getResources().getProperty("wtk.locale");

      if (localeName != null) {
        debug.println(2, "wtk.locale = {0}", localeName);
        // wtk.locale uses hyphens: "fr-CA" gives fr_CA, and a third part becomes the variant.
        java.util.StringTokenizer tok = new java.util.StringTokenizer(localeName, "-");

        // For English the default locale is set to en_US instead of
        // creating a new locale.
        String lang = tok.nextToken();

        // Any "en..." value gives en_US, and its country and variant are ignored.
        if (!lang.equals("en")) {
          if (!tok.hasMoreTokens()) {
            locale = new Locale(lang);
          } else {
            String country = tok.nextToken();
            if (!tok.hasMoreTokens()) {
              locale = new Locale(lang, country);
            } else {
              String variant = tok.nextToken();
              locale = new Locale(lang, country, variant);
            }
          }
        } else {
          // With the default also set to en_US, the bundle's default-locale fallback finds English
          // texts rather than the host locale's.
          Locale.setDefault(new Locale("en", "US"));
          locale = Locale.getDefault();
        }
      }

      debug.println(1, "Toolkit locale is {0}", locale);

      // The I18N bundle is searched only in ToolkitDirs.LIB.
      ClassLoader cl = PathUtils.createClassLoader(new String[] { ToolkitDirs.LIB });

      try {
        bundle = ResourceBundle.getBundle("I18N", locale, cl);
        // The default is restored only on success. If no bundle is found, a default set to en_US
        // above remains.
        Locale.setDefault(oldLocale);
      } catch (MissingResourceException ex) {
        debug.warning("Toolbar resources not found");
      }
      loadAllDeviceSpecificI18NProperties();
    }

    return bundle;
  }

  private static void loadAllDeviceSpecificI18NProperties() {
    String devicePropsPrefix = "i18n.";
    if (deviceI18NProps == null) {
      deviceI18NProps = new Properties();
      Properties devprops = PathUtils.getDeviceProperties(devicePropsPrefix);
      try {
        for (Enumeration e = devprops.propertyNames(); e.hasMoreElements();) {
          String key = (String) e.nextElement();
          // For example "i18n.title" becomes "title".
          String shortKey = key.substring(devicePropsPrefix.length());
          deviceI18NProps.setProperty(shortKey, devprops.getProperty(key));
        }
      } catch (Exception e) {
        e.printStackTrace();
        debug.warning("Couldn't load device specific i18n properties");
      }
    }
  }

  /**
   * Gets a String from the resource bundle with the specified key.
   */
  public static String getString(String key) {
    String text = null;
    try {
      ResourceBundle b = getBundle();
      if (b == null) {
        throw new MissingResourceException("I18N bundle not found", "I18N", key);
      }
      text = b.getString(key);
    } catch (MissingResourceException ex) {
      // Device texts are used only for keys the bundle lacks, so the bundle wins when both define
      // a key.
      text = deviceI18NProps.getProperty(key);
      if (text == null) {
        debug.warning("Couldn't find text for resource " + key);
        // The key itself is shown so the caller still gets a non-null string.
        text = key;
      }
    }
    return text;
  }

  /**
   * Formats a string using an array of replacement values. The resource bundle
   * should contain a Java language MessageFormat expression corresponding to
   * the key.
   */
  public static String format(String key, Object[] args) {
    // Unlike getString, a missing key throws here, with no device fallback.
    String text = getBundle().getString(key);
    try {
      return MessageFormat.format(text, args);
    }
    // Handle a general exception from the formatter
    catch (Exception ex) {
      debug.warning("Couldn't format resource " + key);
      debug.println(1, "text = {0}, args = {1}", text, args);

      return text;
    }
  }

  /**
   * Formats a string using one value. The resource bundle should contain a
   * Java language MessageFormat expression corresponding to the key. This
   * method is equivalent to calling format(key, new Object[] {arg}).
   */
  public static String format(String key, Object arg) {
    return format(key, new Object[] { arg });
  }

  /**
   * Formats a string based on a numeric value. The resource bundle should
   * contain a Java language MessageFormat expression corresponding to the key.
   * This method is equivalent to calling format(key, new String[] {
   * String.valueOf(number) }).
   */
  public static String format(String key, int number) {
    // Passed as a string, so the number gets no locale grouping: 12345 stays "12345".
    return format(key, new String[] { String.valueOf(number) });
  }

  /**
   * Formats a string without any values. The resource bundle should contain a
   * Java language MessageFormat expression corresponding to the key.
   */
  public static String format(String key) {
    // Even with no arguments the text goes through MessageFormat, so a doubled quote '' comes out
    // as one quote.
    return format(key, nullaryArray);
  }

}
