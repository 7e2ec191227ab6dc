/*
 * Keeps bitmaps in one process-wide LRU cache keyed by string, with a budget of one sixth of the
 * VM's maximum heap. Once the total size passes that budget, the least recently used entries are
 * evicted.
 */
package com.zalrebex.zangi.utils

import android.graphics.Bitmap
import android.support.v4.util.LruCache

object BitmapCache {

    val instance: BitmapCache
        get() = this

    private val maxMemoryKb: Int = (Runtime.getRuntime().maxMemory() / 1024).toInt()
    private val cacheSizeKb: Int = maxMemoryKb / 6
    private val cache: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(cacheSizeKb) {
        // Counts each entry in KB to match the KB budget, so a 400x400 ARGB_8888 bitmap of 640,000
        // bytes counts as 625.
        override fun sizeOf(key: String, bitmap: Bitmap): Int = bitmap.byteCount / 1024
    }

    fun putBitmap(key: String, bitmap: Bitmap) {
        // An existing key is never overwritten, so replacing a bitmap needs removeBitmap first.
        if (getBitmap(key) == null) {
            cache.put(key, bitmap)
        }
    }

    fun removeBitmap(key: String) {
        cache.remove(key)
    }

    fun getBitmap(key: String): Bitmap? = cache[key]
}
