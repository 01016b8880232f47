/*
 * Keeps values in one static concurrent map, each with an absolute expiry time in milliseconds. An
 * expired entry is removed only when a later get or expireAfter reads it.
 */
package kd.fi.pa.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process cache whose entries expire after their lifetime (seconds).
 */
public class DistributeCacheUtil {

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private static class Entry {

        private final Object value;
        private final long expireAt;

        Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    public static void put(String key, Object value, int seconds) {
        // The 1000L makes the product long, so large second counts cannot overflow int. Zero or
        // negative seconds give an entry that is already dead.
        CACHE.put(key, new Entry(value, System.currentTimeMillis() + seconds * 1000L));
    }

    public static <T> T get(String key, Class<T> type) {
        Entry entry = live(key);
        return entry == null ? null : type.cast(entry.value);
    }

    /**
     * Gives a live entry a new lifetime from now.
     */
    public static void expireAfter(String key, int seconds) {
        Entry entry = live(key);
        if (entry != null) {
            put(key, entry.value, seconds);
        }
    }

    private static Entry live(String key) {
        Entry entry = CACHE.get(key);
        if (entry != null && entry.expireAt <= System.currentTimeMillis()) {
            // The two-argument remove drops the entry only if it is still the one that was read,
            // so a fresh put made concurrently survives.
            CACHE.remove(key, entry);
            return null;
        }
        return entry;
    }
}
