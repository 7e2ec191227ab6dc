/*
 * Backs a RecyclerView of photo and video entries that the user picks from, keeping an ordered
 * selection list plus a count of selected photos and videos. onCreateViewHolder wires each
 * ConversationGalleryItem's click to removeSelectedItem or tryAddSelection. The click then sends
 * the selection to the weakly held listener and updates the item's badge. When the click leaves
 * the entry selected, it also makes sure BaseImageLoader has a thumbnail for it, using
 * ThumbnailTask if needed. setItems must run before binding or setSelectedItems, because both
 * dereference items with !!.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.os.AsyncTask
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.enums.MediaType
import com.zalrebex.zangi.core.utils.MediaEntry
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.screens.utils.ImageCache
import com.zalrebex.zangi.screens.utils.BaseImageLoader
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.TextMeasureUtils
import java.lang.ref.WeakReference
import java.util.Locale

class GalleryAdapter(
    private val context: Context,
    private val itemStyle: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each callback receives the adapter's own selectedItems list rather than a snapshot.
     */
    interface SelectionListener {
        fun onSelectionChanged(selectedItems: ArrayList<MediaEntry>)
    }

    /**
     * getItemViewType returns these two values, but onCreateViewHolder ignores viewType, so both
     * build the same item view.
     */
    private var photoViewType = 0
    private var videoViewType = 1
    /**
     * Count the selected entries of each type; add and remove notify the listener when a count
     * moves to or from zero.
     */
    private var photoCount = 0
    private var videoCount = 0
    private var items: MutableList<MediaEntry>? = null
    private var selectionMode = false
    /**
     * Held weakly so the adapter does not keep the listener alive; callbacks are skipped once it
     * has been collected.
     */
    private var selectionListener: WeakReference<SelectionListener>? = null
    private val selectedItems = ArrayList<MediaEntry>()

    fun getSelectionListener(): WeakReference<SelectionListener>? {
        return selectionListener
    }

    /**
     * Returns the live internal list, so changes made by the caller bypass the type counts.
     */
    fun getSelectedItems(): ArrayList<MediaEntry> {
        return selectedItems
    }

    /**
     * Zeros only the type counts; selectedItems keeps its entries.
     */
    fun resetCounts() {
        photoCount = 0
        videoCount = 0
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * Entries of any other type fall back to 0, the same value as photoViewType.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items!![position].type) {
            MediaType.PHOTO_ENTRY -> photoViewType
            MediaType.VIDEO_ENTRY -> videoViewType
            else -> 0
        }
    }

    /**
     * indexOf gives the entry's zero-based place in selection order, or -1 when it is not
     * selected; for example, the third entry picked gets 2.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = holder.itemView as ConversationGalleryItem
        val entry = items!![position]
        val contains = selectedItems.contains(entry)
        item.configureItem(entry, contains, selectedItems.indexOf(entry))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val item = ConversationGalleryItem(context, itemStyle)
        item.setOnClickListener { itemView: View ->
            val isSelected = if (selectedItems.contains(item.source)) {
                val removed = !removeSelectedItem(item.source)
                selectionMode = true
                removed
            } else {
                selectionMode = false
                // source!! throws if the clicked item has never been bound to an entry.
                val trySelectionResult = tryAddSelection(item.source!!)
                // Only ADDED_SUCCESSFUL leaves the item selected; the limit results show a toast
                // and leave it unselected.
                when (trySelectionResult) {
                    SelectionResult.ADDED_SUCCESSFUL -> true
                    SelectionResult.ADDED_UNSUCCESSFUL -> false
                    SelectionResult.VIDEO_WITH_PHOTO_LIMIT -> {
                        BaseScreenFragment.showToastById(MainApplication.getMainContext(), R.string.gallery_image_or_video_limit)
                        false
                    }
                    SelectionResult.VIDEO_WITH_VIDEO_LIMIT -> {
                        BaseScreenFragment.showToastById(MainApplication.getMainContext(), R.string.gallery_video_limit)
                        false
                    }
                    SelectionResult.MAX_COUNT_LIMIT -> {
                        // Puts the configured maximum into the limit message using the device
                        // locale.
                        val format = String.format(Locale.getDefault(), MainApplication.getMainContext().getString(R.string.gallery_selected_items_limit), ScreenUtils.getMaxCount())
                        BaseScreenFragment.showToast(MainApplication.getMainContext(), format)
                        false
                    }
                }
            }
            // The listener hears of every click, on top of the calls made inside add and remove
            // when a type count crosses zero.
            selectionListener?.get()?.onSelectionChanged(selectedItems)
            item.count = selectedItems.size.toString()
            item.isSelected = isSelected
            if (isSelected) {
                when (item.source) {
                    is VideoEntry -> {
                        val entry = item.source as VideoEntry
                        // Reuse the cached thumbnail of the item when there is one
                        val thumb = BaseImageLoader.getInstance().get(entry.path)
                        if (thumb != null) {
                            // Replaces the cached bitmap with a mutable copy under the same path.
                            val thumbCopy = thumb.copy(thumb.config, true)
                            BaseImageLoader.getInstance().put(entry.path, thumbCopy)
                        } else {
                            // With nothing cached, the thumbnail is built off the main thread; the
                            // flag tells createThumbnail the file is a video.
                            val task = ThumbnailTask(entry.path, true)
                            task.execute()
                        }
                    }
                    is PhotoEntry -> {
                        val entry = item.source as PhotoEntry
                        val thumb = BaseImageLoader.getInstance().get(entry.path)
                        if (thumb != null) {
                            val thumbCopy = thumb.copy(thumb.config, true)
                            BaseImageLoader.getInstance().put(entry.path, thumbCopy)
                        } else {
                            val task = ThumbnailTask(entry.path, false)
                            task.execute()
                        }
                    }
                }

            }
            // Only removals rebind every row, so the other items' order indices shift. For
            // example, removing the first of three selections moves the others from 1 and 2 to 0
            // and 1. An addition updates only the clicked view.
            if(selectionMode) {
                notifyDataSetChanged()
            }
        }

        return ItemViewHolder(item)
    }

    /**
     * Keeps the caller's list itself; setSelectedItems later writes entries back into it.
     */
    fun setItems(_items: MutableList<MediaEntry>) {
        items = _items
        notifyDataSetChanged()
    }

    fun setSelectionListener(selectionListener: WeakReference<SelectionListener>) {
        this.selectionListener = selectionListener
    }

    fun clearSelection() {
        videoCount = 0
        photoCount = 0
        selectedItems.clear()
        selectionListener?.get()?.onSelectionChanged(selectedItems)
        notifyDataSetChanged()
    }

    /**
     * Decrements the count for the entry's type and notifies the listener when that count reaches
     * zero. Returns false, leaving the counts unchanged, when the entry was not in the selection.
     */
    fun removeSelectedItem(entry: MediaEntry?): Boolean {
        val remove = selectedItems.remove(entry)
        if (remove) {
            when (entry?.type) {
                MediaType.VIDEO_ENTRY -> {
                    videoCount--
                    if (videoCount == 0) {
                        selectionListener?.get()?.onSelectionChanged(selectedItems)
                    }
                }
                MediaType.PHOTO_ENTRY -> {
                    photoCount--
                    if (photoCount == 0) {
                        selectionListener?.get()?.onSelectionChanged(selectedItems)
                    }
                }
                else -> {
                }
            }
        }
        return remove
    }

    /**
     * The size limit is checked before the type. For example, with a maximum of 10 and 10 already
     * selected, any entry gets MAX_COUNT_LIMIT. Null entries, and entries that are neither photo
     * nor video, get VIDEO_WITH_PHOTO_LIMIT.
     */
    private fun tryAddSelection(entry: MediaEntry?): SelectionResult {
        val maxCount = ScreenUtils.getMaxCount()
        if (selectedItems.size >= maxCount) return SelectionResult.MAX_COUNT_LIMIT

        // Photos and videos may be combined; only entries without a known type are rejected
        when (entry?.type) {
            MediaType.VIDEO_ENTRY -> {
            }
            MediaType.PHOTO_ENTRY -> {
            }
            else -> return SelectionResult.VIDEO_WITH_PHOTO_LIMIT
        }

        if (!selectedItems.add(entry)) return SelectionResult.ADDED_UNSUCCESSFUL

        // After the type check above, entry is known to be non-null here.
        when (entry.type) {
            MediaType.VIDEO_ENTRY -> {
                // The listener is told before the increment, so it fires when the first entry of a
                // type is picked.
                if (videoCount == 0) {
                    selectionListener?.get()?.onSelectionChanged(selectedItems)
                }
                videoCount++
            }
            MediaType.PHOTO_ENTRY -> {
                if (photoCount == 0) {
                    selectionListener?.get()?.onSelectionChanged(selectedItems)
                }
                photoCount++
            }
            else -> {
            }
        }
        return SelectionResult.ADDED_SUCCESSFUL
    }

    /**
     * Rebuilds the selection by matching each given entry to items by imageId or videoId. Each
     * matching slot in items is overwritten with the given object, so items and selectedItems hold
     * the same objects for onBindViewHolder. Selection order follows the input list, and any entry
     * that is not a photo, null included, is cast to VideoEntry.
     */
    fun setSelectedItems(selectedItems: List<MediaEntry?>) {
        this.selectedItems.clear()
        selectedItems.forEachIndexed { _, selectedItem ->
            val size = items!!.size
            for (index in 0 until size) {
                if (selectedItem?.type == MediaType.PHOTO_ENTRY) {
                    val entry = selectedItem as PhotoEntry
                    if (items!![index] is PhotoEntry && (items!![index] as PhotoEntry).imageId == entry.imageId) {
                        items!![index] = entry
                        this.selectedItems.add(entry)
                    }
                } else {
                    val entry = selectedItem as VideoEntry
                    if (items!![index] is VideoEntry && (items!![index] as VideoEntry).videoId == entry.videoId) {
                        items!![index] = entry
                        this.selectedItems.add(entry)
                    }
                }
            }
        }
        selectionListener?.get()?.onSelectionChanged(this.selectedItems)
        notifyDataSetChanged()
    }

    // Creates and caches a thumbnail for the file when none is cached yet
    private class ThumbnailTask(private val filePath: String, private val isVideo: Boolean?) : AsyncTask<Void, Void, Void>() {

        private val imageCache: ImageCache = BaseImageLoader.getInstance()

        /**
         * Checks the cache again on the worker thread, so a path that has been filled since the
         * click is not regenerated.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            if (imageCache.get(filePath) == null) {
                val bitmap = TextMeasureUtils.createThumbnail(filePath, isVideo)
                imageCache.put(filePath, bitmap)
            }
            return null
        }
    }

    /**
     * Results of tryAddSelection; the click handler maps each one to a selection state and, for
     * the limits, a toast.
     */
    enum class SelectionResult {
        MAX_COUNT_LIMIT,
        VIDEO_WITH_PHOTO_LIMIT,
        VIDEO_WITH_VIDEO_LIMIT,
        ADDED_SUCCESSFUL,
        ADDED_UNSUCCESSFUL
    }
}
