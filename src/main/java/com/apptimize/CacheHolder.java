/*
 * Records go into the inner Buffer and reach the cache only on flush, so getCache, which returns a
 * copy, shows nothing added since the last flush.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A cache of records (events, or test results) with a buffer in front of it
 */
public class CacheHolder {
    private final List<Object> cache = new ArrayList<>();
    private final Buffer buffer = new Buffer();

    public Buffer getBuffer() {
        return buffer;
    }

    public List<Object> getCache() {
        return new ArrayList<>(cache);
    }

    /**
     * An inner class, so flush can write into the enclosing holder's cache.
     */
    public class Buffer {
        private final List<Object> records = new ArrayList<>();

        public void add(Object record) {
            records.add(record);
        }

        // moves the records held into the cache
        public void flush() {
            cache.addAll(records);
            records.clear();
        }
    }
}
