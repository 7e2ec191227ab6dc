package com.zalrebex.zangi.screens.utils

import android.graphics.Bitmap
import android.support.v4.util.LruCache

/**
 * The decoded images in memory, bounded by their byte size; the least recently used go first.
 */
class ImageCache(maxBytes: Int) {

    private val cache = object : LruCache<String, Bitmap>(Math.max(1, maxBytes)) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun get(key: String?): Bitmap? = if (key == null) null else cache.get(key)

    fun put(key: String?, bitmap: Bitmap?) {
        if (key != null && bitmap != null) cache.put(key, bitmap)
    }

    fun remove(key: String?) {
        if (key != null) cache.remove(key)
    }

    fun clearCache() {
        cache.evictAll()
    }

    /** Gives the memory back after a large batch: the same as clearCache. */
    fun release() = clearCache()
}
