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
 * One process-wide logger; the static instance is set by configure(), so every reconfiguration
 * also replaces what getLogger() returns.
 */
@SuppressWarnings("serial")
public class Logger implements Serializable {

    private static Logger instance = null;

    private PrintStream logStream;
    private int maxSize = 0;
    private int maxFileCount = 3;
    private int threshold;
    private String logFileName = "log.log";
    // The log file being used; may be null.
    private File logFile;

    public static final int LOG_DEBUG = -1;

    public static final int LOG_ALL = 0;

    public static final int LOG_HIGH = 1;

    public static final int LOG_MEDIUM = 2;

    public static final int LOG_LOW = 3;

    private ReentrantLock lock;

    private DateFormat dateFormat = null;

    /**
     * Return the global logger
     */
    public static Logger getLogger() {
        // Only the exact strings ALL, MEDIUM and LOW are recognised here, and case matters;
        // anything else, including unset, leaves LOG_ALL.
        int logLevel = LOG_ALL;
        if (instance != null) {
            return instance;
        }
        String sdkHome = System.getProperty("sdkhome");
        String fileName = System.getProperty("semc.sdk.logfile", "default.log");
        String levelStr = System.getProperty("semc.sdk.loglevel");
        if ("ALL".equals(levelStr)) {
            logLevel = LOG_ALL;
        } else if ("MEDIUM".equals(levelStr)) {
            logLevel = LOG_MEDIUM;
        } else if ("LOW".equals(levelStr)) {
            logLevel = LOG_LOW;
        }
        // Integer.parseInt throws NumberFormatException if either config value is not a whole
        // number, so getLogger() fails instead of falling back to the default.
        int logCount = Integer.parseInt(Util.getConfigValue("semc.sdk.logcount", "5"));
        // 4194304 = 4 * 1024 * 1024.
        int logSize = Integer.parseInt(Util.getConfigValue("semc.sdk.logsize", "4194304")); // 4MB

        // Without sdkhome no file is used and output goes to System.err.
        if (sdkHome != null) {
            instance = new Logger(sdkHome + "/logs/" + fileName, logLevel, logCount, logSize);
        } else {
            instance = new Logger(null, logLevel, logCount, logSize);
        }
        return instance;
    }

    /**
     * Constructor
     * @param logFileName full path to log file to write to
     * @param threshold log messages at or above threshold are written
     */
    private Logger(String logFileName, int threshold, int maxFileCount, int maxSize) {
        lock = new ReentrantLock();
        configure(logFileName, threshold, maxFileCount, maxSize);
    }

