// Stand-in for the host's cache: in-memory entries per key.
package com.me.devicemanagement.framework.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheAccess {

    private static final CacheAccess MAP_IMPL = new CacheAccess();

    public final OrgCache OrgCache = new OrgCache();

    public static CacheAccess getMapImpl() {
        return MAP_IMPL;
    }

    public static class OrgCache {
        private final Map<String, MapCacheInterface> entries = new ConcurrentHashMap<>();

        public MapCacheInterface key(String key) {
            return entries.computeIfAbsent(key, k -> new MapCacheInterface() {
                private volatile Object value;

                public Object get() {
                    return value;
                }

                public void set(Object newValue) {
                    value = newValue;
                }
            });
        }
    }
}
