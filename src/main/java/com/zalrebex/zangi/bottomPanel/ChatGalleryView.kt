/*
 * Shows the device's newest photos and videos in a horizontal strip, and keeps the pick in a list
 * shared by every instance. Loading runs on the app's executor: it reads both media tables, merges
 * them newest first and posts the list to the main thread. There the adapter gets the items and
 * the shared selection. The adapter reports each change back through onSelectionChanged, which
 * replaces the shared list.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.provider.MediaStore
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.MediaEntry
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import java.lang.ref.WeakReference

/**
 * The strip of the newest photos and videos of the device in the chat's panel. What is picked here
 * is kept in selectedItems, where the full gallery starts its selection from.
 */
class ChatGalleryView(context: Context) : RecyclerView(context), GalleryAdapter.SelectionListener {
    private val galleryAdapter = GalleryAdapter(context, 0)

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = galleryAdapter
        // The view is passed as a weak reference, so the adapter's hold on its listener does not
        // keep the view reachable.
        galleryAdapter.setSelectionListener(WeakReference<GalleryAdapter.SelectionListener>(this))
        load()
    }

    private fun load() {
        MainApplication.mainExecutor.execute {
            val entries = ArrayList<MediaEntry>()
            try {
                context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        arrayOf(MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION),
                        null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC")?.use {
                    // Photos stop at LIMIT (30), and videos then fill until the list holds LIMIT *
                    // 2, so 10 photos leave room for 50 videos. A cursor that comes back null is
                    // skipped, and use closes each one.
                    while (it.moveToNext() && entries.size < LIMIT) {
                        entries.add(PhotoEntry(it.getInt(0), it.getInt(1), it.getLong(2), it.getString(3), it.getInt(4)))
                    }
                }
                context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        arrayOf(MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION),
                        null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC")?.use {
                    while (it.moveToNext() && entries.size < LIMIT * 2) {
                        entries.add(VideoEntry(it.getInt(0), it.getInt(1), it.getLong(2), it.getString(3), it.getLong(4)))
                    }
                }
            } catch (e: SecurityException) {
                // Without the storage permission the strip stays empty.
            }
            // Only PhotoEntry and VideoEntry are added, so an entry that is not a photo is a video
            // and the cast holds.
            val newest = entries.sortedByDescending { (it as? PhotoEntry)?.dateTaken ?: (it as VideoEntry).dateTaken }.toMutableList()
            MainApplication.mainHandler.post {
                galleryAdapter.setItems(newest)
                // The shared selection is reapplied so that picks made earlier show again.
                galleryAdapter.setSelectedItems(selectedItems)
            }
        }
    }

    override fun onSelectionChanged(selectedItems: ArrayList<MediaEntry>) {
        // The parameter shadows the companion's list, hence Companion. The list is refilled in
        // place, so every holder of it sees the new pick.
        Companion.selectedItems.clear()
        Companion.selectedItems.addAll(selectedItems)
    }

    companion object {
        private const val LIMIT = 30

        /**
         * The photos and videos picked in the strip, in the order they were picked.
         */
        val selectedItems = ArrayList<MediaEntry>()
    }
}