    /**
     * Log a message
     * @param message the message
     * @param level message level
     */
    public void log(String message, int level) {
        if (!isLoggable(level)) {
            return;
        }
        lock.lock();
        try {
        if (dateFormat == null) {
            dateFormat = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.DEFAULT);
            dateFormat.setTimeZone(TimeZone.getDefault());
        }
        // The size is checked before writing, so a file can end up larger than maxSize by one
        // message. A maxSize of 0 disables rotation, and so does a null logFile.
        if (logFile != null && maxSize != 0 && logFile.length() >= maxSize) {
            // Write a message to the old log file.
            logStream.println("[" + dateFormat.format(new Date()) + "]\t" +
                    "Log file max size reached for file: " + logFile.getPath());
            logStream.flush();
            // Switch to a new log file.
            configure(logFileName, threshold, maxFileCount, maxSize);
            // Try to log the message again.
            log(message, level);
            // Don't accidentally write the message to the old log file again!
            return;
        }
        String s = "[" + dateFormat.format(new Date()) + "]\t" + message;
        // LOG_DEBUG (-1) is the lowest level, so at that threshold every message reaches the
        // stream and is also echoed to System.err.
        if (level >= threshold) {
            try {
                lock.lock();
                logStream.println(s);
            } finally {
                lock.unlock();
            }
        }
        if (threshold == LOG_DEBUG) {
            System.err.println(s);
        }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Log a throwable's message and stack trace
     * @param t the throwable
     * @param level message level
     */
    public void log(Throwable t, int level) {
        // The stack trace is printed whatever the level; only the message line is filtered.
        log(t.getMessage(), level);
        try {
            lock.lock();
            t.printStackTrace(logStream);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Return true if a message with the specified level would be
     * loggable.
     */
    public final boolean isLoggable(int level) {
        // Higher numbers pass more easily: LOG_LOW (3) passes every threshold, and LOG_DEBUG lets
        // everything through.
        if ((level >= threshold) || threshold == LOG_DEBUG) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Close the logger
     */
    public final synchronized void close() {
        // When logFile is null the stream is System.err, which is only flushed.
        logStream.flush(); // flush all output
        if (logFile != null) {
            logStream.close(); // Don't close the system streams.
        }
    }

    /**
     * Configure the log stream.
     * @param logFileName log file to write to, or null for System.err
     * @param threshold new threshold value
     * @param maxFileCount number of log files to keep
     * @param maxSize maximum size of a log file, 0 for no limit
     */
    private void configure(String logFileName, int threshold,
            int maxFileCount, int maxSize) {
        // The fields are set before the stream is opened, because log() reuses them when it
        // rotates to the next file.
        this.threshold = threshold;
        this.maxFileCount = maxFileCount;
        this.logFileName = logFileName;
        this.maxSize = maxSize;
        if (logFileName != null) {
            try {
                // Held while logStream is swapped so that writers in log() never print to a stream
                // that is half replaced.
                lock.lock();
                File file = new File(logFileName);
                if (logStream != null && logStream != System.err) {
                    logStream.close();
                }
                logFile = createLogFile(file.getAbsolutePath(), maxFileCount);
                try {
                    // If no file could be created, logFile is null, opening fails, and output
                    // falls back to System.err; rotation then stays off.
                    logStream = openPrintStream(logFile);
                } catch (Exception x) {
                    x.printStackTrace();
                    logStream = System.err;
                }
            } catch (Exception x) {
                x.printStackTrace();
            } finally {
                lock.unlock();
            }

            String sdkHome = System.getProperties().getProperty("sdkhome", "C:\\tmp_java\\OnDeviceDebug");
            // These start-up lines use LOG_LOW, the highest value, so they are written at any
            // threshold.
            log("Logger initialized, level: " + threshold + ", max size: "
                    + this.maxSize + ", log: " + logFileName, Logger.LOG_LOW);
            log("OS name = " + System.getProperty("os.name"), Logger.LOG_LOW);
            log("OS version = " + System.getProperty("os.version"), Logger.LOG_LOW);
            log("OS arch architecture = " + System.getProperty("os.arch"), Logger.LOG_LOW);
            log("SDK home = " + sdkHome, Logger.LOG_LOW);
            log("SDK version = " + SdkVersionInfo.getInstance().getVersionFull(), Logger.LOG_LOW);
            log("SDK date = " + SdkVersionInfo.getInstance().getVersionDate(), Logger.LOG_LOW);
        } else {
            logStream = System.err;
            logFile = null;
            System.err.println("Logs written to System.err");
        }
        instance = this;
    }

    /**
     * Returns a new timestamped file beside fileName, or null if it could not be created.
     */
    private File createLogFile(String fileName, int maxFileCount) {
        File logFile = null;
        if (fileName == null) {
            System.err.println("no log file specified");
        } else {
            // Delete old log files so that, with the new one, at most
            // maxFileCount remain.
            File logF = new File(fileName);
            File absLogF = logF.getAbsoluteFile();
            File dir = absLogF.getParentFile();
            // listFiles returns null when the directory does not exist or cannot be read.
            File[] candidates = dir.listFiles(new NameFilter(fileName));
            if (candidates == null) {
                candidates = new File[0];
            }
            // Name order is age order, because the stamp is base-YYYYMMDD-HHMMSS with zero-padded
            // fields.
            Arrays.sort(candidates);
            if ((maxFileCount > 0) && (candidates.length >= maxFileCount)) {
                // With maxFileCount 5 and 5 matching files, 1 is deleted, leaving 4 plus the new
                // one. A maxFileCount of 0 or less deletes nothing.
                int deleteCount = candidates.length - maxFileCount + 1;
                for (int i = 0; i < deleteCount; i++) {
                    File candidate = candidates[i];
                    candidate.delete();
                }
            }
            try {
                File file = new File(fileName);
                File timestampedFile =
                        new File(file.getParent(), new LogFileStamp(file.getName()).toString());
                File timestampedDir = timestampedFile.getParentFile();
                if (timestampedDir != null) {
                    timestampedDir.mkdirs();
                }
                // Two files stamped in the same second get the same name; createNewFile then
                // returns false and the existing file is reused.
                timestampedFile.createNewFile();
                logFile = timestampedFile;
            } catch (IOException x) {
                System.err.println("IOException creating log: " + fileName);
                System.err.println(x.toString());
            }
        }
        return logFile;
    }

    /**
     * Open a PrintStream for a log file
     * @param logFile
     * @return a PrintStream to log messages
     */
    private static PrintStream openPrintStream(File logFile) {
        PrintStream ps = null;
        try {
            FileOutputStream fos = new FileOutputStream(logFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            ps = new PrintStream(bos, true); // autoflush on newline
        } catch (Exception x) {
            throw new RuntimeException("Failed to open file for log output: " +
                    logFile.getName(), x);
        }
        return ps;
    }

    /**
     * Set the threshold for filtering log messages
     * @param threshold
     */
    public final synchronized void setThreshold(int threshold) {
        // The change is logged at LOG_LOW, which passes any threshold, so it is always recorded.
        this.threshold = threshold;
        this.log("log threshold changed to: " + this.threshold, LOG_LOW);
    }

    /**
     * Set the threshold for filtering log messages
     * @param threshold message level to write to log, converted
     * to a level using stringToThresholdLevel. Defaults to LOG_LOW.
     */
    public final synchronized void setThresholdByName(String threshold) {
        setThreshold(stringToThresholdLevel(threshold, LOG_LOW));
    }

    /**
     * @param level
     * @param defaultLevel returned if level not found
     * @return the named threshold level, defaultLevel if not found
     */
    public static int stringToThresholdLevel(String level, int defaultLevel) {
        // Matching here ignores case, unlike getLogger(), and HIGH and DEBUG are also recognised.
        if (level == null) {
            return defaultLevel;
        }
        if (level.equalsIgnoreCase("DEBUG")) {
            return LOG_DEBUG;
        } else if (level.equalsIgnoreCase("ALL")) {
            return LOG_ALL;
        } else if (level.equalsIgnoreCase("LOW")) {
            return LOG_LOW;
        } else if (level.equalsIgnoreCase("MEDIUM")) {
            return LOG_MEDIUM;
        } else if (level.equalsIgnoreCase("HIGH")) {
            return LOG_HIGH;
        } else {
            return defaultLevel;
        }
    }

    /**
     * @return the log file being used, or null
     */
    public final File getLogFile() {
        return logFile;
    }

    /**
     * Picks the files that rotation may delete: those whose names start with the base and end with
     * the extension. The unstamped name itself also matches.
     */
    private static class NameFilter implements FileFilter {

        private String base;
        private String ext;

        public NameFilter(String fileName) {
            File f = new File(fileName);
            String name = f.getName();
            // Find where the extension begins.
            // Works even for fileNames with dots in directory names.
            int dot = name.lastIndexOf('.');
            if (dot != -1) {
                base = name.substring(0, dot);
                ext = name.substring(dot + 1);
            } else {
                base = name;
            }
        }

        public boolean accept(File candidate) {
            // With no extension, any file whose name begins with the base matches.
            if (ext == null) {
                return candidate.getName().startsWith(base);
            } else {
                return candidate.getName().startsWith(base) &&
                        candidate.getName().endsWith(ext);
            }
        }
    }

    private static class LogFileStamp {

        // The given name with a date and time stamp added before the extension.
        private String completeLogFileName;

        LogFileStamp(String name) {
            this.completeLogFileName = makeUniqueFilename(name);
        }

        public String toString() {
            return completeLogFileName;
        }

        /**
         * Builds base-YYYYMMDD-HHMMSS[.ext] from the local time; the resolution is one second.
         */
        private String makeUniqueFilename(String basename) {
            String base = null;
            String extension = null;
            // Find where the extension begins.
            int dot = basename.lastIndexOf('.');
            if (dot != -1) {
                base = basename.substring(0, dot);
                extension = basename.substring(dot + 1);
            } else {
                base = basename;
            }
            Calendar calendar = Calendar.getInstance();

            StringBuffer newName = new StringBuffer(base);
            newName.append('-');

            newName.append(calendar.get(Calendar.YEAR));
            // Calendar.MONTH is zero-based, so January is 0.
            newName.append(intPad(calendar.get(Calendar.MONTH) + 1));
            newName.append(intPad(calendar.get(Calendar.DAY_OF_MONTH)));

            newName.append('-');

            newName.append(intPad(calendar.get(Calendar.HOUR_OF_DAY)));
            newName.append(intPad(calendar.get(Calendar.MINUTE)));
            newName.append(intPad(calendar.get(Calendar.SECOND)));

            if (extension != null) {
                newName.append('.');
                newName.append(extension);
            }
            return newName.toString();
        }

        /**
         * Pads 0 to 9 with a leading zero so every field is two digits and names sort by time; the
         * year is never passed here.
         */
        private String intPad(int field) {
            if (field >= 10) {
                return Integer.toString(field);
            } else {
                StringBuffer sb = new StringBuffer("0");
                sb.append(field);
                return sb.toString();
            }
        }
    }

}
