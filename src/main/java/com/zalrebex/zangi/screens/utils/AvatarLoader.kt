package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.widget.ImageView
import com.zalrebex.zangi.utils.ThumbnailCache
import java.lang.ref.WeakReference

/**
 * Puts avatars on image views through ThumbnailCache: the saved picture for the key (a group id,
 * or a number), else a letter avatar, with defaultImage meanwhile. While paused (e.g. during a
 * fling) the last request per view waits and runs on resume.
 */
open class AvatarLoader @JvmOverloads constructor(context: Context?, private val defaultImage: Int, private val isGroup: Boolean = true) {

    private val contextRef = WeakReference(context)
    private val pending = LinkedHashMap<ImageView, Pair<String?, Int>>()
    private var paused = false

    fun setPaused(paused: Boolean) {
        this.paused = paused
        if (!paused) {
            val waiting = ArrayList(pending.entries)
            pending.clear()
            for (entry in waiting) load(entry.value.first, entry.key, entry.value.second)
        }
    }

    fun load(key: String?, imageView: ImageView?, defaultRes: Int) {
        imageView ?: return
        val res = if (defaultRes != 0) defaultRes else defaultImage
        if (paused) {
            pending[imageView] = Pair(key, res)
            imageView.setImageResource(res)
            return
        }
        ThumbnailCache.loadImage(contextRef.get() ?: imageView.context, imageView, key, null, isGroup, res)
    }

    companion object {
        /** A loader for contact avatars of the given pixel size. */
        @JvmStatic
        fun create(context: Context?, size: Int, defaultImage: Int): AvatarLoader = AvatarLoader(context, defaultImage, false)
    }
}
