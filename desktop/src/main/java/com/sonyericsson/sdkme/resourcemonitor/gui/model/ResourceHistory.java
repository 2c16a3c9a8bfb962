package com.sonyericsson.sdkme.resourcemonitor.gui.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The latest samples of one resource, oldest first. Once full, each new sample pushes out the
 * oldest one.
 */
public class ResourceHistory {

    private final int capacity;

    private final LinkedList<Long> samples = new LinkedList<Long>();

    public ResourceHistory(int capacity) {
        this.capacity = capacity;
    }

    /**
     * @return the number of samples the history keeps at most
     */
    public int getCapacity() {
        return capacity;
    }

    public synchronized void addSample(Long sample) {
        samples.addLast(sample);
        while (samples.size() > capacity) {
            samples.removeFirst();
        }
    }

    public synchronized void clear() {
        samples.clear();
    }

    /**
     * @return a copy of the samples, oldest first
     */
    public synchronized List<Long> getSamples() {
        return new ArrayList<Long>(samples);
    }

    /**
     * @return the newest sample, or null if there is none
     */
    public synchronized Long getLatestValue() {
        return samples.isEmpty() ? null : samples.getLast();
    }

    /**
     * @return the largest sample kept, or null if there is none
     */
    public synchronized Long getMaxValue() {
        Long max = null;
        for (Long sample : samples) {
            if (max == null || sample > max) {
                max = sample;
            }
        }
        return max;
    }

    /**
     * @return the smallest sample kept, or null if there is none
     */
    public synchronized Long getMinValue() {
        Long min = null;
        for (Long sample : samples) {
            if (min == null || sample < min) {
                min = sample;
            }
        }
        return min;
    }
}
