/*
 * Builds a HashMap through chained put calls, or makes a single-entry map with of.
 */
package com.torlelin.utils;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder<K extends String, V>
{
    final Map<K, V> map = new HashMap<>();

    public MapBuilder<K, V> put(K k, V v) {
        map.put(k, v);
        return this;
    }

    /**
     * Returns the builder's own map, so later put calls on the builder also change it.
     */
    public Map build() {
        return map;
    }

    public static MapBuilder builder() {
        return new MapBuilder();
    }

    public static <K,V> Map<K,V> of(K k, V v) {
        Map<K,V> map = new HashMap<>();
        map.put(k,v);
        return map;
    }

}
