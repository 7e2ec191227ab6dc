package com.zalrebex.zangi.core.interfaces;

/**
 * Told when a profile has been fetched from the server.
 */
public interface ProfileCallback {
    void onFinished();
}
