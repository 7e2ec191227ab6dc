/*
 * Each transfer is entered in the transfers map under its id before anything is sent. The
 * subclass's fetchTransferInfo then supplies the files, and its callback hands them to a worker
 * thread, which downloads or uploads them one after another through open and copy. Progress,
 * completion, failure and cancellation reach listeners through tell, which posts to the main
 * thread. The map and the listener lists are changed only while holding the map's lock. A transfer
 * leaves the map when it completes, fails or is canceled, so an id still in the map belongs to a
 * transfer not yet ended.
 */
package com.zalrebex.zangi.core.filetransfer;

import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.core.call.filetransfer.listener.DownloadProgressListener;
import com.zalrebex.zangi.core.call.filetransfer.listener.TransferListener;
import com.zalrebex.zangi.core.enums.UrlType;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Moves files between this device and the back end's file store, where a file lives at
 * <base link>files/<bucket>/<remote path>. A subclass says which files an item maps to
 * (fetchTransferInfo) and under which key one item's transfer runs (getMessageKey): a second
 * request for a key already in transfer joins it. Transfers run on a small worker pool; the
 * listeners hear about them on the main thread.
 */
public abstract class BaseTransfer<T, K> implements TransferListener<T, K> {

    // Transfer ids start at 2: 0 means no transfer and 1 marks a gif download.
    private static final AtomicInteger lastId = new AtomicInteger(1);

    private final Map<Integer, Transfer> transfers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService worker;

    public abstract K getMessageKey(T item);

    public abstract void fetchTransferInfo(T item, boolean isDownload, Callback callback);

    private class Transfer {
        final int id;
        final K key;
        final boolean isDownload;
        final List<DownloadProgressListener> listeners = new ArrayList<>();
        /**
         * Set by cancelTransfer on the caller's thread and read by the worker between items and
         * between buffers; it is volatile so the worker sees it without taking the lock.
         */
        volatile boolean canceled;

        Transfer(int id, K key, boolean isDownload) {
            this.id = id;
            this.key = key;
            this.isDownload = isDownload;
        }
    }

    /**
     * Lets tell deliver any one listener callback, such as onProgress or onFailed, to every
     * listener of a transfer.
     */
    private interface Event {
        void send(DownloadProgressListener listener);
    }

    @Override
    public synchronized void start() {
        if (worker == null || worker.isShutdown()) {
            worker = Executors.newFixedThreadPool(3);
        }
    }

    @Override
    public void download(T item, DownloadProgressListener listener) {
        transfer(item, listener, true, 0);
    }

    /**
     * A transferId above 0 (a retry) keeps that id when no transfer runs under it.
     */
    @Override
    public void upload(T item, DownloadProgressListener listener, int transferId) {
        transfer(item, listener, false, transferId);
    }

    @Override
    public boolean cancelTransfer(int transferId) {
        // The entry is removed under the lock, so a second cancel of the same id returns false and
        // run's final check sees the flag; the worker stops at its next buffer or item.
        final Transfer transfer;
        synchronized (transfers) {
            transfer = transfers.remove(transferId);
        }
        if (transfer == null) {
            return false;
        }
        transfer.canceled = true;
        tell(transfer, DownloadProgressListener::onCanceled);
        return true;
    }

    @Override
    public void addListener(int transferId, DownloadProgressListener listener) {
        // An unknown or ended id, or a null listener, is ignored. A listener added here gets no
        // onStart, only the events told after it joins.
        synchronized (transfers) {
            Transfer transfer = transfers.get(transferId);
            if (transfer != null && listener != null) {
                transfer.listeners.add(listener);
            }
        }
    }

    /**
     * Removes a file from the file store.
     */
    public void deleteFile(final String bucket, final String remotePath) {
        start();
        // The response code is read only to send the request and log the result; no listener hears
        // of it, and a failure is only logged.
        worker.execute(() -> {
            try {
                HttpURLConnection connection = open(bucket, remotePath, "DELETE");
                int code = connection.getResponseCode();
                connection.disconnect();
                Logger.debug(TAG, "delete " + bucket + "/" + remotePath + " -> " + code);
            } catch (IOException e) {
                Logger.error(TAG, "delete " + bucket + "/" + remotePath + ": " + e);
            }
        });
    }

    private void transfer(T item, DownloadProgressListener listener, boolean isDownload, int transferId) {
        start();
        // A null key never matches below, so an item without a key always gets a transfer of its
        // own.
        K key = getMessageKey(item);
        final Transfer transfer;
        synchronized (transfers) {
            for (Transfer running : transfers.values()) {
                // A request with the same direction and an equal key joins the running transfer.
                // Its listener gets onStart with that transfer's id, posted only to itself, and no
                // second fetch starts.
                if (running.isDownload == isDownload && key != null && key.equals(running.key)) {
                    if (listener != null) {
                        running.listeners.add(listener);
                        final int id = running.id;
                        mainHandler.post(() -> listener.onStart(id));
                    }
                    return;
                }
            }
            // An upload with transferId 5 keeps 5 while no entry 5 exists. With 0, or with 5 in
            // use, the counter gives the next id. The counter is shared by every subclass, so the
            // first transfer of the process gets 2.
            int id = transferId > 0 && !transfers.containsKey(transferId) ? transferId : lastId.incrementAndGet();
            transfer = new Transfer(id, key, isDownload);
            if (listener != null) {
                transfer.listeners.add(listener);
            }
            transfers.put(id, transfer);
        }
        // onStart is told before the files are fetched, so listeners learn the id even when the
        // fetch fails at once.
        tell(transfer, l -> l.onStart(transfer.id));
        // The callback may come on the caller's thread, as it does in ImageTransferImpl;
        // onFinished moves the copying onto a worker either way.
        fetchTransferInfo(item, isDownload, new Callback() {
            @Override
            public void onFinished(final List<FileTransferItem> items) {
                worker.execute(() -> run(transfer, items));
            }

            @Override
            public void onFailed() {
                fail(transfer, "no files");
            }
        });
    }

