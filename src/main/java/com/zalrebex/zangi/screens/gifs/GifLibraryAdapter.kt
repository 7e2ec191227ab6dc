/*
 * Lays out GIF entries in rows of a fixed pixel width and feeds them to a RecyclerView. The
 * constructor records the available width. layoutItems then turns each Giphy that has both paths
 * into a GifItem scaled to one row height and packs the items left to right. When a row overflows,
 * it either stretches that row to fill it and starts a new row, or shrinks the row so the new item
 * fits. The result replaces gifItems and triggers a full refresh. Item views report taps and long
 * presses through the Delegate methods, and scheduleUpdate and applyPendingUpdate gate refreshes
 * with isUpdatePending.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.gif.AnimationSettings
import com.zalrebex.zangi.core.gif.GifItem
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.screens.utils.BaseImageLoader
import com.zalrebex.zangi.utils.ScreenUtils

class GifLibraryAdapter(list: ArrayList<Giphy>?, context: Context, width: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    GifLibraryRecyclerViewAdapterItem.Delegate{

    /**
     * Only its width is set, in init. Every laid-out item is clamped to it, and rows break against
     * it.
     */
    private val screenFrame = AnimationSettings.defaults()
    private val itemHeight: Float
    var gifItems = ArrayList<GifItem>()
        private set
    /**
     * Items of the row being filled, in left-to-right order. They are the same GifItem objects
     * held in the result list, so widening or shrinking them here changes the final layout.
     */
    private val optionalFrames = ArrayList<GifItem>()
    private var context: Context? = context

    var isUpdatePending = false
        private set
    /**
     * Passed to every bound item view and cleared once the last position has been bound.
     */
    var configChanged = false
    var listener: GifLibraryAdapterListener? = null
    var layoutManager: GridLayoutManager? = null

    init {
        this.itemHeight = 83.5f
        // Must be set before setGiphyResults runs, because layoutItems clamps and wraps items
        // against this width.
        this.screenFrame.size.width = width.toFloat()
        // The list must not be null, since !! throws a NullPointerException otherwise.
        val giphies = list!!
        GifBitmapLoader(context, context, true)
        setGiphyResults(giphies)
    }

    fun setGiphyResults(giphyResults: ArrayList<Giphy>) {
        layoutItems(giphyResults)
    }

    override fun getItemCount(): Int {
        return gifItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = holder.itemView as GifLibraryRecyclerViewAdapterItem
        item.setConfigChanged(configChanged)
        if (position == itemCount - 1) {
            configChanged = false
        }
        // Each item view receives the whole list and its own index rather than a single GifItem,
        // plus whether an update is pending.
        item.configureItem(isUpdatePending, gifItems, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val result = GifLibraryRecyclerViewAdapterItem(context!!)
        result.setDelegate(this)
        return ItemViewHolder(result)
    }

    override fun sendGif(gifItem: GifItem) {
        listener?.sendGif(gifItem)
    }

    override fun onGifLongPress(gifItem: GifItem) {
        listener?.onGifLongPress(gifItem)
    }

    private fun layoutItems(giphies: ArrayList<Giphy>): ArrayList<Giphy> {
        val resultGifItems = ArrayList<GifItem>()
        optionalFrames.clear()
        // Both bounds only move down while a row fills, because maxWidth keeps the smaller of
        // itself and each item's width. They are reset when a new row starts.
        var minWidth = 1000f
        var maxWidth = 300f
        for (i in giphies.indices) {
            val giphy = giphies[i]
            // Entries lacking either path are dropped and take no position.
            if (giphy.path == null || giphy.thumbPath == null) {
                continue
            }

            // The origin starts at 0,0. The width is the giphy width scaled to an 83 dp height
            // (itemHeight truncated), the height is 83.5 dp, and both are converted to pixels.
            val settings = AnimationSettings(0f, 0f, ScreenUtils.dpToPx(scaledWidth(giphy, itemHeight.toInt()).toFloat()), ScreenUtils.dpToPx(itemHeight))

            val gifItem = GifItem(
                giphy.id!!,
                giphy.path!!,
                giphy.thumbPath!!,
                giphy.width.toFloat(),
                giphy.height.toFloat(),
                settings
            )

            resultGifItems.add(gifItem)
            // index among the laid-out items; skipped giphies are not counted
            val position = resultGifItems.size - 1
            // Items wider than the frame are clamped to its width, and a zero width falls back to
            // the current maxWidth.
            if (gifItem.settings.width > screenFrame.width) {
                gifItem.settings.size.width = screenFrame.width
            }
            if (gifItem.settings.width == 0f) {
                gifItem.settings.size.width = maxWidth
            }
            if (maxWidth > gifItem.settings.width) {
                maxWidth = gifItem.settings.width
            }
            if (gifItem.settings.width < minWidth) {
                minWidth = gifItem.settings.width
            }
            // The first laid-out item opens the first row at the top-left corner.
            if (position == 0) {
                optionalFrames.clear()
                val firstSettings = gifItem.settings
                firstSettings.origin.x = 0f
                firstSettings.origin.y = 0f
                gifItem.settings = firstSettings
                optionalFrames.add(gifItem)
            } else {
                val prevItem = resultGifItems[position - 1]
                val rowSettings = gifItem.settings
                val prevRight = prevItem.settings.right
                if (gifItem.settings.width + prevRight < screenFrame.width) {
                    // the item still fits into the current row
                    rowSettings.origin.x = prevRight
                    rowSettings.origin.y = prevItem.settings.origin.y
                    gifItem.settings = rowSettings
                    optionalFrames.add(gifItem)
                } else {
                    // scale math
                    val scaleCandidate =
                        (prevItem.settings.right + gifItem.settings.width - screenFrame.width) / (optionalFrames.size + 1)
                    // scaleCandidate spreads the overflow over the row plus the new item. With a
                    // 1000 px frame, a previous right edge of 800, a new width of 300 and three
                    // row items, it is (800 + 300 - 1000) / 4 = 25. If minWidth minus that share
                    // is at most maxWidth, the row is closed by stretching; otherwise the row
                    // shrinks to take the new item.
                    if (minWidth - scaleCandidate <= maxWidth) {
                        // recalculate frames
                        val lolFrame = screenFrame.width - prevItem.settings.right
                        val first = lolFrame / optionalFrames.size
                        val rg = arrayOf(0f)
                        for (k in optionalFrames.indices) {
                            val iFrame = optionalFrames[k]
                            iFrame.settings.size.width = iFrame.settings.size.width + first
                            if (k != 0) {
                                val prevFrame = optionalFrames[k - 1]
                                iFrame.settings.origin.x = prevFrame.settings.right
                                iFrame.settings.origin.y = prevFrame.settings.origin.y
                            }

                            // Keeps the bottom edge of the last row frame, which becomes the y of
                            // the next row.
                            rg[0] = iFrame.settings.bottom
                        }

                        val nextRowSettings = gifItem.settings
                        nextRowSettings.origin.x = 0f
                        nextRowSettings.origin.y = rg[0]
                        gifItem.settings = nextRowSettings
                        // The new item opens the next row as its only member. The bounds are reset
                        // from its width, with maxWidth capped at 300.
                        maxWidth = if (300f > gifItem.settings.size.width)  gifItem.settings.size.width else 300f
                        minWidth = gifItem.settings.size.width
                        optionalFrames.clear()
                        optionalFrames.add(gifItem)
                    } else {
                        // shrink the row's frames so that the item fits in
                        for (k in optionalFrames.indices) {
                            val iFrame = optionalFrames[k]
                            // Each row frame loses scaleCandidate and is re-chained after its
                            // predecessor, while its y stays as set when the row was filled.
                            iFrame.settings.size.width = iFrame.settings.size.width - scaleCandidate
                            if (iFrame.settings.width < minWidth) {
                                minWidth = iFrame.settings.width
                            }

                            if (k != 0) {
                                val prevFrame = optionalFrames[k - 1]
                                iFrame.settings.origin.x = prevFrame.settings.right
                            }

                            // After the last row frame is handled, the new item shrinks by the
                            // same amount and goes on the same row right after that frame.
                            if (k == optionalFrames.size - 1) {
                                gifItem.settings.size.width = gifItem.settings.size.width - scaleCandidate
                                if (gifItem.settings.width < minWidth) {
                                    minWidth = gifItem.settings.width
                                }

                                gifItem.settings.origin.x = iFrame.settings.right
                                gifItem.settings.origin.y = iFrame.settings.origin.y
                            }
                        }

                        optionalFrames.add(gifItem)
                    }
                }
            }
        }
        // The list is swapped in whole and the view refreshed once, after all frames are final.
        gifItems = resultGifItems
        notifyDataSetChanged()
        return ArrayList()
    }

    /**
     * Keeps the aspect ratio for the given height and truncates. A 332x166 giphy at height 83
     * gives a scale of 2.0 and a width of 166.
     */
    private fun scaledWidth(originalItem: Giphy, scaledHeight: Int): Int {
        val scale = (originalItem.height.toDouble() / scaledHeight.toDouble())
        val width = originalItem.width.toDouble()
        return (width / scale).toInt()
    }

    /**
     * Only a call made while nothing is pending has any effect. When animated, the refresh runs
     * 200 ms later on the main handler, and only if applyPendingUpdate has not cleared the flag in
     * the meantime. Otherwise it refreshes at once. Either way, the flag stays set until
     * applyPendingUpdate.
     */
    fun scheduleUpdate(animated: Boolean = true) {
        if (!isUpdatePending) {
            isUpdatePending = true
            if (animated) {
                MainApplication.mainHandler.postDelayed({
                    if (this@GifLibraryAdapter.isUpdatePending) {
                        notifyDataSetChanged()
                    }
                }, 200)
            } else {
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Clears the pending flag and refreshes, and does nothing when no update is pending.
     */
    fun applyPendingUpdate() {
        if (isUpdatePending) {
            isUpdatePending = false
            notifyDataSetChanged()
        }
    }

    interface GifLibraryAdapterListener {
        fun sendGif(gifItem: GifItem)
        fun onGifLongPress(gifItem: GifItem)
    }

    /**
     * Decodes the bitmap from a file path. data must be a String, or the cast throws.
     */
    private class GifBitmapLoader(
            context: Context,
            loaderContext: Context,
            first: Boolean
    ) : BaseImageLoader(loaderContext, first) {

        override fun processBitmap(data: Any): Bitmap? {
            return BitmapFactory.decodeFile(data as String)
        }
    }
}
