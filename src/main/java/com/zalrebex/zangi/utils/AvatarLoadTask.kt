/*
 * Holds the inputs, result and state of a single avatar load: the bitmap, where it can come from
 * (url, local path), where it may be cached, and the callback that receives the task itself. All
 * fields are mutable public properties, so code that runs the load fills them in and reads them
 * back.
 */
package com.zalrebex.zangi.utils

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicBoolean

class AvatarLoadTask {
    /**
     * Copies each argument into the property of the same role, with cacheable and retryable stored
     * as isCacheable and isRetryable, and isInProgress stored as inProgress; discard is not kept.
     */
    constructor(bitmap: Bitmap? = null, title: String? = null, url: String? = null, localPath: String? = null, cachePath: String? = null, cacheable: Boolean = false, discard: Any? = null, key: String? = null, retryable: Boolean = true, isInProgress: AtomicBoolean = AtomicBoolean(false), tag: String? = null, callback: ((AvatarLoadTask)->Unit)? = null) {
        this.bitmap = bitmap
        this.title = title
        this.url = url
        this.localPath = localPath
        this.cachePath = cachePath
        this.isCacheable = cacheable
        this.key = key
        this.isRetryable = retryable
        this.inProgress = isInProgress
        this.tag = tag
        this.callback = callback
    }

    var bitmap: Bitmap? = null
    var title: String? = null
    var url: String? = null
    var localPath: String? = null
    var cachePath: String? = null
    var isCacheable: Boolean = false
    var key: String? = null
    var isRetryable: Boolean = true
    /**
     * Each task gets its own flag by default, but passing the same AtomicBoolean to several tasks
     * makes them share one in-progress state.
     */
    var inProgress: AtomicBoolean = AtomicBoolean(false)
    var tag: String? = null
    var callback: ((AvatarLoadTask)->Unit)? = null

    // The value is accepted but not stored.
    fun setDiscard(discard: Any?) {}
}
