/*
 * Collects strings in order; toString joins them with single spaces.
 */
package com.sun.kvem.ktools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the emulator toolkit's growing argument list. */
public class StringArray {
    private final List<String> items = new ArrayList<>();

    public void append(String s) {
        items.add(s);
    }

    public void append(String[] s) {
        items.addAll(Arrays.asList(s));
    }

    public String[] toStringArray() {
        return items.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return String.join(" ", items);
    }
}
