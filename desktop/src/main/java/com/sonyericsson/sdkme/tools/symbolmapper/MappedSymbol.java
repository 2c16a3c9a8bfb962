/*
 * Pairs a symbol name with its address, stored as an int but exposed as unsigned. Ordering and
 * equality use the address alone and ignore the name.
 */
package com.sonyericsson.sdkme.tools.symbolmapper;

public class MappedSymbol implements Comparable {
    private int address;
    private String symbol;

    public MappedSymbol(int address, String symbol) {
        this.address = address;
        this.symbol = symbol;
    }

    public long getAddress() {
        return MapFileParser.longAddress(address);
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Get the offset of an address relative to this symbol's address.
     *
     * @param otherAddress the address
     * @return int: the offset relative to getAddress()
     */
    public int getOffset(int otherAddress) {
        // Both addresses are widened to unsigned before subtracting. For example, symbol 0x200 and
        // address 0x234 give 0x34, and an address below the symbol gives a negative offset.
        return (int) (MapFileParser.longAddress(otherAddress) - getAddress());
    }

    public int compareTo(Object o) {
        if (o instanceof MappedSymbol) {
            return Long.compare(getAddress(), ((MappedSymbol) o).getAddress());
        } else {
            return 0;
        }
    }

    public boolean equals(Object o) {
        if (o instanceof MappedSymbol) {
            return getAddress() == ((MappedSymbol) o).getAddress();
        } else {
            return false;
        }
    }

    /**
     * The format is ": ", then the uppercase hex address, a comma and the name, for example ":
     * 200, add()".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(": ");
        sb.append(Long.toHexString(getAddress()).toUpperCase());
        sb.append(", ");
        sb.append(getSymbol());
        return sb.toString();
    }
}
