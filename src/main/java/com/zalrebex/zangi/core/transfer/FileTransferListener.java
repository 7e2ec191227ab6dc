package com.zalrebex.zangi.core.transfer;

/**
 * Told when a file that FileTransferManager fetched is on disk: its local path and the object the
 * download was started for.
 */
public interface FileTransferListener {

    void onFileDownloaded(String folder, Object customNotify);
}
