package com.sonyericsson.sdkme.common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Logger class that handles the log output mechanism. This class is a
 * singleton; please use the static method getLogger() to acquire a reference
 * to it.
 *
 * Messages are written to a log file if one is configured, otherwise to
 * System.err. At the DEBUG threshold all messages are also written to
 * System.err. Which file is used is determined by the "semc.sdk.logfile"
 * property.
 */
public class Logger implements Serializable {
  
  /**
   * Generated serial version
   */
  private static final long serialVersionUID = -2562459316297013606L;
  
  /**
   * Higher numbers mean more important. A message passes when its level is at least the threshold.
   * A LOG_DEBUG threshold passes everything and also echoes to System.err.
   */
  public static final int LOG_DEBUG = -1;
  public static final int LOG_ALL = 0;
  public static final int LOG_HIGH = 1;
  public static final int LOG_MEDIUM = 2;
  public static final int LOG_LOW = 3;
  
  public static final String LOG_ALL_STRING = "ALL";
  public static final String LOG_LOW_STRING = "LOW";
  public static final String LOG_MEDIUM_STRING = "MEDIUM";
  public static final String LOG_HIGH_STRING = "HIGH";
  public static final String LOG_DEBUG_STRING = "DEBUG";
  
  private int maxSizeOfLogFile = 0;
  /**
   * The default number of log files.
   */
  private int maxNumberOfLogFiles = 3;
  private String originalFilename = "log.log";
  private File logFile;
  private PrintStream logStream;
  private int threshold;
  private static Logger mostRecentLogger = null;
  private ReentrantLock lock;

  
  /**
   * Get the most recently created Logger.
   *
   * If none has been created yet, one will be initialized to log to
   * a file specified by the property "semc.sdk.logfile" The level
   * of the logger will be determined by the "semc.sdk.loglevel" property.
   * The location of the log file will be $[sdkhome]/logs/[logfilename]
   */
  static public Logger getLogger () {
    // initialize() always replaces mostRecentLogger, so after a rotation this returns the rotated
    // instance.
    if (mostRecentLogger != null) {
      return mostRecentLogger;
    }

    // Logger hasn't been initialized yet... initialize from properties
    String sdkHome = System.getProperty ("sdkhome");
    String logfile = System.getProperty ("semc.sdk.logfile", "default.log");
    // Only ALL, MEDIUM and LOW are recognised here, case-sensitively. HIGH, DEBUG, null and
    // anything else keep LOG_ALL, unlike stringToThresholdLevel.
    String loglevelString = System.getProperty ("semc.sdk.loglevel");
    int loglevel = LOG_ALL;

    // convert loglevel from string to integer
    if (LOG_ALL_STRING.equals(loglevelString)) {
      loglevel = LOG_ALL;
    } else if (LOG_MEDIUM_STRING.equals(loglevelString)) {
      loglevel = LOG_MEDIUM;
    } else if (LOG_LOW_STRING.equals(loglevelString)) {
      loglevel = LOG_LOW;
    }
    
    // Get the log archive and size limits from the config settings
    int logcount = Integer.parseInt (Util.getConfigSetting ("semc.sdk.logcount", "5"));    
    int logsize = Integer.parseInt (Util.getConfigSetting ("semc.sdk.logsize", "4194304"));    

    
    // create the log
    if (sdkHome != null) {
      // createLog adds a timestamp to this name, so the file on disk is never exactly this path.
      mostRecentLogger = new Logger(sdkHome + "/logs/" + logfile, loglevel, logcount, logsize);
    } else {
      // no sdkhome? log to System.err then...
      mostRecentLogger = new Logger(null, loglevel, logcount, logsize);
    }

    return mostRecentLogger;
  }

  /**
     @param fileName if not null, log to <fileName>.
            if null, only log to System.err.
     */
  private Logger (String fileName, int threshold, int maxLogs, int maxSize) {
    // The lock must exist before initialize(), which locks it.
    lock = new ReentrantLock();
    initialize(fileName, threshold, maxLogs, maxSize);
  }

