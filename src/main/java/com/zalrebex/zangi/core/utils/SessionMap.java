package com.zalrebex.zangi.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Sessions by id, in the order they were added. With copyOnIterate set, values() is a copy, so a
 * loop over it may remove sessions from the map.
 */
public class SessionMap<K, V> extends LinkedHashMap<K, V> {
    private final boolean copyOnIterate;

    public SessionMap(boolean copyOnIterate) {
        this.copyOnIterate = copyOnIterate;
    }

    @Override
    public Collection<V> values() {
        return copyOnIterate ? new ArrayList<>(super.values()) : super.values();
    }
}
