package com.sonyericsson.sdkme.tools.symbolmapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/**
 * Reads a map file line by line with a small state machine. It reports each object file, each
 * segment address range and each symbol to the visitors.
 */
public class MapFileParser {
    private LineNumberReader reader;
    private MapFileVisitor mapFileVisitor;
    private ObjectFileVisitor objectFileVisitor;
    private SegmentVisitor segmentVisitor;

    /**
     * States are 0 top, 1 in object file, 2 in segment, 3 expect separator, 4 symbols, 5 symbol
     * whose address is on the next line.
     */
    private int state = 0;
    private String curSymbol;
    private int curAddress;

    public MapFileParser(InputStream is) {
        reader = new LineNumberReader(new InputStreamReader(is));
    }

    /**
     * The state is not reset here, so a parser instance is meant to read its stream once.
     */
    public void accept(MapFileVisitor mfv) {
        mapFileVisitor = mfv;
        try {
            objectFileVisitor = null;
            String line;
            while ((line = reader.readLine()) != null) {
                stateMachine(line);
            }
        } catch(IOException ioe) {
            System.err.println(ioe);
        }
        // Runs even after a read error, so the visitor always gets its end callback.
        mfv.visitEnd();
    }

    private void stateMachine(String line) {
        switch(state) {
        case 0: // TOP
            if (matchFilename(line)) {
                objectFileVisitor = mapFileVisitor.visitObjectFile(extractFilename(line));
                state = 1;
            }
            break;

        case 1: // OBJECT FILE, expect segment address range
            // A null object file visitor means the file was not wanted. Its address lines are
            // skipped until the next file name.
            if (objectFileVisitor != null &&
                line.indexOf(" address: ") != -1) {
                int[] range = extractSegmentRange(line);
                if (range != null) {
                    segmentVisitor = objectFileVisitor.visitSegment(range[0],
                                                                    range[1]);
                    state = 2;
                }
            } else if (matchFilename(line)) {
                state = 0;
                // Going back to state 0 and reprocessing the same line lets this file name open
                // the next object file instead of being lost.
                stateMachine(line);
            }
            break;

        case 2: // SEGMENT, expect entry line
            if (segmentVisitor != null && line.startsWith("           ENTRY  ")) {
                state = 3;    // move to next state
            } else if (matchFilename(line)) {
                state = 0;
                stateMachine(line);
            }
            break;

        case 3: // SEPARATION LINE
            // Any other line is reported and the parser stays in state 3, waiting for the
            // separator.
            if (line.startsWith("           =====  ")) {
                // next line should be the first symbol line
                state = 4;
            } else {
                System.err.println("ERROR: unexpected input:");
                System.err.println(line);
            }
            break;

        case 4: // SYMBOLS
            if (isSymbolLine(line)) {
                curSymbol = extractSymbol(line);
                // A symbol with its address on the same line is reported at once. A long name
                // waits for its address on the next line, in state 5.
                if (isSymbolAddressLine(line)) {
                    curAddress = extractAddress(line);
                    segmentVisitor.visitSymbol(curAddress, curSymbol);
                } else {
                    state = 5;
                }
            } else {
                // Other non-symbol lines inside the block are ignored.
                if (matchSegmentEnd(line)) {
                    // end of the symbol block, expect the next segment
                    state = 1;
                }
            }
            break;

        case 5: // continued SYMBOL line
            // This line is expected to hold only the address for the symbol name kept from the
            // previous line.
            curAddress = extractAddress(line);
            segmentVisitor.visitSymbol(curAddress, curSymbol);
            state = 4;
            break;
        }
    }

