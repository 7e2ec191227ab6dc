package com.zalrebex.zangi.core.call;

/**
 * The lifecycle every engine service shares: the engine starts and stops it. A service with
 * nothing to start or stop keeps these defaults.
 */
public interface ZangiService {

    default boolean start() {
        return true;
    }

    default boolean stop() {
        return true;
    }
}
