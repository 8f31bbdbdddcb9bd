/*
 * Keeps the last reported ServerStatus for each server name in a ConcurrentHashMap and stamps each
 * entry with the time it was stored. Names are lowercased on every put, get and remove, so lookups
 * ignore case. get drops and hides an entry once it is older than the duration given to the
 * constructor.
 */
package com.ixvenia.cache;

import com.ixvenia.model.ServerStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache for server status information
 */
public class StatusCache {

    private final Map<String, CachedStatus> cache = new ConcurrentHashMap<>();
    private final long cacheDuration;

    public StatusCache(long cacheDurationMillis) {
        this.cacheDuration = cacheDurationMillis;
    }

    /**
     * Store status in cache
     */
    public void put(String serverName, ServerStatus status) {
        cache.put(serverName.toLowerCase(), new CachedStatus(status, System.currentTimeMillis()));
    }

    /**
     * Retrieve status from cache if not expired
     */
    public ServerStatus get(String serverName) {
        CachedStatus cached = cache.get(serverName.toLowerCase());
        if (cached == null) {
            return null;
        }

        // Check if expired
        if (System.currentTimeMillis() - cached.timestamp > cacheDuration) {
            // Expiry is strict and happens only when the entry is read. With a 5000 ms duration,
            // an entry aged exactly 5000 ms is still returned; at 5001 ms it is removed here and
            // null comes back.
            cache.remove(serverName.toLowerCase());
            return null;
        }

        return cached.status;
    }

    /**
     * Invalidate cached status for a server
     */
    public void invalidate(String serverName) {
        cache.remove(serverName.toLowerCase());
    }

    /**
     * Clear all cached statuses
     */
    public void clear() {
        cache.clear();
    }

    private static class CachedStatus {
        private final ServerStatus status;
        private final long timestamp;

        CachedStatus(ServerStatus status, long timestamp) {
            this.status = status;
            this.timestamp = timestamp;
        }
    }
}