  private DateFormat dateFormat = null;
  public void log (String message, int logLevel) {
    if (acceptsLog(logLevel)){
      lock.lock();
      try {
      if (dateFormat==null) {
        // for efficiency, this is a lazy initializer
        // and applies to all log() calls.
        dateFormat = DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.MEDIUM);
        dateFormat.setTimeZone(TimeZone.getDefault());
      }
      // Rotation: the size note goes into the old file, then initialize() opens a fresh stamped
      // file and deletes old ones over the count. The recursive call then writes the message into
      // the new, small file.
      if (logFile!=null && maxSizeOfLogFile!=0 && logFile.length() >= maxSizeOfLogFile) {
        logStream.println ("[" + dateFormat.format(new Date()) + "]" + "\t"
            + "Log file max size reached for file: " + logFile.getPath());
        logStream.flush();
        if (logStream != System.err) {
          logStream.close();
        }

        // Open new log file with same settings as the current log file
        initialize(originalFilename, threshold, maxNumberOfLogFiles, maxSizeOfLogFile);
        log(message, logLevel);
      } else {
        String logThis = "[" + dateFormat.format(new Date()) + "]" + "\t" + message;
        // if the message log level is higher than or equal to the threshold
        // it should be written to the log file!
        if (logLevel >= threshold) {
          try {
            lock.lock();
            logStream.println(logThis);
          } finally {
            lock.unlock();
          }
        }
        // if debug level equals global threshold
        // all messages should be written!
        if(threshold == LOG_DEBUG) {
          System.err.println (logThis);
        }
      }
      } finally {
        lock.unlock();
      }
    }
  }

  /**
   * A null message from getMessage() is logged as the text "null". The stack trace is written
   * regardless of level.
   */
  public void log (Throwable throwable, int logLevel) {
    log (throwable.getMessage(), logLevel);
    try {
      lock.lock();
      throwable.printStackTrace (logStream);
    } finally {
      lock.unlock();
    }
  }

  public boolean acceptsLog (int priority) {
    return priority >= threshold || threshold == LOG_DEBUG;
  }

  /**
   * System.err is only flushed, never closed.
   */
  public synchronized void close () {
    logStream.flush();
    if (logFile != null) {
      logStream.close();
    }
  }

  // ###################### Private methods ################################

  private void initialize (String fileName, int threshold, int maxLogs, int maxSize) {
    this.threshold=threshold;
    maxNumberOfLogFiles = maxLogs;
    originalFilename = fileName;
    maxSizeOfLogFile = maxSize;
    if (fileName != null) {
      File absoluteLogFile = new File(fileName);
      try {
        // create logfile
        lock.lock();
        logFile =
          createLog(absoluteLogFile.getAbsolutePath(), maxNumberOfLogFiles);
        try {
          // open log file:
          logStream = openLog(logFile);
        } catch(Exception e) {
          e.printStackTrace();
          logStream = System.err;
        }
      } catch(Exception e) {
        e.printStackTrace();
      } finally {
        lock.unlock();
      }
      
      // These startup lines are written again on every rotation, because rotation goes through
      // initialize().
      log ("Logger initialized, level: "+threshold+", max size: "+maxSizeOfLogFile+", log: " + fileName, Logger.LOG_LOW);
      log ("OS name = " + System.getProperty("os.name"), Logger.LOG_LOW);
      log ("OS version = " + System.getProperty("os.version"), Logger.LOG_LOW);
      log ("OS arch architecture = " + System.getProperty("os.arch"), Logger.LOG_LOW);
      log ("SDK home = " + System.getProperties().getProperty ("sdkhome", "C:\\tmp_java\\OnDeviceDebug"), Logger.LOG_LOW);
      log ("SDK version = " + BuildInfo.getInstance().VERSION(), Logger.LOG_LOW);
      log ("SDK date = " + BuildInfo.getInstance().DATE(), Logger.LOG_LOW);

    } else {
      logStream = System.err;
      logFile = null;
      // Do not use logger, since this message is logged to not write to a logfile.
      System.err.println("Logs written to System.err");
    }
    // Every initialize(), including a rotation, makes this the instance getLogger() returns.
    mostRecentLogger = this;
  }

  private static class LogFileStamp {
    private String completeLogFileName;
    LogFileStamp (String baseName) {
      completeLogFileName = makeUniqueFilename(baseName);
    }
    public String toString() {
      return completeLogFileName;
    }
    /**
     * Inserts -yyyyMMdd-HHmmss before the extension, e.g. "server.log" becomes
     * "server-<yyyyMMdd>-<HHmmss>.log". Without a dot the stamp goes at the end. Months are
     * zero-based in Calendar, hence the + 1.
     */
    private String makeUniqueFilename (String basename) {
      int dotIndex = basename.lastIndexOf('.');
      String rest = "";
      String ext = null;
      if (dotIndex != -1) {
        rest = basename.substring(0, dotIndex);
        ext = basename.substring(dotIndex+1);
      } else {
        rest = basename;
      }
      Calendar c = Calendar.getInstance();
      StringBuffer stamped = new StringBuffer(rest);
      stamped.append ('-');
      stamped.append(c.get(Calendar.YEAR));
      stamped.append(intPad(c.get(Calendar.MONTH) + 1));
      stamped.append(intPad(c.get(Calendar.DAY_OF_MONTH)));
      stamped.append ('-');
      stamped.append(intPad(c.get(Calendar.HOUR_OF_DAY)));
      stamped.append(intPad(c.get(Calendar.MINUTE)));
      stamped.append(intPad(c.get(Calendar.SECOND)));
      if (ext != null) {
        stamped.append ('.');
        stamped.append (ext);
      }
      return stamped.toString();
    }
    /**
     * Pads 0 to 9 to two digits, e.g. 7 becomes "07". Fixed-width fields make name order match
     * time order, which deleteLogFileIfMaxLogFiles relies on.
     */
    private String intPad (int i) {
      if (i >= 10) {
        return Integer.toString(i);
      }
      StringBuffer sb = new StringBuffer("0");
      sb.append(i);
      return sb.toString();
    }
  }

  /**
   * Some useful (and somewhat twisted) methods for interpreting user
   * input for a wildcard:
   *    *.log --> base="*"     ext="log"
   *    venice.log --> base="venice" ext="log"
   *    venice.* --> base="venice" ext="*"
   *    venice --> base="venice" ext=null
   */
  private static class NameFilter implements FileFilter {
    private String base;
    private String ext;
    public NameFilter (String base) {
      File f = new File (base);
      base = f.getName();
      int dotIndex = base.lastIndexOf('.');
      if (dotIndex != -1) {
        this.base = base.substring(0, dotIndex);
        this.ext = base.substring(dotIndex+1);
      } else {
        this.base = base;
        this.ext = null;
      }
    }
    public boolean accept (File f) {
      if (ext == null) {
        return f.getName().startsWith(base);
      } else {
        return (f.getName().startsWith(base) &&
            f.getName().endsWith(ext));
      }
    }
  }

 /**
     * Get log file(s) in the current directory matching the basename
     * @param basename log file basename
     * @returns A File array of log file names matching the log file
     *          basename (empty array if none found)
     */
    private File[] getLogFilesInCurrentDir(String basename){
      // Searches the parent of the absolute path. A null listing, e.g. for a missing directory,
      // becomes an empty array.
      File f = new File(basename);
      f = f.getAbsoluteFile();
      File d = f.getParentFile();
      NameFilter ff = new NameFilter(basename);
      File[] logs = d.listFiles (ff);
      if (logs==null) return new File[0];
      return logs;
  }
  
  /**
   * This method create a log file, and also delete existing log files if max log file limit is reached
   *
   * @param logFilename The log filename
   * @param maxLogs Maximum number of log files
   */
  private File createLog(String logFilename, int maxLogs){
    // Returns null when logFilename is null or the file cannot be created.
    File returnThisFile = null;

    if (logFilename == null) {
      System.err.println("no log file specified");
    } else {
      // Delete log files if maximum log files limit is reached
      deleteLogFileIfMaxLogFiles (logFilename, maxLogs);
      try {
        File ft =  new File (logFilename);
        File f = new File(ft.getParent(),
                          (new LogFileStamp(ft.getName())).toString());
        File p = f.getParentFile();
        if(p!=null){
          p.mkdirs();
        }
        f.createNewFile();
        returnThisFile = f;
      } catch(IOException e) {
        System.err.println("IOException creating log: " + logFilename);
        System.err.println(e.toString());
      }
    }
    return returnThisFile;
  }
  
  private void deleteLogFileIfMaxLogFiles (String logFilename, int maxLogs) {
    File [] logs = getLogFilesInCurrentDir(logFilename);
    // sort the names based on date
    Arrays.sort(logs);
    // If maximum number of log files is reached, delete oldest (first in alphabetically sorted list)
    if ( maxLogs > 0 ) {
      if( logs.length >= maxLogs ){
        // Example: maxLogs 5 with 6 existing deletes 2, leaving 4 plus the new file. maxLogs <= 0
        // disables deletion. The results of delete() are ignored.
        int deleteThisNumberOfFiles =  logs.length - maxLogs+1;
        for(int i=0;i<deleteThisNumberOfFiles;i++) {
          File f = logs[i];
          f.delete();
        }
      }
    }
  }
  
  /**
   * Creates the print stream
   * @param logFile The File to print to
   * @return PrintStream The print stream
   */
  private PrintStream openLog (File logFile) {
    PrintStream returnThisStream = null;

    try {
      // FileOutputStream truncates any existing file. Autoflush makes every println reach the
      // disk.
      FileOutputStream fos = new FileOutputStream (logFile);
      returnThisStream = new PrintStream(
          new BufferedOutputStream (fos), true);
    } catch(Exception e) {
      throw new RuntimeException("Failed to open file for log output: " +
                                 logFile.getName(), e);
    }
    return returnThisStream;
  }
  
  public int getThreshold () {
    return threshold;
  }

  public synchronized void setThreshold (int t) {
    threshold = t;
    log ("log threshold changed to: " + threshold, LOG_LOW);
  }

  public synchronized void setThreshold (String logLevel) {
    // Unrecognised names set LOG_LOW.
    setThreshold (stringToThresholdLevel (logLevel, LOG_LOW));
  }

  /**
   * Case-insensitive; null or an unknown name returns defaultLevel.
   */
  public static int stringToThresholdLevel (String logLevel, int defaultLevel) {
    if (logLevel == null) {
      return defaultLevel;
    } else if (logLevel.equalsIgnoreCase(LOG_DEBUG_STRING)) {
      return LOG_DEBUG;  
    } else if (logLevel.equalsIgnoreCase(LOG_ALL_STRING)) {
      return LOG_ALL;
    } else if (logLevel.equalsIgnoreCase(LOG_LOW_STRING)) {
      return LOG_LOW;
    } else if (logLevel.equalsIgnoreCase(LOG_MEDIUM_STRING)) {
      return LOG_MEDIUM;
    } else if (logLevel.equalsIgnoreCase(LOG_HIGH_STRING)) {
      return LOG_HIGH;
    } else {
      return defaultLevel;
    }
  }
  
  public File getLogFile () {
    return logFile;
  }
  
}
