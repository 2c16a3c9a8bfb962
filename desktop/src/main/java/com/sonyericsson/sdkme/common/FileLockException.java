/*
 * Unchecked exception that carries the lock file involved, alongside the usual message and cause;
 * each constructor stores the file for handlers to read back through getLockFile.
 */
package com.sonyericsson.sdkme.common;

import java.io.File;

public class FileLockException extends RuntimeException {
  /**
   * Generated serial version
   */
  private static final long serialVersionUID = -5307211120105673343L;

  /**
   * Stored as given; no constructor checks it for null.
   */
  private File lockFile;

  public FileLockException(File lockFile) {
    this.lockFile = lockFile;
  }

  public FileLockException(File lockFile, String message) {
    super(message);
    this.lockFile = lockFile;
  }

  public FileLockException(File lockFile, String message, Throwable cause) {
    super(message, cause);
    this.lockFile = lockFile;
  }

  public FileLockException(File lockFile, Throwable cause) {
    super(cause);
    this.lockFile = lockFile;
  }

  public File getLockFile() {
    return lockFile;
  }
}
