/*
 * A key-value holder whose fields stay null until set; the value is set through assignValue.
 */
package com.zalrebex.zangi.core.utils;

/**
 * A key with its value.
 */
public class Pair2<K, V> {
    private K key;
    private V value;

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void assignValue(V value) {
        this.value = value;
    }
}
