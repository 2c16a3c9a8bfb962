package com.sonyericsson.sdkme.device;

/**
 * Free and total bytes of the device's storage.
 */
public final class Storage implements java.io.Serializable
{
	long freeBytes = 0;
	long totalBytes = 0;

	public Storage() {
	}

	public Storage(long freeBytes, long totalBytes) {
		this.freeBytes = freeBytes;
		this.totalBytes = totalBytes;
	}

	public long getFree() {
		return freeBytes;
	}

	public long getTotal() {
		return totalBytes;
	}
}
