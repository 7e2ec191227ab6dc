package com.zalrebex.zangi.core.call.filetransfer.listener;

/**
 * Progress of one file transfer, keyed by its transfer id. onStart hands out the id before any
 * bytes move; onProgress reports percent done; onComplete reports each file that arrived or was
 * sent, with its local path.
 */
public interface DownloadProgressListener {

    void onStart(int transferId);

    void onProgress(int transferId, long progress);

    void onComplete(int transferId, String path);

    void onFailed(int transferId);

    void onCanceled();

    /**
     * A download that did not start: -1 when the sticker pack is neither free nor bought and the
     * market was opened instead. Listeners that don't care keep this default.
     */
    default void onResult(int result) {
    }
}
