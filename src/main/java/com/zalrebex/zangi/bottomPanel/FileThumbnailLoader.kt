/*
 * Loads a thumbnail for a file path off the main thread and hands it to a weakly held listener on
 * the UI thread. loadThumbnail first checks BitmapCache under the key path + text and answers at
 * once on a hit. On a miss it builds a FileThumbnailLoadTask and runs it on a shared executor,
 * which the companion object picks once by SDK level. The task decodes the file, caches a copy,
 * then posts the result through the private callback, which forwards it to listener.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import com.zalrebex.zangi.utils.BitmapCache
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.TaskExecutor
import org.jetbrains.anko.runOnUiThread
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class FileThumbnailLoader {
    /**
     * Held weakly so the loader does not keep the listener alive; once it is collected, results
     * are dropped without error.
     */
    var listener: WeakReference<BitmapResultListener>? = null

    private val callback = object : BitmapCallback {
        override fun onBitmapLoaded(bitmap: Bitmap?) {
            listener?.get()?.bitmapResult(bitmap)
        }
    }

    /**
     * Only the latest task of this instance is kept, so that it can be cancelled below SDK 16.
     */
    private var currentTask: FileGridSizeCalculator.FileThumbnailLoadTask? = null

    fun loadThumbnail(path: String, text: String, context: Context) {
        val bitmap = BitmapCache.instance.getBitmap(path + text)
        // Below SDK 16, every request, even a cache hit, cancels the previous pending load first,
        // so an older result cannot arrive after this one.
        if (android.os.Build.VERSION.SDK_INT < 16) {
            currentTask?.cancel()
        }
        if (bitmap != null) {
            listener?.get()?.bitmapResult(bitmap)
        } else {
            currentTask = FileGridSizeCalculator.FileThumbnailLoadTask(context, path, text, callback)
            if (android.os.Build.VERSION.SDK_INT < 16) {
                queue.execute(currentTask!!)
            } else {
                executorService.execute(currentTask)
            }

        }
    }

    companion object FileGridSizeCalculator {
        private class FileThumbnailLoadTask(private val context: Context, private var path: String, private val text: String, private val callback: BitmapCallback) : Runnable {
            private var workerThread: Thread? = null
            private val cancelled = AtomicBoolean(false)

            override fun run() {
                if (android.os.Build.VERSION.SDK_INT < 16) {
                    workerThread = Thread.currentThread()
                    // Clears the current thread's interrupt status before work begins, so an
                    // earlier interrupt does not affect this run.
                    Thread.interrupted()
                }
                if (cancelled.get()) {
                    return
                }
                val options = BitmapFactory.Options()
                options.inSampleSize = 1
                options.inPreferredConfig = Bitmap.Config.RGB_565
                if (android.os.Build.VERSION.SDK_INT < 21) {
                    options.inPurgeable = true
                    options.inInputShareable = true
                }
                options.inDither = false

                val decoded = BitmapFactory.decodeFile(path)

                var bitmap : Bitmap? = null
                if (decoded != null) {
                    bitmap = decoded
                    // Small images, whose longer side is at most 400 px (e.g. 300×400), go through
                    // ScreenUtils.scaleBitmap first; larger ones are used as decoded.
                    if (Math.max(decoded.width, decoded.height) <= 400) {
                        bitmap = ScreenUtils.scaleBitmap(decoded, 10)
                    }
                    var scaledBitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.width, bitmap.height)
                    // The cache keeps the extracted copy, while the callback below receives bitmap
                    // itself, or null if decoding failed.
                    BitmapCache.instance.putBitmap(path + text, scaledBitmap)
                }

                if (cancelled.get()) {
                    return
                }

                // cancelled is checked again on the UI thread, so a task cancelled while its post
                // was queued never reaches the callback.
                context.runOnUiThread {
                    if (cancelled.get()) {
                        return@runOnUiThread
                    }

                    callback.onBitmapLoaded(bitmap)
                }
            }

            @Throws(IOException::class)
            fun cancel() {
                try {
                    cancelled.set(true)
                    // Setting the flag is enough from SDK 16 on; below it, the worker is also
                    // interrupted, but only once run has recorded its thread.
                    if (android.os.Build.VERSION.SDK_INT >= 16 || workerThread == null) {
                        return
                    }
                    workerThread?.interrupt()
                } catch (e: Exception) {
                    // do nothing
                }
            }
        }

        /**
         * Exactly one of these is initialized, by the same SDK check that loadThumbnail uses, and
         * every loader instance shares them.
         */
        private lateinit var queue: TaskExecutor
        private lateinit var executorService: ThreadPoolExecutor

        init {
            if (android.os.Build.VERSION.SDK_INT < 16) {
                queue = TaskExecutor("ContactImageView")
            } else {
                val THREAD_TIMEOUT_MS = 500L
                // Core size is 10 and maximum is max(10, 2 × cores − 1), e.g. 15 on 8 cores; with
                // the unbounded queue, extra tasks wait once the core threads are busy.
                executorService = ThreadPoolExecutor(10, Math.max(10, Runtime.getRuntime().availableProcessors() * 2 - 1), THREAD_TIMEOUT_MS, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), PriorityThreadFactory)
            }
        }
    }

    interface BitmapCallback {
        fun onBitmapLoaded(bitmap: Bitmap?)
    }

    interface BitmapResultListener {
        fun bitmapResult(bitmap: Bitmap?)
    }

    private object PriorityThreadFactory : ThreadFactory {
        override fun newThread(r: Runnable): Thread {
            val THREAD_PRIORITY = 5

            val t = Thread(r)
            t.priority = THREAD_PRIORITY
            return t
        }
    }
}
