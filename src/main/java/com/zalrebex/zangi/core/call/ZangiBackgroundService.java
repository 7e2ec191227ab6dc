package com.zalrebex.zangi.core.call;

/**
 * Downloads the chat backgrounds: the version file (reported through
 * BackgroundListener.versionCheckFinished), the thumbnails (BackgroundListener.downloadCompeted)
 * and the full images for one screen density.
 */
public interface ZangiBackgroundService {

    void downloadSettings();

    void downloadThumbnails();

    void downloadScreenAssets(String screenDestination);

    void setDelegate(BackgroundListener delegate);
}
