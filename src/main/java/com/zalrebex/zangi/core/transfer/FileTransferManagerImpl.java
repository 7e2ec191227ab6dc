/*
 * Hands each download to GiphyManager with the gif's id and its media address, then gives the
 * saved file's absolute path and the caller's customNotify object, unchanged, to every registered
 * listener; a failure is only logged.
 */
package com.zalrebex.zangi.core.transfer;

import com.zalrebex.zangi.core.giphy.GiphyManager;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fetches a gif by its id (a gif message's remote path) from the gif service's media address,
 * through GiphyManager, and tells the listeners where it landed.
 */
public class FileTransferManagerImpl implements FileTransferManager {

    private static final String TAG = FileTransferManagerImpl.class.getSimpleName();
    /**
     * The %s takes remotePath unchanged, with no encoding.
     */
    private static final String GIF_URL = "https://media.giphy.com/media/%s/giphy.gif";

    /**
     * Copy-on-write lets addListener run during a delivery loop: the loop walks a snapshot, so a
     * listener added meanwhile misses that file. A listener added twice is told twice.
     */
    private final List<FileTransferListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(FileTransferListener listener) {
        listeners.add(listener);
    }

    @Override
    public void download(String remotePath, final Object customNotify) {
        GiphyManager.INSTANCE.downloadGif(remotePath, String.format(GIF_URL, remotePath), new GiphyManager.GiphyDownloadListener() {
            @Override
            public void onSuccess(File file, int width, int height) {
                for (FileTransferListener listener : listeners) {
                    listener.onFileDownloaded(file.getAbsolutePath(), customNotify);
                }
            }

            @Override
            public void onFail(String message) {
                // Listeners are not told of a failure.
                Logger.error(TAG, "gif " + remotePath + ": " + message);
            }
        });
    }
}
