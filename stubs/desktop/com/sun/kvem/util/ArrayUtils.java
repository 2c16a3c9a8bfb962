package com.sun.kvem.util;

import java.lang.reflect.Array;
import java.util.List;

/** Stand-in for the emulator toolkit's array helper: a list as an array of the given type. */
public class ArrayUtils {
    public static Object create(List list, Class type) {
        return list.toArray((Object[]) Array.newInstance(type, list.size()));
    }
}
