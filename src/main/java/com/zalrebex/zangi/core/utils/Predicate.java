/*
 * A single test that tells whether one value passes.
 */
package com.zalrebex.zangi.core.utils;

public interface Predicate<T> {
    boolean test(T t);
}
