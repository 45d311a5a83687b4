/*
 * Extends LinkedHashMap in access order, so reads also refresh an entry's recency, and uses the
 * removeEldestEntry hook that LinkedHashMap calls after each insertion. When size exceeds maxSize,
 * the eldest entry is passed to the listener before being dropped, letting the owner release what
 * the value holds.
 */
package com.sybelia.network.vpn;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map in access order that holds at most maxSize entries. When a put goes over the limit, the
 * least recently used entry is handed to the removal listener and dropped.
 */
public class LruCache2<K, V> extends LinkedHashMap<K, V> {

    private final int maxSize;
    private final RemovalListener<K, V> removalListener;

    public LruCache2(int maxSize, RemovalListener<K, V> removalListener) {
        // The arguments are capacity maxSize + 1, load factor 1 and access order true. A get
        // therefore moves its entry to the most recent end.
        super(maxSize + 1, 1, true);
        this.maxSize = maxSize;
        this.removalListener = removalListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after the new entry is added. Example: maxSize 3 with a fourth key evicts the
        // least recently used of the earlier three.
        if (size() > maxSize) {
            if (removalListener != null) {
                removalListener.cleanup(eldest);
            }
            return true;
        }
        return false;
    }

    public interface RemovalListener<K, V> {
        void cleanup(Map.Entry<K, V> eldest);
    }
}