    private void run(Transfer transfer, List<FileTransferItem> items) {
        // Paths are held until every item is done, so listeners get no onComplete when a later
        // item fails. With two items, two onComplete calls follow, one per path.
        List<String> done = new ArrayList<>();
        for (FileTransferItem item : items) {
            if (transfer.canceled) {
                return;
            }
            try {
                if (transfer.isDownload) {
                    get(transfer, item);
                } else {
                    put(transfer, item);
                }
                done.add(item.getFile().getAbsolutePath());
            } catch (IOException e) {
                // An IOException caused by a cancel is not reported as a failure, since
                // cancelTransfer already told onCanceled.
                if (!transfer.canceled) {
                    fail(transfer, item.getBucket() + "/" + item.getRemotePath() + ": " + e);
                }
                return;
            }
        }
        // The flag is checked again under the lock so that a cancel landing after the last item
        // still wins over completion.
        synchronized (transfers) {
            if (transfer.canceled) {
                return;
            }
            transfers.remove(transfer.id);
        }
        for (final String path : done) {
            tell(transfer, l -> l.onComplete(transfer.id, path));
        }
    }

    private void get(Transfer transfer, FileTransferItem item) throws IOException {
        HttpURLConnection connection = open(item.getBucket(), item.getRemotePath(), "GET");
        try {
            // Only 200 counts as success for a download; any other code fails the whole transfer.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            File file = item.getFile();
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // getContentLength gives -1 when the server sends no length, and copy then reports
                // progress 0 once.
                copy(transfer, in, out, connection.getContentLength());
            }
        } finally {
            connection.disconnect();
        }
    }

    private void put(Transfer transfer, FileTransferItem item) throws IOException {
        File file = item.getFile();
        // A missing local file fails the upload before any connection is opened.
        if (file == null || !file.exists()) {
            throw new IOException("no file " + file);
        }
        HttpURLConnection connection = open(item.getBucket(), item.getRemotePath(), "PUT");
        try {
            connection.setDoOutput(true);
            // Streams the body with its known length instead of buffering it in memory; the bytes
            // copy writes must match that length.
            connection.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                copy(transfer, in, out, file.length());
            }
            int code = connection.getResponseCode();
            // Any 2xx answer, such as 200 or 201, counts as success.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void copy(Transfer transfer, InputStream in, OutputStream out, long total) throws IOException {
        // Reads 16 KiB at a time; cancel is checked after each read, before the bytes are written.
        byte[] buffer = new byte[16 * 1024];
        long sent = 0;
        long percent = -1;
        int n;
        while ((n = in.read(buffer)) > 0) {
            if (transfer.canceled) {
                throw new IOException("canceled");
            }
            out.write(buffer, 0, n);
            sent += n;
            // Progress is a whole percent and is told only when it changes. For example, with
            // total 102400, the first 16384 bytes give 16384*100/102400 = 16, so onProgress(id,
            // 16) is told, and later reads within the same percent send nothing.
            long now = total > 0 ? sent * 100 / total : 0;
            if (now != percent) {
                percent = now;
                final long progress = now;
                tell(transfer, l -> l.onProgress(transfer.id, progress));
            }
        }
    }

    /**
     * A connection to the file at bucket/remotePath in the file store, not yet sent.
     */
    public static HttpURLConnection open(String bucket, String remotePath, String method) throws IOException {
        // The base link comes from the native engine by the ordinal of BASE_LINK, and a slash is
        // added when it lacks one.
        String base = ZangiWrapper.getUrlByType(UrlType.BASE_LINK.ordinal());
        StringBuilder url = new StringBuilder(base.endsWith("/") ? base : base + "/").append("files/").append(encode(bucket));
        // Each segment is encoded on its own so that slashes stay separators. For example, bucket
        // atomprofile and path a b/c.png give <base>/files/atomprofile/a%20b/c.png; split drops
        // trailing empty segments.
        for (String segment : remotePath.split("/")) {
            url.append('/').append(encode(segment));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setRequestMethod(method);
        // Timeouts are 15 s to connect and 60 s to read; a stall beyond them raises an
        // IOException, which fails a get or put.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        return connection;
    }

    private static String encode(String segment) throws IOException {
        // URLEncoder encodes for forms and turns a space into +. A literal + in the input is
        // already %2B, so this replace only turns spaces into %20.
        return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
    }

    private void fail(Transfer transfer, String reason) {
        // Removing the entry lets a later request for the same key start afresh instead of joining
        // the failed one.
        synchronized (transfers) {
            transfers.remove(transfer.id);
        }
        Logger.error(TAG, "transfer " + transfer.id + " failed: " + reason);
        tell(transfer, l -> l.onFailed(transfer.id));
    }

    private void tell(Transfer transfer, Event event) {
        final List<DownloadProgressListener> listeners;
        synchronized (transfers) {
            // The list is copied under the lock, so listeners added later get only later events
            // and the main thread never iterates a list that is being changed.
            listeners = new ArrayList<>(transfer.listeners);
        }
        mainHandler.post(() -> {
            for (DownloadProgressListener listener : listeners) {
                event.send(listener);
            }
        });
    }
}
