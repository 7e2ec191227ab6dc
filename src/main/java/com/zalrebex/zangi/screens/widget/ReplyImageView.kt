/*
 * Shows a reply-preview image taken from BitmapCache, and queues an asynchronous load on the
 * view's queue when the cache misses. Each loader first assigns whatever the cache returns, so a
 * hit is shown without starting a task. On a miss it cancels the previous task, fills a request
 * whose source field differs per loader, and executes it. Contact avatars use task with
 * AvatarLoadRequest. Thumbnails, type images and stickers share simpleTask with TaskParams, so
 * starting one of these three cancels a pending load from any of the others.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context

import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.AvatarImageView.Companion.AvatarLoadRequest
import com.zalrebex.zangi.screens.AvatarImageView.Companion.AvatarLoadTask
import com.zalrebex.zangi.screens.SimpleImageView
import com.zalrebex.zangi.screens.SimpleImageView.Companion.LoadTask
import com.zalrebex.zangi.screens.SimpleImageView.Companion.ScaleMode
import com.zalrebex.zangi.screens.SimpleImageView.Companion.TaskParams
import com.zalrebex.zangi.utils.BitmapCache
import com.zalrebex.zangi.utils.TaskExecutor

import java.lang.ref.WeakReference

class ReplyImageView(context: Context) : SimpleImageView(context) {
    fun loadContactAvatarWithNumber(number: String, width: Int, height: Int) {
        // The cache key joins the number with the avatar size for avatarSizeType, so one contact
        // gets a separate cache entry for each size.
        bitmap = BitmapCache.instance.getBitmap(number + getAvatarSize(avatarSizeType))
        if (bitmap == null) {
            if (task != null) {
                task!!.cancel()
            }
            val request = AvatarLoadRequest()
            request.cache = true
            request.contactKey = number
            // Weak references let the queued task run without keeping this view or its context
            // alive.
            request.viewRef = WeakReference<AvatarImageView>(this)
            request.contextRef = WeakReference<Context>(context)
            request.sizeType = avatarSizeType
            task = AvatarLoadTask(request)
            val executor: TaskExecutor = getQueue()
            executor.execute(task!!)
        }
    }

    fun loadImageThumb(path: String?, width: Int, height: Int) {
        bitmap = BitmapCache.instance.getBitmap(path ?: "")
        if (bitmap == null) {
            if (simpleTask != null) {
                simpleTask!!.cancel()
            }
            val params = TaskParams()
            params.saveToCache = true
            params.path = path
            params.width = width
            params.height = height
            // Only thumbnails are requested rounded and center-cropped. The type and sticker
            // loaders leave those params at their defaults.
            params.rounded = true
            params.scaleType = ScaleMode.CENTER_CROP
            params.contextRef = WeakReference<Context>(context)
            params.viewRef = WeakReference<SimpleImageView>(this)
            simpleTask = LoadTask(params)
            getQueue().execute(simpleTask!!)
        }
    }

    fun loadImageWithType(type: String, width: Int, height: Int) {
        bitmap = BitmapCache.instance.getBitmap(type)
        if (bitmap == null) {
            if (simpleTask != null) {
                simpleTask!!.cancel()
            }
            val params = TaskParams()
            params.saveToCache = true
            params.width = width
            params.height = height
            // The type string serves as both the cache key and the filePath to load.
            params.filePath = type
            params.contextRef = WeakReference<Context>(context)
            params.viewRef = WeakReference<SimpleImageView>(this)
            simpleTask = LoadTask(params)
            getQueue().execute(simpleTask!!)
        }
    }

    fun loadStickerWithId(stickerInfo: String, width: Int, height: Int) {
        bitmap = BitmapCache.instance.getBitmap(stickerInfo)
        if (bitmap == null) {
            if (simpleTask != null) {
                simpleTask!!.cancel()
            }
            val params = TaskParams()
            params.saveToCache = true
            params.width = width
            params.height = height
            // Stickers are loaded from the asset named by stickerInfo, which is also their cache
            // key.
            params.assetName = stickerInfo
            params.contextRef = WeakReference<Context>(context)
            params.viewRef = WeakReference<SimpleImageView>(this)
            simpleTask = LoadTask(params)
            getQueue().execute(simpleTask!!)
        }
    }
}
