package com.zalrebex.zangi.core.transfer;

/**
 * Fetches the gif a message names by its remote path and tells the listeners when it is on disk.
 */
public interface FileTransferManager {

    void addListener(FileTransferListener listener);

    void download(String remotePath, Object customNotify);
}
