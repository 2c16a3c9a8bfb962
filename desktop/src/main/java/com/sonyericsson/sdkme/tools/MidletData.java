package com.sonyericsson.sdkme.tools;

/**
 * This class stores useful Midlet data for {@link Midlet}.
 */
public class MidletData {

    /**
     * The jad size.
     */
    private long jadSize = 0;

    /**
     * The jar size.
     */
    private long jarSize = 0;

    /**
     * The total size.
     */
    private long totalSize = 0;

    /**
     * Construct a MidletData.
     */
    public MidletData() {
    }

    /**
     * Returns the jad size.
     *
     * @return the jad size.
     */
    public long getJadsize() {
        return jadSize;
    }

    /**
     * Sets the jad size.
     *
     * @param jadsize the jad size.
     */
    public void setJadsize(final long jadsize) {
        this.jadSize = jadsize;
        // The total is recomputed by both setters, so it always equals jad + jar. For example, jad
        // 300 and jar 45000 give 45300.
        this.totalSize = jadSize + jarSize;
    }

    /**
     * Returns the jar size.
     *
     * @return the jar size.
     */
    public long getJarsize() {
        return jarSize;
    }

    /**
     * Sets the jar size.
     *
     * @param jarsize the jar size.
     */
    public void setJarsize(final long jarsize) {

        this.jarSize = jarsize;
        this.totalSize = jadSize + jarSize;
    }

    /**
     * Returns the total size.
     *
     * @return the total size.
     */
    public long getTotalSize() {
        return totalSize;
    }
}
