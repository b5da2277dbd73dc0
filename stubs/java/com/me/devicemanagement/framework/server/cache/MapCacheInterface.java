// Stand-in for the host's cache entry holding a map.
package com.me.devicemanagement.framework.server.cache;

public interface MapCacheInterface {
    Object get();

    void set(Object value);
}
