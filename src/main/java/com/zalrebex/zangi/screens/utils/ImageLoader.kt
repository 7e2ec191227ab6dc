package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.graphics.Bitmap
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.utils.ScreenUtils

/**
 * Gallery photos (a PhotoEntry or a path), decoded down to a third of the screen width.
 */
class ImageLoader(context: Context?) : BaseImageLoader(context, true) {

    override fun processBitmap(data: Any): Bitmap? {
        val path = (data as? PhotoEntry)?.path ?: data as? String ?: return null
        return MediaUtils.decodeScaledBitmapFile(path, ScreenUtils.getScreenSize(contextRef.get())[0] / 3)
    }
}
