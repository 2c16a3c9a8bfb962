/*
 * Models one application on a device: its name, jar name, version, vendor, status and the entries
 * registered through addEntry. Built with a DeviceManager, it keeps that session's command sender.
 * fetchDetails, deleteRmsData, start and startInteractive each send a named command through that
 * sender, with the jar name as the first argument. Equality and the hash code depend only on name
 * and vendor.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.AppEntry;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.device.DeviceManager;
import com.sonyericsson.sdkme.tools.exception.CommandException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class Application implements Serializable {
  /**
   * Stays null unless the DeviceManager constructor was used; the four command methods dereference
   * it and so need it set.
   */
  private CommandSender connection = null;

  private String name = null;
  private String jarName = null;
  private String version = null;
  private String vendor = null;
  private String status = null;

  /**
   * Entries in the order addEntry appended them; getFirstEntry reads index 0.
   */
  private List entries = null;

  public Application() {
    entries = new Vector();
    new TimeCounter();
  }

  public Application(String name, String jarName) {
    this();
    setName(name);
    setJarName(jarName);
  }

  public Application(DeviceManager manager, String name, String jarName) {
    this(name, jarName);
    this.connection = manager.getSession().getTool();
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final String getName() {
    return name;
  }

  public final void setJarName(String jarName) {
    this.jarName = jarName;
  }

  public final String getJarName() {
    return jarName;
  }

  public final void setVersion(String version) {
    this.version = version;
  }

  public final String getVersion() {
    return version;
  }

  public final void setVendor(String vendor) {
    this.vendor = vendor;
  }

  public final String getVendor() {
    return vendor;
  }

  public final void setStatus(String status) {
    this.status = status;
  }

  public final String getStatus() {
    return status;
  }

  public final int getEntryCount() {
    return entries.size();
  }

  public final Iterator entryIterator() {
    return entries.iterator();
  }

  /**
   * Null when no entry has been added.
   */
  public final AppEntry getFirstEntry() {
    if (entries == null) {
      return null;
    } else if (entries.size() > 0) {
      return (AppEntry)entries.get(0);
    } else {
      return null;
    }
  }

  /**
   * Each Entry keeps its name and id, links back to this Application through getApplication, and
   * prints as its name; repeated names or ids are added again as separate entries.
   */
  public final AppEntry addEntry(String entryName, String entryId) {
    class Entry implements AppEntry {
      String name = null;
      String id = null;

      public final String toString() {
        return name;
      }

      public final Application getApplication() {
        return Application.this;
      }

      public final String getName() {
        return name;
      }

      public final String getId() {
        return id;
      }
    }
    Entry e = new Entry();
    e.name = entryName;
    e.id = entryId;

    entries.add(e);

    return e;
  }

  public final SimpleNode fetchDetails() throws CommandException {
    List args = new ArrayList();

    args.add(jarName);

    return connection.send("details", args);
  }

  /**
   * status becomes "0" only after send returns; if send throws, status is left unchanged.
   */
  public final SimpleNode deleteRmsData() throws CommandException {
    List args = new ArrayList();

    args.add(jarName);

    SimpleNode res = connection.send("rmsdelete", args);

    status = "0";

    return res;
  }

  /**
   * Inserts into the caller's list, so the list must be modifiable and is changed afterwards:
   * ["-v"] becomes [jarName, "-v"].
   */
  public final SimpleNode start(List args) throws CommandException {
    args.add(0, jarName);

    return connection.send("start", args);
  }

  /**
   * Same argument rule as start, but the command goes through sendAndKeepSocket.
   */
  public final SimpleNode startInteractive(List args) throws CommandException, IOException {
    args.add(0, jarName);

    return connection.sendAndKeepSocket("start", args);
  }

  /**
   * Only the other object's null name or vendor is read as "". So an Application whose own name or
   * vendor is null equals only itself, while "" on this side matches null on the other.
   */
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof Application)) {
      return false;
    }

    Application other = (Application)o;

    String vendor = other.getVendor();
    if (vendor == null) {
      vendor = "";
    }

    String name = other.getName();
    if (name == null) {
      name = "";
    }

    if (name.equals(getName()) &&
        vendor.equals(getVendor())
        ) {
      return true;
    }
    return false;
  }

  /**
   * Nulls hash as "", so name "A" (hash 65) with a null vendor gives 65 * 31 + 0 = 2015.
   */
  public final int hashCode() {
    String n = (name == null) ? "" : name;
    String v = (vendor == null) ? "" : vendor;
    return n.hashCode() * 31 + v.hashCode();
  }

  public final String toString() {
    return name;
  }
}
