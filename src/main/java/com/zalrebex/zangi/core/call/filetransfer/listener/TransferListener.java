package com.zalrebex.zangi.core.call.filetransfer.listener;

import com.zalrebex.zangi.core.filetransfer.FileTransferItem;

import java.util.List;

/**
 * A queue of file transfers for items of type T, each known by a key of type K.
 * core.filetransfer.BaseTransfer is its implementation.
 */
public interface TransferListener<T, K> {

    String TAG = "FileTransfer";

    /**
     * Receives the files one item maps to, once they are known.
     */
    interface Callback {

        void onFinished(List<FileTransferItem> items);

        void onFailed();
    }

    void download(T item, DownloadProgressListener listener);

    void upload(T item, DownloadProgressListener listener, int transferId);

    void start();

    boolean cancelTransfer(int transferId);

    void addListener(int transferId, DownloadProgressListener listener);
}
