/*
 * Downloads background assets (a settings file, a thumbnails archive and per-screen archives) from
 * the "atombackgrounds" bucket and post-processes them. Each public download method builds a
 * StickerDownloadable holding the remote key, the local archive path and the extraction folder,
 * then hands it to a DownloadFetcher. The fetcher prepares the local file on a pool thread and
 * passes a FileTransferItem back through the transfer callback on the main thread. On completion,
 * processDownloadedFile either unzips and removes an archive or reads a plain file as a version
 * string, then reports to the weakly held BackgroundListener, which is reached only after
 * setDelegate has been called.
 */
package com.zalrebex.zangi.core.services.impl

import android.os.AsyncTask
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.call.BackgroundListener
import com.zalrebex.zangi.core.call.ZangiBackgroundService
import com.zalrebex.zangi.core.call.ZangiService
import com.zalrebex.zangi.core.filetransfer.BaseTransfer
import com.zalrebex.zangi.core.filetransfer.FileTransferItem
import com.zalrebex.zangi.core.call.filetransfer.listener.DownloadProgressListener
import com.zalrebex.zangi.core.call.filetransfer.listener.TransferListener
import com.zalrebex.zangi.core.model.sticker.StickerDownloadable
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.MediaUtils
import java.io.BufferedReader
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.lang.ref.WeakReference

class BackgroundDownloadManager : ZangiService, ZangiBackgroundService {

    /**
     * The fetcher keys each item by its zipFilePath through getMessageKey.
     */
    private var fetcher: BaseTransfer<StickerDownloadable?, String?> = DownloadFetcher()
    /**
     * Held weakly, so this singleton does not keep the listener alive; if it is collected or was
     * never set, results are dropped without error.
     */
    private var delegateRef: WeakReference<BackgroundListener>? = null
    /**
     * Tagged with the ZangiBackgroundService interface name rather than this class.
     */
    private val TAG = ZangiBackgroundService::class.java.canonicalName


    /**
     * The name "settings" has no ".zip" suffix, so processDownloadedFile takes its text branch and
     * reports the file contents through versionCheckFinished.
     */
    override fun downloadSettings() {
        val fileName = "settings"
        val zipFilePath = CoreServiceImpl.thumbsDir + fileName
        val outputUnzipFile = CoreServiceImpl.thumbsDir
        val key = "android_2/settings"

        val item = StickerDownloadable()
        item.bucket = "atombackgrounds"
        item.key = key
        item.zipFilePath = zipFilePath
        item.outputUnzipFile = outputUnzipFile
        item.fileName = fileName

        fetcher.download(item, object : DownloadProgressListener {
            override fun onStart(transferId: Int) {}

            override fun onProgress(transferId: Int, progress: Long) {}

            override fun onCanceled() {}

            // The path argument is ignored; the captured item already carries every path the
            // post-processing needs.
            override fun onComplete(transferId: Int, path: String) {
                processDownloadedFile(item)
            }

            // Failures and cancellations produce no callback, so the listener hears nothing when a
            // download does not finish.
            override fun onFailed(transferId: Int) {}
        })
    }

    /**
     * This is the only download whose successful unzip triggers downloadCompeted on the listener,
     * because the name is matched exactly in processDownloadedFile.
     */
    override fun downloadThumbnails() {
        val fileName = "thumbnails.zip"
        val zipFilePath = CoreServiceImpl.thumbsDir + fileName
        val outputUnzipFile =  CoreServiceImpl.thumbsDir
        val key = "android_2/thumbnails/" + fileName

        val item = StickerDownloadable()
        item.bucket = "atombackgrounds"
        item.key = key
        item.zipFilePath = zipFilePath
        item.outputUnzipFile = outputUnzipFile
        item.fileName = fileName

        fetcher.download(item, object : DownloadProgressListener {
            override fun onStart(transferId: Int) {}

            override fun onProgress(transferId: Int, progress: Long) {}

            override fun onCanceled() {}

            override fun onComplete(transferId: Int, path: String) {
                processDownloadedFile(item)
            }

            override fun onFailed(transferId: Int) {}
        })
    }

    /**
     * For a screenDestination of "home" this gives the key "android_2/home/home.zip", the archive
     * backgroundsDir + "home/home.zip" and the extraction folder backgroundsDir + "home/".
     */
    override fun downloadScreenAssets(screenDestination: String) {
        val fileName = screenDestination + ".zip"
        val key = "android_2/" + screenDestination + "/" + fileName
        val zipFilePath = CoreServiceImpl.backgroundsDir + screenDestination + "/" + fileName
        val outputUnzipFile = CoreServiceImpl.backgroundsDir + screenDestination + "/"

        val item = StickerDownloadable()
        item.bucket = "atombackgrounds"
        item.key = key
        item.zipFilePath = zipFilePath
        item.outputUnzipFile = outputUnzipFile
        item.fileName = fileName

        fetcher.download(item, object : DownloadProgressListener {
            override fun onStart(transferId: Int) {}

            override fun onProgress(transferId: Int, progress: Long) {}

            override fun onCanceled() {}

            override fun onComplete(transferId: Int, path: String) {
                processDownloadedFile(item)
            }

            override fun onFailed(transferId: Int) {}
        })
    }