    /**
     * Matches the separation lines to other groups of symbol definitions.
     * For example after the code section has ended and the read-only
     * section begins.
     *
     * @param line The line to match
     * @return boolean: true if line matches
     */
    private static boolean matchSegmentEnd(String line) {
        // A dashed rule, or a line that is empty or has one character after trimming, ends the
        // symbol block.
        if (line.indexOf("-------------------------------------------------------------------------") != -1) {
            return true;
        } else if (line.trim().length() <= 1) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean matchFilename(String line) {
        return line.startsWith("  FILE NAME :");
    }

    private static String extractFilename(String line) {
        if (matchFilename(line)) {
            // The header "  FILE NAME :" is 13 characters. The path starts after one more
            // character and is then trimmed.
            return line.substring(14).trim();
        } else {
            throw new IllegalArgumentException("");
        }
    }

    private int[] extractSegmentRange(String line) {
        // the address range is from pos=x+10 to the string " - " +3
        // ex. "1b3114 - 1b31d0"
        // or it is the start address in a segment, and then return null
        // ex. "1b3114"

        int i = line.indexOf(" address: ")+10;
        if (i == -1) {
            throw new IllegalArgumentException(
                  "ERROR: invalid segment definition; Line#="
                  + reader.getLineNumber() + " '" + line + "'");
        }

        // Example: "address: 1b3114 - 1b31d0 " gives the range {0x1b3114, 0x1b31d0}.
        int j = line.indexOf(" - ", i);
        if (j == -1) {
            // Check if we have a lonely start address in the segment
            // Then just return null and ignore the line
            return null;
        }

        // The end address must be followed by a space, otherwise the line is rejected.
        int k = line.indexOf(" ", j+3);
        if (k == -1) {
            throw new IllegalArgumentException(
                  "ERROR: invalid segment definition; Line#="
                  + reader.getLineNumber() + " '" + line + "'");
        }

        String startText = line.substring(i, j).trim();
        String endText = line.substring(j+3, k).trim();

        int begin, end;
        try {
            // Both bounds are read as unsigned 32-bit hex values and kept in ints.
            begin = (int) Long.parseLong(startText, 16);
            end = (int) Long.parseLong(endText, 16);
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException(nfe.getMessage());
        }
        int[] range = new int[2];
        range[0] = begin;
        range[1] = end;
        return range;
    }

    /**
     * A symbol line starts with 11 spaces and has a non-blank character at index 12.
     */
    private static boolean isSymbolLine(String line) {
        // indented line whose column 12 is not blank
        return line.startsWith("           ") && line.length() > 12 &&
            line.charAt(12) != ' ';
    }

    private static String extractSymbol(String line) {
        if (isSymbolLine(line)) {
            // Removes the 11-space indent and keeps the text up to the first space.
            line = line.substring(11).trim();
            if (line.indexOf(" ") != -1) {
                return line.substring(0, line.indexOf(" "));
            } else {
                return line;
            }
        } else {
            throw new IllegalArgumentException("");
        }
    }

    private static boolean isSymbolAddressLine(String line) {
        if (!isSymbolLine(line)) {
            return false;
        }

        String sym = extractSymbol(line);
        // The address sits at columns 35 to 43. A name of 25 or more characters pushes it to the
        // next line, and a line under 40 characters cannot contain it.
        if (sym.length() < 25 && line.length() < 40) {
            // line too short to hold an address
            return false;
        } else if (sym.length() >= 25) {
            // long symbol name, the address follows on the next line
            return false;
        }
        // ok, seems that we have an address in the line
        return true;
    }

    private int extractAddress(String line) {
        // The address is read from columns 35 to 43, or up to the line end, as an unsigned 32-bit hex value.
        String addressText = line.length() > 35
            ? line.substring(35, Math.min(43, line.length())).trim() : "";
        try {
            return (int) Long.parseLong(addressText, 16);
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("LineNumber=" +
                                               reader.getLineNumber() + ": "
                                               + line.trim());
        }
    }

    /**
     * Widens an int address to long so it can be compared with segment and symbol bounds.
     */
    public static long longAddress(int address) {
        long longValue = (long)address;
        long unsignedValue= longValue & 0xFFFFFFFFL;
        return unsignedValue;
    }

}
