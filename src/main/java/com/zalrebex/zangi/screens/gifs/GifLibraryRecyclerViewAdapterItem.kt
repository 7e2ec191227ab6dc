/*
 * Draws one gif cell: a center-cropped ImageView filling a frame with 1 dp padding. configureItem
 * takes the gif at a position and sizes the cell to that gif's stored height. It then uses Glide
 * to load either the still preview as a bitmap or the animated file, and skips the load when the
 * same path is already shown. Clicks and long presses reach the delegate only once an item is set.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.zalrebex.zangi.core.gif.GifItem
import com.zalrebex.zangi.utils.ScreenUtils
import java.io.File

/**
 * One gif of the gif library grid, as high as its laid-out frame: a tap sends it, a long press
 * offers its actions. While the list waits for an update its still preview is shown, else the gif
 * plays.
 */
class GifLibraryRecyclerViewAdapterItem(context: Context) : FrameLayout(context) {

    interface Delegate {
        fun sendGif(gifItem: GifItem)
        fun onGifLongPress(gifItem: GifItem)
    }

    private val imageView = ImageView(context)
    private var delegate: Delegate? = null
    private var configChanged = false
    private var item: GifItem? = null
    private var shownPath: String? = null

    init {
        val padding = ScreenUtils.dpToPx(1)
        setPadding(padding, padding, padding, padding)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setOnClickListener { item?.let { delegate?.sendGif(it) } }
        setOnLongClickListener {
            item?.let { delegate?.onGifLongPress(it) }
            // Consumes the long press only when there was an item to report.
            item != null
        }
    }

    fun setDelegate(delegate: Delegate) {
        this.delegate = delegate
    }

    fun setConfigChanged(configChanged: Boolean) {
        this.configChanged = configChanged
    }

    fun configureItem(isUpdatePending: Boolean, items: ArrayList<GifItem>, position: Int) {
        val gif = items[position]
        item = gif
        // A cell without layout params yet gets full-width RecyclerView params, whose zero height
        // is replaced just below.
        val params = layoutParams ?: RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0)
        // The stored height is truncated to whole pixels, e.g. 120.7 becomes 120.
        params.height = gif.settings.size.height.toInt()
        layoutParams = params
        val path = if (isUpdatePending) gif.previewUrl else gif.url
        // Rebinding the same path does not restart the load; while configChanged is set, every
        // call reloads, even for the same path.
        if (path != shownPath || configChanged) {
            shownPath = path
            if (isUpdatePending) {
                Glide.with(context).asBitmap().load(File(path)).into(imageView)
            } else {
                Glide.with(context).asGif().load(File(path)).into(imageView)
            }
        }
    }
}
