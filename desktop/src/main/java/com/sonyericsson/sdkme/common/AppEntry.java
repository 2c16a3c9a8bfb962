package com.sonyericsson.sdkme.common;

import com.sonyericsson.sdkme.tools.Application;

/**
 * One named entry of an installed application, as Application.addEntry creates it.
 */
public interface AppEntry {

  public Application getApplication();

  public String getName();

  public String getId();
}
