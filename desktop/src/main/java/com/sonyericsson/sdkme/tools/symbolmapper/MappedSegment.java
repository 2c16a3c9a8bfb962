/*
 * Keeps one segment's inclusive address range as unsigned values, with the symbols added inside
 * it, and maps an address to the symbol whose span covers it. Symbols sit in a tree ordered by
 * address. The first lookup after any add copies them into an array for binary search, where each
 * symbol covers addresses up to the next symbol's start, or up to the high bound for the last one.
 */
package com.sonyericsson.sdkme.tools.symbolmapper;

import java.util.TreeSet;

public class MappedSegment implements Comparable {
    private TreeSet<MappedSymbol> mappedSymbolTree = new TreeSet<MappedSymbol>();
    private MappedSymbol[] sortedSymbols = null;
    /**
     * Both bounds are inclusive and hold unsigned 32-bit values in longs.
     */
    private long lowRange, highRange;
    /**
     * When set, each array rebuild prints the range and every symbol to standard output.
     */
    protected boolean isDebug = false;

    public MappedSegment(int low, int high) {
        lowRange = MapFileParser.longAddress(low);
        highRange = MapFileParser.longAddress(high);
    }

    public long getLowRange() {
        return lowRange;
    }

    public long getHighRange() {
        return highRange;
    }

    /**
     * Checks if the symbol is within the segments address range
     *
     * @param ms The symbol to check
     * @return boolean: true if symbol is within the segments address range
     */
    public boolean isWithin(MappedSymbol ms) {
        return isWithin(ms.getAddress());
    }

    /**
     * Checks if the address is within the segments address range
     *
     * @param address The address to check
     * @return boolean: true if address is within the segments address range
     */
    public boolean isWithin(int address) {
        return isWithin(MapFileParser.longAddress(address));
    }

    /**
     * Checks if the address is within the segments address range
     *
     * @param address The address to check
     * @return boolean: true if address is within the segments address range
     */
    public boolean isWithin(long address) {
        return address >= lowRange && address <= highRange;
    }

    /**
     * Orders by low bound only, so a TreeSet keeps just one segment per start address even when
     * the high bounds differ.
     */
    public int compareTo(Object o) {
        if (o instanceof MappedSegment) {
            return Long.compare(getLowRange(), ((MappedSegment) o).getLowRange());
        } else {
            return 0;
        }
    }

    public boolean equals(Object o) {
        if (o instanceof MappedSegment) {
            MappedSegment ms = (MappedSegment) o;
            return (getLowRange() == ms.getLowRange() &&
                    getHighRange() == ms.getHighRange());
        } else {
            return false;
        }
    }

    /**
     * Symbols outside the range raise IllegalArgumentException. A symbol at an address already
     * held is not added, because the tree compares by address alone.
     */
    public void add(MappedSymbol ms) {
        if (!isWithin(ms)) {
            throw new IllegalArgumentException("");
        }
        // Clearing the cache makes the next findSymbol rebuild the array, including this symbol.
        sortedSymbols = null;
        mappedSymbolTree.add(ms);
    }

    public MappedSymbol findSymbol(int address) {
        return findSymbol(MapFileParser.longAddress(address));
    }

    public MappedSymbol findSymbol(long address) {
        if (!isWithin(address)) {
            return null;
        }
        if (sortedSymbols == null) {
            sortedSymbols = mappedSymbolTree.toArray(new MappedSymbol[mappedSymbolTree.size()]);
            if (isDebug) {
                System.out.println("=== Segment: " +
                                   Long.toHexString(getLowRange()).toUpperCase() + " - " +
                                   Long.toHexString(getHighRange()).toUpperCase());
                for (int i = 0; i < sortedSymbols.length; i++) {
                    System.out.println(sortedSymbols[i]);
                }
            }
        }

        int j = binarySearch(address);
        if (j != -1) {
            return sortedSymbols[j];
        } else {
            return null;
        }
    }

    /**
     * Returns the index of the symbol covering the address, or -1 when the address is below the
     * first symbol or the array is empty.
     */
    private int binarySearch(long address) {
        int ret = -1;
        int leftRange = 0;
        int rightRange = sortedSymbols.length-1;

        while (leftRange <= rightRange) {
            int middle = ((rightRange-leftRange)/2)+leftRange;
            if (isBetween(middle, address)) {
                ret = middle;
                break;
            } else {
                // search further
                if (address < sortedSymbols[middle].getAddress()) {
                    rightRange = middle - 1;
                } else if (address >= sortedSymbols[middle].getAddress()) {
                    leftRange = middle + 1;
                }
            }
        }

        return ret;
    }

    /**
     * True when the symbol at i starts at or below the address and the address is below the next
     * symbol's start. For the last symbol, the inclusive high bound closes the span. For example,
     * with symbols at 0x200 and 0x500, index of 0x200 covers 0x200 through 0x4FF.
     */
    private boolean isBetween(int i, long address) {
        if (address >= sortedSymbols[i].getAddress()) {
            if (i + 1 < sortedSymbols.length) {
                if (address < sortedSymbols[i+1].getAddress()) {
                    // between
                    return true;
                } else {
                    // too far right
                    return false;
                }
            } else {
                if (address <= getHighRange()) {
                    return true;
                } else {
                    // beyond the end of the segment
                    return false;
                }
            }
        } else {
            // too far left
            return false;
        }
    }

    /**
     * The second symbol at 0x200 is dropped as a duplicate address, leaving 10, 20, 100, 110, 120,
     * 200, 500, 700 and 1000. Looking up 0x300 tries 0x120, then 0x500, then 0x200, which covers
     * it, so the output is "Found: : 200, add()".
     */
    public static void main(String[] args) {
        MappedSegment ms = new MappedSegment(0, 8192);
        ms.add(new MappedSymbol(0x00000500, "toString()"));
        ms.add(new MappedSymbol(0x00000200, "add()"));
        ms.add(new MappedSymbol(0x00000700, "remove()"));
        ms.add(new MappedSymbol(0x00000100, "insert()"));
        ms.add(new MappedSymbol(0x00001000, "toArray()"));
        ms.add(new MappedSymbol(0x00000010, "<init>()"));
        ms.add(new MappedSymbol(0x00000110, "insert()"));
        ms.add(new MappedSymbol(0x00000120, "insert()"));
        ms.add(new MappedSymbol(0x00000200, "insert()"));
        ms.add(new MappedSymbol(0x00000020, "insert()"));
        System.out.println("Found: " + ms.findSymbol(0x00000300));
    }
}
