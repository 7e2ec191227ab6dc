/*
 * Loads square thumbnails for gallery photos and videos off the main thread and delivers them to a
 * weakly held listener on the UI thread. loadThumbnail looks up BitmapCache by the video or image
 * id and answers at once on a hit. Otherwise it queues a ThumbnailLoadTask on an executor that the
 * companion object creates once, chosen by SDK level. The task fetches the MediaStore mini
 * thumbnail, rotates photos by their EXIF orientation, caches an h×h crop and posts a matching
 * crop through callback to listener. Below SDK 16, each request first cancels this instance's
 * previous task.
 */
package com.zalrebex.zangi.bottomPanel

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.util.DisplayMetrics
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.MediaEntry
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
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

class GalleryThumbnailLoader(context: Context) {
    /**
     * Held weakly so the loader does not keep the listener alive; once it is collected, results
     * are dropped.
     */
    var listener: WeakReference<BitmapResultListener>? = null
    
    private val callback = object : BitmapCallback {
        override fun onBitmapLoaded(bitmap: Bitmap?) {
            listener?.get()?.bitmapResult(bitmap)
        }
    }

    private var currentTask: GridSizeCalculator.ThumbnailLoadTask? = null

    /**
     * Any entry that is not a VideoEntry must be a PhotoEntry, or the cast below throws
     * ClassCastException.
     */
    fun loadThumbnail(galleryItem: MediaEntry, context: Context) {
        var bitmap: Bitmap?
        if (galleryItem is VideoEntry) {
            bitmap = BitmapCache.instance.getBitmap(galleryItem.videoId.toString())
        } else {
            bitmap = BitmapCache.instance.getBitmap((galleryItem as PhotoEntry).imageId.toString())
        }
        if (android.os.Build.VERSION.SDK_INT < 16) {
            currentTask?.cancel()
        }
        if (bitmap != null) {
            listener?.get()?.bitmapResult(bitmap)
        } else {
            currentTask = GridSizeCalculator.ThumbnailLoadTask(context, galleryItem, callback)
            if (android.os.Build.VERSION.SDK_INT < 16) {
                queue.execute(currentTask!!)
            } else {
                executorService.execute(currentTask)
            }

        }
    }

    companion object GridSizeCalculator {
        /**
         * Returns widthPixels divided by computeItemSize; e.g. width 1080 with dpToPx(105) = 315
         * gives 3 and then 360. context must be an Activity, and a screen narrower than
         * dpToPx(105) makes computeItemSize 0, so the division throws ArithmeticException.
         */
        fun getColumnCount(context: Context) : Int {
            val displayMetrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.widthPixels / computeItemSize(context)
        }

        /**
         * Integer count of dpToPx(105)-wide slots that fit across the screen width.
         */
        private fun computeItemSize(context: Context): Int {
            val displayMetrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)

            return displayMetrics.widthPixels / ScreenUtils.dpToPx(105)
        }

        private class ThumbnailLoadTask(private val context: Context, private val galleryItem: MediaEntry, private val callback: BitmapCallback) : Runnable {
            private var workerThread: Thread? = null
            private val cancelled = AtomicBoolean(false)

