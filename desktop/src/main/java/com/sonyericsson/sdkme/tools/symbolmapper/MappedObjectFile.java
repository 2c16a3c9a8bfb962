/*
 * Holds the segments of one object file and finds the symbol covering an address. Adding a segment
 * drops the cached array. The next lookup rebuilds that array from the tree, then a binary search
 * picks the segment whose range holds the address, and that segment searches its own symbols.
 */
package com.sonyericsson.sdkme.tools.symbolmapper;

import java.util.TreeSet;

public class MappedObjectFile {
    /**
     * Ordered by MappedSegment.compareTo, that is by low address only.
     */
    private TreeSet<MappedSegment> mappedSegmentTree = new TreeSet<MappedSegment>();
    private MappedSegment[] sortedSegments = null;

    public void add(MappedSegment ms) {
        sortedSegments = null;
        mappedSegmentTree.add(ms);
    }

    public MappedSymbol findSymbol(int address) {
        return findSymbol(MapFileParser.longAddress(address));
    }

    public MappedSymbol findSymbol(long address) {
        if (sortedSegments == null) {
            sortedSegments = mappedSegmentTree.toArray(new MappedSegment[mappedSegmentTree.size()]);
        }
        return binarySearch(address);
    }

    /**
     * A segment that does not cover the address lies wholly above or below it, so each miss moves
     * one bound past the middle. The search stops at the first covering segment and gives null if
     * there is none.
     */
    private MappedSymbol binarySearch(long address) {
        MappedSymbol ret = null;
        int leftRange = 0;
        int rightRange = sortedSegments.length-1;

        while (leftRange <= rightRange) {
            int middle = ((rightRange-leftRange)/2)+leftRange;
            if (sortedSegments[middle].isWithin(address)) {
                ret = sortedSegments[middle].findSymbol(address);
                break;
            } else {
                // search further
                if (address < sortedSegments[middle].getLowRange()) {
                    rightRange = middle - 1;
                } else if (address > sortedSegments[middle].getHighRange()) {
                    leftRange = middle + 1;
                }
            }
        }
        return ret;
    }

}
