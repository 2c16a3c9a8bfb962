package com.sonyericsson.sdkme.tools;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.exception.CommandException;

/** Stores information about a suite uploaded to the handset. */
public final class Suite implements Serializable {

  private String jadUrl = null;
  private String jarUrl = null;
  private String name = null;
  private String status = null;
  private String vendor = null;
  private List entries;
  private CommandSender interpreter = null;

  /** Create a new, empty Suite object. */
  public Suite() {
    new ByteCounter();
    entries = new ArrayList();
  }

  /**
   * Create a new Suite object, with the given name and vendor.
   *
   * @param name name of suite.
   * @param vendor vendor name of suite.
   */
  public Suite(String name, String vendor) {
    // No sender is set, and no setter exists, so command methods on such a suite have nothing to
    // send through.
    this(null, name, vendor);
  }

  /**
   * Create a new Suite object, with the given sender, name and vendor.
   *
   * @param sender CommandSender for sending commands to handset.
   * @param name name of suite.
   * @param vendor vendor name of suite.
   */
  public Suite(CommandSender sender, String name, String vendor) {
    new ByteCounter();
    entries = new ArrayList();
    this.interpreter = sender;
    this.name = name;
    this.vendor = vendor;
  }

  /**
   * Set the name of suite.
   *
   * @param name name of suite.
   */
  public final void setName(String name) {
    this.name = name;
  }

  /** Get the name of this suite. */
  public final String getName() {
    return name;
  }

  /**
   * Set the vendor of suite.
   *
   * @param vendor name of vendor.
   */
  public final void setVendor(String vendor) {
    this.vendor = vendor;
  }

  /** Get the vendor name of this suite. */
  public final String getVendor() {
    return vendor;
  }

  /**
   * Set the URL for this suite's JAR file.
   *
   * @param jar The URL of suite's JAR file.
   */
  public final void setJarUrl(String jar) {
    jarUrl = jar;
  }

  /** Get the URL for this suite's JAR file, set with {@link #setJarUrl}. */
  public final String getJarUrl() {
    return jarUrl;
  }

  /**
   * Set the URL for suite's JAD file.
   *
   * @param jad The URL of suite's JAD file.
   */
  public final void setJadUrl(String jad) {
    jadUrl = jad;
  }

  /** Get the URL for this suite's JAD file, set with {@link #setJadUrl}. */
  public final String getJadUrl() {
    return jadUrl;
  }

  /**
   * Set the install status for suite.
   *
   * @param status The status of install.
   */
  public final void setStatus(String status) {
    this.status = status;
  }

  /**
   * Get the install status for suite, set with {@link #setStatus}.
   */
  public final String getStatus() {
    return status;
  }

  /** Return the number of running midlet instances. */
  public final int getEntryCount() {
    return entries.size();
  }

  /** Iterate over all running midlet instances. */
  public final Iterator entryIterator() {
    return entries.iterator();
  }

  /** Returns the first running midlet entry. */
  public final MidletEntry getFirstEntry() {
    // Returns null when there are no entries.
    if (entries == null) {
      return null;
    }
    if (entries.size() > 0) {
      return (MidletEntry) entries.get(0);
    }
    return null;
  }

  /**
   * Adds a new entry to suite.
   *
   * @param midlet FQCN of midlet.
   * @param key application key of midlet.
   * @return added entry.
   */
  public final MidletEntry addEntry(String midlet, String key) {
    MidletEntry item = new MidletEntry(this, midlet, key);
    entries.add(item);
    return item;
  }

  /**
   * Get detailed information about suite.
   *
   * @return SimpleNode object describing this Suite.
   */
  public final SimpleNode getDetails() throws CommandException {
    List paramList = new ArrayList();
    // The suite is identified to the handset by its vendor string, the only parameter sent.
    paramList.add(vendor);
    return interpreter.send("details", paramList, null);
  }

  /**
   * Ask handset to delete all data stores for this suite.
   *
   * @return SimpleNode object describing reply to command send.
   * @throws CommandException if the command fails.
   */
  public final SimpleNode deleteRms() throws CommandException {
    List paramList = new ArrayList();
    paramList.add(vendor);
    SimpleNode reply = interpreter.send("rmsdelete", paramList, null);
    // Status is set to "0" only after send returns without throwing.
    status = "0";
    return reply;
  }

  /**
   * Starts suite with given arguments.
   *
   * @param args list of arguments.
   *        Note: vendor name will be prepended to this list automatically.
   * @return SimpleNode object describing outcome of command.
   */
  public final SimpleNode start(List args) throws CommandException {
    // Inserts the vendor into the caller's list, so reusing the list repeats it.
    args.add(0, vendor);
    return interpreter.send("start", args, null);
  }

  /**
   * Starts suite, using given arguments and ToolListener.
   *
   * @param args list of arguments.
   *        Note: vendor name will be prepended to this list automatically.
   * @return SimpleNode with error/OK token from handset.
   */
  public final SimpleNode startProfile(List args, CommandListener listener)
      throws CommandException {
    args.add(0, vendor);
    return interpreter.send("profile", args, listener);
  }

  public final SimpleNode install(List paramList) throws CommandException,
      IOException {
    paramList.add(0, vendor);
    // Sends "start" like start(), but keeps the socket open through sendAndKeepSocket.
    return interpreter.sendAndKeepSocket("start", paramList);
  }

  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Suite)) {
      return false;
    }
    Suite s = (Suite) other;
    // The other suite's null name or JAD URL becomes "". A suite with a null name or JAD URL
    // therefore equals no suite but itself. Vendor, JAR URL and status are ignored.
    String otherJadUrl = (s.jadUrl == null) ? "" : s.jadUrl;
    String otherName = (s.name == null) ? "" : s.name;
    return otherName.equals(this.name) && otherJadUrl.equals(this.jadUrl);
  }

  public final int hashCode() {
    int h = (name == null) ? 0 : name.hashCode();
    return 31 * h + ((jadUrl == null) ? 0 : jadUrl.hashCode());
  }

  public final String toString() {
    // Null when no name was set.
    return name;
  }

}
