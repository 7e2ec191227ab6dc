package com.zalrebex.zangi.core.call;

/**
 * Told by the background downloads when the version file was read and when the thumbnails are in.
 */
public interface BackgroundListener {

    void versionCheckFinished(String newVersion);

    void downloadCompeted();
}
