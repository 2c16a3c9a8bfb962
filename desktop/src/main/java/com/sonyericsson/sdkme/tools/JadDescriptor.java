/*
 * Wraps descriptor properties; hasJarUrl reports whether the MIDlet-Jar-URL key is present,
 * whatever its value.
 */
package com.sonyericsson.sdkme.tools;

import java.util.Properties;

public final class JadDescriptor {
  private Properties properties;

  public JadDescriptor(Properties properties) {
    this.properties = properties;
  }

  public final boolean hasJarUrl() {
	  return properties.containsKey("MIDlet-Jar-URL");
  }
}