    /**
     * Chooses archive or text handling from the file name suffix alone, not from the file
     * contents.
     */
    private fun processDownloadedFile(event: StickerDownloadable?) {
        if (event == null) {
            return
        }
        // The suffix test ignores case, but the thumbnails check below compares exactly, so
        // "Thumbnails.ZIP" would unzip without notifying the listener.
        if (event.fileName.toLowerCase().endsWith(".zip")) {
            if (MediaUtils.unzip(event.zipFilePath, event.outputUnzipFile)) {
                // For every caller here outputUnzipFile + fileName equals zipFilePath, so this
                // removes the downloaded archive once its contents are extracted.
                val outputCacheFile = event.outputUnzipFile + event.fileName
                val file = File(outputCacheFile)
                if (file.exists()) {
                    val isdeleted = file.delete()
                    Logger.debug(TAG, "onDownloadComplete isdeleted = $isdeleted")
                }
                if (event.fileName == "thumbnails.zip") {
                    delegateRef?.get()?.downloadCompeted()
                }
            } else {
                // downloadingFile was set to the zipFilePath file by FetchTransferTask, so a
                // failed unzip discards that archive.
                val isdeleted = event.downloadingFile.delete()
                Logger.debug(TAG, "onDownloadComplete isdeleted = $isdeleted")
            }
        } else {
            try {
                val sb = StringBuilder()
                var line: String? = ""
                // Lines are joined with no separator, so "1.2\n" yields "1.2" and two lines "a"
                // and "b" yield "ab".
                val br = BufferedReader(InputStreamReader(FileInputStream(event.downloadingFile.absolutePath)))
                while (line != null) {
                    line = br.readLine()
                    if (line != null) {
                        sb.append(line)
                    }
                }
                br.close()
                val version = sb.toString()
                delegateRef?.get()?.versionCheckFinished(version)
            } catch (ex: Exception) {
                // A read error is only logged; versionCheckFinished is not called in that case.
                Logger.error(TAG, ex.message)
            }

        }
    }


    /**
     * Replaces any earlier listener; only one is notified at a time.
     */
    override fun setDelegate(delegate: BackgroundListener) {
        this.delegateRef = WeakReference<BackgroundListener>(delegate)
    }


    private class DownloadFetcher : BaseTransfer<StickerDownloadable?, String?>() {
        override fun getMessageKey(item: StickerDownloadable?): String? {
            return item?.zipFilePath
        }

        override fun fetchTransferInfo(item: StickerDownloadable?, resumable: Boolean, fetchTransferListener: TransferListener.Callback) {
            // A null item returns without calling the callback.
            if (item == null) {
                return
            }
            // The file preparation runs on the shared AsyncTask thread pool, off the main thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(FetchTransferTask(fetchTransferListener, item))
        }

        private class FetchTransferTask(private val callback: TransferListener.Callback, private val item: StickerDownloadable) : Runnable {
            override fun run() {
                val res = ArrayList<FileTransferItem>()
                if (MediaUtils.checkStorageAndCreateDirs()) {
                    val path = item.zipFilePath
                    val file = File(path)
                    val outputUnzipFile = File(item.outputUnzipFile)
                    if (!outputUnzipFile.exists()) {
                        val isdirectorycreated = outputUnzipFile.mkdirs()
                        Logger.debug(TransferListener.TAG, "fetchTransferInfo isdirectorycreated = " + isdirectorycreated)
                    }

                    try {
                        // createNewFile returns false when the file already exists; opening a
                        // FileOutputStream on it then truncates it to zero length, so each
                        // download starts from an empty file.
                        if (!file.createNewFile()) {
                            var out: OutputStream? = null
                            try {
                                out = BufferedOutputStream(FileOutputStream(file))
                            } catch (e: Exception) {
                                Logger.error(TransferListener.TAG, "Exception = " + e.toString())
                            }
                            out?.close()
                        }
                    } catch (e: IOException) {
                        Logger.error(TransferListener.TAG, "IOException = " + e.toString())
                    }

                    // processDownloadedFile later reads or deletes this same file.
                    item.downloadingFile = file

                    val itemdownload = FileTransferItem()
                    itemdownload.bucket = item.bucket
                    itemdownload.remotePath = item.key
                    itemdownload.file = item.downloadingFile
                    // Not resumable, which matches the truncation above.
                    itemdownload.setResumable(false)

                    res.add(itemdownload)

                } else {
                    Logger.error(TransferListener.TAG, "CAN NOT ACCESS STORAGE")
                }

                // The result is posted to the main thread; when storage is unavailable the list is
                // empty.
                MainApplication.mainHandler.post { callback.onFinished(res) }
            }
        }
    }

    companion object {
        /**
         * One shared instance, created when the companion is first initialised.
         */
        val instance = BackgroundDownloadManager()
    }
}