            override fun run() {
                if (android.os.Build.VERSION.SDK_INT < 16) {
                    workerThread = Thread.currentThread()
                    Thread.interrupted()
                }
                if (cancelled.get()) {
                    return
                }
                val DEFAULT_HEIGHT = 105
                // h is the side of the square thumbnail in pixels, used for both the cached and
                // the delivered crop.
                val h = ScreenUtils.dpToPx(DEFAULT_HEIGHT)
                val options = BitmapFactory.Options()
                // These options are passed only to the image thumbnail call; the video call
                // receives null options.
                options.outWidth = getColumnCount(context)
                options.outHeight = options.outWidth
                options.inSampleSize = 1
                options.inPreferredConfig = Bitmap.Config.RGB_565
                if (android.os.Build.VERSION.SDK_INT < 21) {
                    options.inPurgeable = true
                    options.inInputShareable = true
                }
                options.inDither = false

                var bitmap : Bitmap? = null
                if (galleryItem is VideoEntry) {
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.contentResolver, galleryItem.videoId.toLong(), MediaStore.Video.Thumbnails.MINI_KIND, null)
                    if (bitmap != null) {
                        val id = galleryItem.videoId.toString()
                        val scaledBitmap = ThumbnailUtils.extractThumbnail(bitmap, h, h)
                        BitmapCache.instance.putBitmap(id, scaledBitmap)
                    }
                } else {
                    val photoEntry = galleryItem as PhotoEntry
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.contentResolver, photoEntry.imageId.toLong(), MediaStore.Images.Thumbnails.MINI_KIND, options)
                    if (bitmap != null) {
                        try {
                            // A non-zero orientation only triggers rotation, while the angle comes
                            // from the file's EXIF tag in rotateThumbnail. An IOException is
                            // logged and the unrotated thumbnail is kept.
                            if (photoEntry.orientation != 0) {
                                bitmap = rotateThumbnail(context, bitmap, photoEntry.imageId)
                            }
                        } catch (e: IOException) {
                            Logger.error("AlbumsThumbnailsLoader", "Ex = " + e.toString())
                        }

                    }
                    if (bitmap != null) {
                        val id = photoEntry.imageId.toString()
                        // extractThumbnail scales and center-crops to an h×h square before caching
                        // under the plain image id.
                        val scaledBitmap = ThumbnailUtils.extractThumbnail(bitmap, h, h)
                        BitmapCache.instance.putBitmap(id, scaledBitmap)
                    }
                }

                if (cancelled.get()) {
                    return
                }

                // The delivered bitmap is a fresh h×h crop like the cached one; ThumbnailUtils
                // returns null for a null source, so a missing thumbnail reaches the callback as
                // null.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, h, h)
                val finalBitmap = bitmap

                // cancelled is checked once more on the UI thread, so a task cancelled after
                // posting never calls back.
                context.runOnUiThread {
                    if (cancelled.get()) {
                        return@runOnUiThread
                    }

                    callback.onBitmapLoaded(finalBitmap)
                }
            }

            @Throws(IOException::class)
            fun rotateThumbnail(context: Context, thumb: Bitmap, imageId: Int): Bitmap {
                var orientation = ExifInterface.ORIENTATION_UNDEFINED
                val cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA), "_id=?", arrayOf("" + imageId), null)
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()
                    val path = cursor.getString(0)
                    cursor.close()
                    val exif = ExifInterface(path)
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL)
                } else {
                    cursor?.close()
                }
                val matrix = Matrix()
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                }
                return Bitmap.createBitmap(thumb, 0, 0, thumb.width, thumb.height,
                        matrix, true)

            }

            /**
             * Always sets the flag that run and the UI post check; the worker thread is
             * interrupted only below SDK 16 and only after run has recorded it.
             */
            fun cancel() {
                try {
                    cancelled.set(true)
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
         * Exactly one of these is created, matching the SDK branch in loadThumbnail, and every
         * loader instance shares it.
         */
        private lateinit var queue: TaskExecutor
        private lateinit var executorService: ThreadPoolExecutor

        init {
            if (android.os.Build.VERSION.SDK_INT < 16) {
                queue = TaskExecutor("ContactImageView")
            } else {
                val THREAD_TIMEOUT_MS = 500L
                // Core size is 10 and maximum is max(10, 2 × cores − 1), e.g. 10 on 4 cores; the
                // unbounded queue holds tasks once the core threads are busy.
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
        /**
         * Priority 5 equals Thread.NORM_PRIORITY, so pool threads run at normal priority.
         */
        override fun newThread(r: Runnable): Thread {
            val THREAD_PRIORITY = 5

            val t = Thread(r)
            t.priority = THREAD_PRIORITY
            return t
        }
    }

}
