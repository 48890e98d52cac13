/*
 * A size-bounded map that uses LinkedHashMap in access order and drops the least recently used
 * entry after each insert that takes it past capacity. Every public method is synchronized on the
 * cache.
 */
package com.baidu.youxi.assistant.manager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 最多保存 capacity 个条目的缓存，超出时淘汰最久未使用的条目。线程安全
 */
public class LRUCache<K, V> {

    private final int mCapacity;

    private final LinkedHashMap<K, V> mMap;

    public LRUCache(int capacity) {
        mCapacity = capacity;
        // accessOrder 为 true：get 和 put 都把条目移到最近使用的一端
        mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Runs after each put. With capacity 2, put A, put B, get A, then put C evicts B.
                // With capacity 0 every new entry is evicted at once.
                return size() > mCapacity;
            }
        };
    }

    public synchronized V get(K key) {
        return mMap.get(key);
    }

    public synchronized V put(K key, V value) {
        return mMap.put(key, value);
    }

    public synchronized void clear() {
        mMap.clear();
    }
}
