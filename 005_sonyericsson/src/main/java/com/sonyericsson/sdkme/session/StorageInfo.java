package com.sonyericsson.sdkme.session;

/**
 * Holds only the free byte count. The total passed to the constructor is dropped.
 */
public final class StorageInfo implements java.io.Serializable
{
	long freeBytes = 0;

	public StorageInfo() {
	}
	// totalBytes is not stored
	public StorageInfo(long freeBytes, long totalBytes) {
		this.freeBytes = freeBytes;
	}
}
