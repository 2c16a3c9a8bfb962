package com.sonyericsson.sdkme.tools.symbolmapper;

import java.util.TreeSet;

/**
 * Holds the segments of one object file, sorted by low address.
 */
public class MappedObjectFile {
    private TreeSet<MappedSegment> mappedSegmentTree = new TreeSet<MappedSegment>();
    private MappedSegment[] tempArray = null;

    public void add(MappedSegment ms) {
        // Drops the cached array so the next lookup rebuilds it from the tree.
        tempArray = null;
        mappedSegmentTree.add(ms);
    }

    public MappedSymbol findSymbol(int address) {
        return findSymbol(MapFileParser.longAddress(address));
    }

    public MappedSymbol findSymbol(long address) {
        // The sorted array is rebuilt lazily, only after an add.
        if (tempArray == null) {
            tempArray = mappedSegmentTree.toArray(new MappedSegment[mappedSegmentTree.size()]);
        }
        MappedSymbol symbol = binarySearch(address);
        return symbol;
    }

    private MappedSymbol binarySearch(long address) {
        MappedSymbol ret = null;
        int leftRange = 0;
        int rightRange = tempArray.length-1;

        // Binary search assumes segments do not overlap. An empty file or an address in no segment
        // gives null.
        while (leftRange <= rightRange) {
            int middle = ((rightRange-leftRange)/2)+leftRange;
            if (tempArray[middle].isWithin(address)) {
                ret = tempArray[middle].findSymbol(address);
                break;
            } else {
                // search further
                if (address < tempArray[middle].getLowRange()) {
                    rightRange = middle - 1;
                } else if (address > tempArray[middle].getHighRange()) {
                    leftRange = middle + 1;
                }
            }
        }
        return ret;
    }

}
