package com.zalrebex.zangi.screens.utils

import android.content.Context

/**
 * Makes sure the shared image cache exists, sized to a tenth of the app's memory, before media
 * thumbnails load.
 */
class MediaCacheInitializer(context: Context?) {
    init {
        BaseImageLoader.addImageCache(null, 0.1f)
    }
}
