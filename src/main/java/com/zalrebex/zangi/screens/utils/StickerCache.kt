package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.MediaUtils
import java.io.File
import java.io.IOException

/**
 * Sticker images for chat rows: the data is a sticker id (a message's msgInfo) or the message
 * itself, decoded from the sticker file the sticker service names for it. stickerMap turns an old
 * sticker name into the id it now has; sizes are read from the file without decoding it.
 */
class StickerCache(context: Context?) : BaseImageLoader(context, false) {

    private val appContext: Context = context?.applicationContext ?: MainApplication.getContext()

    val stickerMap: MutableMap<String, String>
        get() = legacyIds

    private fun fileFor(data: Any?): File? {
        val key = (data as? ZangiMessage)?.msgInfo ?: data as? String ?: return null
        val file = ZangiEngine.getInstance().stickerService.getStickerFile(key, appContext)
        return if (file != null && file.exists()) file else null
    }

    /** The downloaded sticker file, else the one bundled in the assets. */
    override fun processBitmap(data: Any): Bitmap? {
        fileFor(data)?.let { return BitmapFactory.decodeFile(it.absolutePath) }
        val key = (data as? ZangiMessage)?.msgInfo ?: data as? String ?: return null
        return try {
            appContext.assets.open(MediaUtils.getStickersFolderName(appContext) + "/" + key.removeSuffix(".png") + ".png").use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
    }

    /** The sticker's size from its file; the options are empty when there is no file yet. */
    fun getOptions(data: Any?): BitmapFactory.Options {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        fileFor(data)?.let { BitmapFactory.decodeFile(it.absolutePath, options) }
        return options
    }

    fun getStickerHeight(id: String?): Int = getOptions(id).outHeight

    fun getDrawableOptions(res: Int): BitmapFactory.Options {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(appContext.resources, res, options)
        return options
    }

    /**
     * Starts loading the message's sticker with res meanwhile and gives its size; the progress
     * view shows until the file is there.
     */
    fun loadStickerOptions(progress: View?, message: ZangiMessage, imageView: ImageView?, res: Int): BitmapFactory.Options? {
        val options = getOptions(message)
        progress?.visibility = if (options.outWidth > 0) View.GONE else View.VISIBLE
        loadImage(message, imageView, res)
        return if (options.outWidth > 0) options else null
    }

    companion object {
        private val legacyIds = HashMap<String, String>()
    }
}
