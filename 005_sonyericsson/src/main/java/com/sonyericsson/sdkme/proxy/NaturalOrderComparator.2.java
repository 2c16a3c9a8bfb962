package com.sonyericsson.sdkme.proxy;

import java.util.Comparator;

/**
 * Orders interface names: USB first, then Bluetooth, Moses, COM and all others.
 */
final class NaturalOrderComparator implements Comparator<String> {
 
    /**
     * Category tests run on lowercased names. "usb" and "bluetooth" may appear anywhere, "moses"
     * and "com" only as a prefix.
     */
    private static final String USB = "usb";
    private static final String BLUETOOTH = "bluetooth";
    private static final String MOSES = "moses";
    private static final String COM = "com";

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(String cp1, String cp2) {
        String cp1Lc = cp1.toLowerCase();
        String cp2Lc = cp2.toLowerCase();

        boolean isCp1Usb = cp1Lc.contains(USB);
        // The categories are exclusive; a name containing both "usb" and "bluetooth" counts as
        // USB.
        boolean isCp1Bluetooth = !isCp1Usb && cp1Lc.contains(BLUETOOTH);
        boolean isCp1Moses = !isCp1Usb && !isCp1Bluetooth && cp1Lc.startsWith(MOSES);
        boolean isCp1Com = !isCp1Usb && !isCp1Bluetooth && !isCp1Moses && cp1Lc.startsWith(COM);

        boolean isCp2Usb = cp2Lc.contains(USB);
        boolean isCp2Bluetooth = !isCp2Usb && cp2Lc.contains(BLUETOOTH);
        boolean isCp2Moses = !isCp2Usb && !isCp2Bluetooth && cp2Lc.startsWith(MOSES);
        boolean isCp2Com = !isCp2Usb && !isCp2Bluetooth && !isCp2Moses && cp2Lc.startsWith(COM);

        if (isCp1Usb) {
            if (isCp2Usb) {
                // Plain, case-sensitive comparison, so "USB 10" sorts before "USB 2".
                return cp1.compareTo(cp2);
            } else {
                return -1; //Choose this one (cp1) first, since its usb
            }
        } else if (isCp2Usb) {
            return 1; // Since cp1 was not usb, and cp2 is.. Select cp2 first
        }

        if (isCp1Bluetooth) {
            if (isCp2Bluetooth) {
                return cp1.compareTo(cp2);
            } else {
                return -1; //Choose this one (cp1) first, since its bluetooth (and cp2 was not)
            }
        } else if (isCp2Bluetooth) {
            return 1; // Since cp1 was not bluetooth, and cp2 is.. Select cp2 first
        }

        if (isCp1Moses) {
            if (isCp2Moses) {
                // Natural order for Moses and COM names: "COM2" sorts before "COM10" because the
                // digit runs 2 and 10 are compared as numbers.
                return compareStartWithNoDigits(cp1, cp2);
            } else {
                return -1; //Choose this one (cp1) first, since its moses (and cp2 was not)
            }
        } else if (isCp2Moses) {
            return 1; // Since cp1 was not moses, and cp2 is.. Select cp2 first
        }

        if (isCp1Com) {
            if (isCp2Com) {
                return compareStartWithNoDigits(cp1, cp2);
            } else {
                return -1; //Choose this one (cp1) first, since its COM (and cp2 was not)
            }
        } else if (isCp2Com) {
            return 1; // Since cp1 was not COM, and cp2 is.. Select cp2 first
        }

        // fall back to default, if it's a non usb/bluetooth/moses/com value
        return cp1.compareTo(cp2);

    }

    /**
     * Compare two CP:s that starts with a non-digit.
     * 
     * @param cp1 first comparable pair
     * @param cp2 second comparable pair
     * @return a negative value if cp1 is less than cp2 according to the rules,
     *  0 if they are equal and a positive value if cp1 is greater than cp2
     */
    private int compareStartWithNoDigits(String cp1, String cp2) {
        String cp1No ="";
        String cp2No ="";
                
        cp1No = getNoDigitsSegment(cp1);
        cp2No = getNoDigitsSegment(cp2);
        // Each step consumes a letter or digit prefix, so the recursion ends once both strings are
        // used up.
        if (cp1No.equals(cp2No)) {
            return compareStartWithDigits(
                    cp1.substring(cp1No.length()),
                    cp2.substring(cp2No.length()));
        }
        return cp1No.compareTo(cp2No);
    }

    /**
     * Compare two pairs that start with digits.
     * 
     * @param cp1 first comparable pair
     * @param cp2 second comparable pair
     * @return a negative value if cp1 is less than cp2 according to the rules,
     *  0 if they are equal and a positive value if cp1 is greater than cp2
     */
    private int compareStartWithDigits(String cp1, String cp2) {
        String cp1No = getOnlyDigitsSegment(cp1);
        String cp2No = getOnlyDigitsSegment(cp2);
        // -1 marks an empty digit run and sorts below any number, so "COM" precedes "COM1".
        int cp1Int = -1;
        int cp2Int = -1;

        if (!cp1No.equals("")) {
            // A digit run above Integer.MAX_VALUE makes parseInt throw NumberFormatException out
            // of compare.
            cp1Int = Integer.parseInt(cp1No);
        }
        if (!cp2No.equals("")) {
            cp2Int = Integer.parseInt(cp2No);
        }

        // Leading zeros vanish in parsing, so "COM01" and "COM1" compare as 0 and a TreeSet keeps
        // only one of them.
        if (cp1Int == cp2Int) {
            if (cp1Int == -1) {
                return 0;
            }
            return compareStartWithNoDigits(
                    cp1.substring(cp1No.length()),
                    cp2.substring(cp2No.length()));
        }
        return cp1Int < cp2Int ? -1 : 1;
    }

    /**
     * @param s the string to split
     * @return a substring of s, representing the prefix before any digits.
     */
    private String getNoDigitsSegment(String s) {
        // Example: "COM12x" gives "COM"; a name starting with a digit gives "".
        int i = 0;
        do {
            if (i >= s.length() || Character.isDigit(s.charAt(i))) {
                break;
            }
            ++i;
        } while (true);
        return s.substring(0, i);
    }

    /**
     * @param s the string to split
     * @return a substring of s, representing the prefix before any non-digits.
     */
    private String getOnlyDigitsSegment(String s) {
        // Example: "12x" gives "12"; a name starting with a letter gives "".
        int i = 0;
        do {
            if (i >= s.length() || !Character.isDigit(s.charAt(i))) {
                break;
            }
            i++;
        } while (true);
        return s.substring(0, i);
    }

}
