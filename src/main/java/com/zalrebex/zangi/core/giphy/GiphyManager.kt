package com.zalrebex.zangi.core.giphy

import android.graphics.BitmapFactory
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.utils.Logger
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * Fetches a gif and its preview into the places Giphy names for its id. A file already there is
 * not fetched again. The listener hears, on a worker thread, the file and the size it decodes to.
 */
object GiphyManager {
    private val TAG: String = GiphyManager::class.java.canonicalName

    interface GiphyDownloadListener {
        fun onSuccess(file: File, width: Int, height: Int)

        fun onFail(message: String)
    }

    fun downloadPreview(id: String, url: String, listener: GiphyDownloadListener) {
        download(url, File(Giphy.gifThumbPath(id)), listener)
    }

    fun downloadGif(id: String, url: String, listener: GiphyDownloadListener) {
        download(url, File(Giphy.gifPath(id)), listener)
    }

    private fun download(url: String, file: File, listener: GiphyDownloadListener) {
        MainApplication.mainExecutor.execute {
            try {
                if (!file.exists()) {
                    file.parentFile?.mkdirs()
                    // Written under another name first, so a broken download never looks finished.
                    val part = File(file.path + ".part")
                    URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                    if (!part.renameTo(file)) {
                        throw IOException("cannot rename $part")
                    }
                }
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(file.absolutePath, options)
                listener.onSuccess(file, options.outWidth, options.outHeight)
            } catch (e: IOException) {
                Logger.error(TAG, "download $url: $e")
                listener.onFail(e.toString())
            }
        }
    }
}
