/*
 * Loads an image off the UI thread and hands it to a SimpleImageView. A caller fills TaskParams
 * with one source: a file path, a sticker asset name, or a file whose extension selects an avatar
 * bitmap. It also sets the target size, rounding, scale mode and a cache flag, then runs a
 * LoadTask on a worker thread. run decodes and resizes the bitmap, optionally crops it square,
 * stores it in BitmapCache under the source string, and posts it to the UI thread for the view. A
 * shared atomic cancelled flag is checked at the start, before posting and again on the UI thread,
 * so cancel can stop delivery at each point.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.utils.AvatarBitmapLoader
import com.zalrebex.zangi.utils.BitmapCache

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

import org.jetbrains.anko.runOnUiThread

open class SimpleImageView(context: Context) : AvatarImageView(context) {
    var simpleTask: LoadTask? = null

    companion object {
        /**
         * Only CENTER_CROP changes the bitmap in run; NONE and SCALE_TO_FIT leave it as decoded.
         */
        enum class ScaleMode {
            NONE, CENTER_CROP, SCALE_TO_FIT
        }

        class TaskParams {
            /**
             * Both references are weak, so a task does not keep the context or view from being
             * garbage collected. If either has been cleared, run delivers nothing.
             */
            var contextRef: WeakReference<Context>? = null
            var viewRef: WeakReference<SimpleImageView>? = null
            /**
             * run checks path, then assetName, then filePath, and uses only the first one that is
             * non-null. With none set it produces no bitmap and caches nothing.
             */
            var path: String? = null
            var filePath: String? = null
            var assetName: String? = null
            var saveToCache: Boolean = false
            /**
             * The requested size in pixels, defaulting to 40 dp converted for the screen density.
             * The branches use it as a scaling target, not as exact output bounds.
             */
            var width = dpToPx(40)
            var height = dpToPx(40)
            var rounded = false
            var scaleType: ScaleMode = ScaleMode.NONE
        }

        class LoadTask(workerItem: TaskParams) : Runnable {
            private val params = workerItem
            /**
             * Set at the start of run so cancel can interrupt the worker. It stays null if cancel
             * comes before the task starts; then only the flag stops the work.
             */
            private var thread: Thread? = null
            private val cancelled = AtomicBoolean(false)

            override fun run() {
                thread = Thread.currentThread()
                // Clears any interrupt status left on a reused worker thread by an earlier
                // cancelled task, so it does not affect this run.
                Thread.interrupted()
                if (cancelled.get()) {
                    return
                }
                var cropped: Bitmap? = null
                var key: String? = null
                if (cancelled.get()) {
                    return
                }

                val resizeOptions = BitmapFactory.Options()
                resizeOptions.outWidth = params.width
                resizeOptions.outHeight = params.height
                resizeOptions.inSampleSize = 1
                // Legacy decode flags that take effect only before Lollipop; later versions ignore
                // them.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        resizeOptions.inPurgeable = true
                    resizeOptions.inInputShareable = true
                }
                if (params.path != null) {
                    // This branch decodes at full size and skips the width and height scaling that
                    // the asset and file branches apply.
                    cropped = BitmapFactory.decodeFile(params.path, null)
                    if (params.rounded && cropped != null) {
                        cropped = MediaUtils.toRoundedSquare(cropped)
                    }
                    key = params.path
                } else if (params.assetName != null) {
                    key = params.assetName
                    var inputStream: InputStream? = null
                    try {
                        // The asset path is the stickers folder, then the name, then ".png". An
                        // IOException is only logged and leaves the stream null, so no bitmap
                        // results and the disk fallback below runs.
                        inputStream = MainApplication.getInstance().assets.open(MediaUtils.getStickersFolderName(params.contextRef?.get()) + "/" + params.assetName + ".png")
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                    }

                    try {
                        cropped = BitmapFactory.decodeStream(inputStream, Rect(0, 0, params.width, params.height), resizeOptions)
                    } finally {
                        try {
                            inputStream?.close()
                        } catch (ex: IOException) {
                            ex.printStackTrace()
                        }
                    }
                    // Not in the bundled assets: fall back to the sticker file on disk
                    if (cropped == null) {
                        val ste: File? = ZangiEngine.getInstance().getStickerService().getStickerFile(params.assetName!!, params.contextRef?.get() ?: null)
                        if (ste != null) {
                            cropped = BitmapFactory.decodeFile(ste.absolutePath)
                        }
                    }

                    // Scale so that the longer side matches the requested size
                    if (cropped != null) {
                        val sc: Float
                        if (cropped.width >= cropped.height) {
                            // Example: a 200×100 image with width 40 px gives sc = 0.2 and a 40×20
                            // bitmap; a 100×200 image with height 40 px gives 20×40.
                            sc = params.width.toFloat() / cropped.width
                        } else {
                            sc = params.height.toFloat() / cropped.height
                        }
                        cropped = Bitmap.createScaledBitmap(cropped, (cropped.width * sc).toInt(), (cropped.height * sc).toInt(), false)
                    }
                } else if (params.filePath != null) {
                    key = params.filePath
                    val type = MediaUtils.getFileExtensionType(params.filePath!!)
                    val mAvatarBitmapLoader: AvatarBitmapLoader = AvatarBitmapLoader(params.contextRef?.get())
                    cropped = mAvatarBitmapLoader.loadBitmap(type, params.contextRef?.get() ?: null)
                    val sc: Float
                    // Requires loadBitmap to return a bitmap. On null, the !! throws and run ends
                    // without delivering anything.
                    if (cropped!!.width >= cropped.height) {
                        sc = params.width.toFloat() / cropped.width
                    } else {
                        sc = params.height.toFloat() / cropped.height
                    }
                    cropped = Bitmap.createScaledBitmap(cropped, (cropped.width * sc).toInt(), (cropped.height * sc).toInt(), false)
                    cropped = toCircle(cropped)

                }

                when (params.scaleType) {
                    ScaleMode.CENTER_CROP -> {
                        if (cropped != null) {
                            cropped = cropToSquare(cropped)
                        }
                    }
                    ScaleMode.NONE -> {
                    }
                    ScaleMode.SCALE_TO_FIT -> {
                    }

                }

                // The cached bitmap is the final one, after rounding, scaling and cropping. It is
                // keyed by the source string alone, so the same source requested at another size
                // or shape uses the same key.
                if (params.saveToCache && key != null && cropped != null) {
                    BitmapCache.instance.putBitmap(key, cropped)
                }

                if (cancelled.get()) {
                    return
                }
                val context = params.contextRef
                if (context != null) {
                    val resContext: Context? = context.get()
                    resContext?.runOnUiThread {
                        // Checked again because cancel may arrive after the post but before this
                        // block runs on the UI thread.
                        if (cancelled.get()) {
                            return@runOnUiThread
                        }
                        if (cropped != null) {
                            val viewRef = this@LoadTask.params.viewRef
                            val view: SimpleImageView? = viewRef?.get()
                            view?.setBitmapToView(cropped)
                        }
                    }

                }
            }

            // Scales the shorter side to the requested size, then cuts out the centered square
            fun cropToSquare(bitmap: Bitmap?): Bitmap? {
                if (bitmap == null) return null

                val sc: Float
                if (bitmap.width < bitmap.height) {
                    sc = params.width.toFloat() / bitmap.width
                } else {
                    sc = params.height.toFloat() / bitmap.height
                }

                val scaled = Bitmap.createScaledBitmap(bitmap, (bitmap.width * sc).toInt(), (bitmap.height * sc).toInt(), false)

                val w = scaled.width
                val h = scaled.height
                val size = Math.min(w, h)

                // Example: a 100×200 input with width 40 gives sc = 0.4 and a 40×80 scaled bitmap.
                // size is then 40, and the crop starts at y = 40 − 20 = 20, keeping rows 20 to 59.
                val cropped = if (w >= h) Bitmap.createBitmap(scaled, w / 2 - size / 2, 0, size, size) else Bitmap.createBitmap(scaled, 0, h / 2 - size / 2, size, size)

                return cropped
            }

            fun toCircle(bitmap: Bitmap): Bitmap {
                val output = Bitmap.createBitmap(bitmap.width,
                        bitmap.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(output)

                val color = 0xff424242
                val paint = Paint()
                val rect = Rect(0, 0, bitmap.width, bitmap.height)

                paint.isAntiAlias = true
                canvas.drawARGB(0, 0, 0, 0)
                paint.color = color.toInt()
                // The circle is centered with radius half the width. A wider-than-tall input has
                // the circle cut off at top and bottom; a taller one leaves transparent bands
                // above and below.
                canvas.drawCircle((bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat(),
                        (bitmap.width / 2).toFloat(), paint)
                // With SRC_IN, the bitmap's pixels are kept only where the circle was painted.
                // Only the circle's alpha matters, not its grey, and everything outside stays
                // transparent from drawARGB.
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                canvas.drawBitmap(bitmap, rect, rect, paint)
                return output
            }

            fun cancel() {
                try {
                    // The flag blocks delivery even if the interrupt has no effect. Any exception
                    // from interrupt is swallowed, so cancel itself never throws.
                    cancelled.set(true)
                    thread?.interrupt()
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
