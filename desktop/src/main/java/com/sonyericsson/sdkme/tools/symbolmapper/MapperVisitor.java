/*
 * Builds the symbol lookup from parser callbacks and maps addresses to symbols. Only object files
 * whose base name appears in the list given at construction get a MappedObjectFile. For those
 * files, the nested visitors turn each segment into a MappedSegment and each symbol into a
 * MappedSymbol. mapAddress later searches the files in the order they were visited.
 */
package com.sonyericsson.sdkme.tools.symbolmapper;

import java.util.Arrays;
import java.util.Vector;

public class MapperVisitor implements MapFileVisitor {
    private Vector<String> filenames = new Vector<String>();
    private Vector<MappedObjectFile> mappedObjectFiles = new Vector<MappedObjectFile>();

    public MapperVisitor(String[] filenames_) {
        if (filenames_ != null) {
            filenames.addAll(Arrays.asList(filenames_));
        }
    }

    public boolean validFilename(String filename) {
        return filenames.contains(filename);
    }

    /**
     * Takes the text after the last slash or backslash. A path with no separator gives null.
     */
    private static String extractFilename(String line) {
        String fullpath = line;
        int i = fullpath.lastIndexOf("/");
        int j = fullpath.lastIndexOf("\\");
        int k = Math.max(i,j);

        String filename = null;
        if (k == -1) {
            // no pathseparator in fullpath
        } else {
            // found pathseparator in fullpath
            filename = fullpath.substring(k+1);
        }
        return filename;
    }

    public void visitEnd() {
    }

    /**
     * Returning null for an unlisted file makes the parser skip that file's segments and symbols.
     */
    public ObjectFileVisitor visitObjectFile(String fullpath) {
        if (validFilename(extractFilename(fullpath))) {
            MappedObjectFile mof = new MappedObjectFile();
            mappedObjectFiles.add(mof);
            return new OFVisitor(mof);
        } else {
            return null;
        }
    }

    /**
     * Returns the first match in visit order, or null when no file covers the address.
     */
    public MappedSymbol mapAddress(int address) {
        // iterate through all object files to find matching address
        MappedSymbol ret = null;
        for (int i = 0; i < mappedObjectFiles.size(); i++) {
            MappedObjectFile mof = mappedObjectFiles.elementAt(i);
            ret = mof.findSymbol(address);
            if (ret != null) {
                // found symbol!
                break;
            }
        }

        return ret;
    }

    //--- classes
    static class OFVisitor implements ObjectFileVisitor {
        private MappedObjectFile mappedObjectFile;
        public OFVisitor(MappedObjectFile mof) {
            mappedObjectFile = mof;
        }

        public SegmentVisitor visitSegment(int beginAddress, int endAddress) {
            MappedSegment ms = new MappedSegment(beginAddress, endAddress);
            mappedObjectFile.add(ms);
            return new SegVisitor(ms);
        }
    }

    static class SegVisitor implements SegmentVisitor {
        private MappedSegment mappedSegment;
        public SegVisitor(MappedSegment ms) {
            mappedSegment = ms;
        }

        public void visitSymbol(int address, String symbol) {
            // let's ignore the lowest bit in the address
            address = address & 0xFFFFFFFE;
            // The address is stored with bit 0 cleared before the range check in add, so 0x1B3115
            // becomes 0x1B3114.
            mappedSegment.add(new MappedSymbol(address, symbol));
        }
    }
}
