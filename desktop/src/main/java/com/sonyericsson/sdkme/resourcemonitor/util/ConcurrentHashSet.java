/*
 * A Set backed by a ConcurrentHashMap whose keys are the elements, each mapped to the single
 * shared PRESENT object. Iterators come from the map's key set, so they do not fail when the set
 * changes during iteration. Because ConcurrentHashMap rejects null keys, adding, finding or
 * removing null throws NullPointerException.
 */
package com.sonyericsson.sdkme.resourcemonitor.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Implements a Set that allows iteration over elements at the same time as the set is modified.
 */
public final class ConcurrentHashSet<E> extends AbstractSet<E> {
    private ConcurrentMap<E, Object> map;
    private static final Object PRESENT = new Object();

    public ConcurrentHashSet() {
        this.map = new ConcurrentHashMap<E, Object>();
    }

    @Override
    public final boolean add( E o ) {
        // put returns null only for a new key, so this reports true once for each distinct
        // element.
        return this.map.put( o, ConcurrentHashSet.PRESENT ) == null ? true : false;
    }

    @Override
    public final void clear() {
        this.map.clear();
    }

    @Override
    public final boolean contains( Object o ) {
        return this.map.containsKey( o );
    }

    @Override
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public final Iterator<E> iterator() {
        return this.map.keySet().iterator();
    }

    @Override
    public final boolean remove( Object o ) {
        // The map yields PRESENT only when the element was stored, so absent elements give false.
        return this.map.remove( o ) == ConcurrentHashSet.PRESENT ? true : false;
    }

    @Override
    public final int size() {
        return this.map.size();
    }
}
