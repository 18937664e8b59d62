package com.fenvetro.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that keeps at most maxSize entries: putting one more drops the least recently used entry.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private final String name;
    private final int maxSize;

    public LRUCache(String name, int maxSize) {
        super(16, 0.75f, true); // access order: get() makes an entry the most recently used
        this.name = name;
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }

    @Override
    public String toString() {
        return name + super.toString();
    }
}
