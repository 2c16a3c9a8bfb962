package com.sonyericsson.sdkme.device;

import java.io.Serializable;

/**
 * StorageInfo.java
 * 
 * Conatins Storage information.
 * 
 */
public final class StorageInfo implements Serializable {
 
    /**
     * Total storage size. It stays 0 with the no-argument constructor, and then every install
     * total fails the check in DeviceManager.
     */
    long size = 0;
        
    public StorageInfo() {}
    
    public StorageInfo(long size, long freeSize) {
      this.size = size;
    }
    
    /**
     * Returns the total size of the storage.
     * @return the total size of the storage.
     */
    public long getSize() {
        return size;
    }
}
