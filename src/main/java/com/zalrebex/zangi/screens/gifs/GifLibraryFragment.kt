/*
 * Hosts the GIF grid: a LinearLayout built once wraps a RecyclerView with a GridLayoutManager. The
 * span count is the first value from ScreenUtils.getScreenSize, and each item spans as many units
 * as its laid-out width. The adapter is built from the stored giphies when the view is created and
 * rebuilt on every configuration change. Long presses go from the adapter through this fragment to
 * an optional GifLongPressListener. The fragment stays registered on the default EventBus from
 * onCreate to onDestroy.
 */
package com.zalrebex.zangi.screens.gifs

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.content.res.Configuration
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.gifs.BusEvent
import com.zalrebex.zangi.core.gif.GifItem
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.ScreenUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GifLibraryFragment : BaseScreenFragment(), GifLibraryAdapter.GifLibraryAdapterListener {

    private var containerLayout: LinearLayout? = null
    private var adapter: GifLibraryAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var spanCount = 0
    private var longPressListener: GifLongPressListener? = null

    /**
     * Built once and reused. The RecyclerView is created only when a context is available, and
     * later calls return the same layout.
     */
    private fun createContainerLayout(): LinearLayout {
        if (containerLayout == null) {
            containerLayout = LinearLayout(context)
            if (context != null) {
                recyclerView = RecyclerView(context!!)
            }
            val layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.MATCH_PARENT
            )
            containerLayout?.layoutParams = layoutParams
            containerLayout?.addView(recyclerView)
        }
        return containerLayout!!
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // The same first value from getScreenSize serves as both the grid's span count and the
        // adapter's row width, so an item's width in those units is its span.
        spanCount = ScreenUtils.getScreenSize(context)[0]
        if (context != null) {
            // A fresh adapter replaces the old one, which reruns the row layout for the new width.
            adapter = GifLibraryAdapter(
                ZangiEngine.getInstance().storageService.getGiphies(),
                context!!,
                spanCount
            )
        }
        adapter?.layoutManager = GridLayoutManager(context, spanCount)
        // The lookup reads the fragment's adapter field at call time and returns the item's width
        // truncated, so a grid row fills when its widths add up to spanCount.
        adapter?.layoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return adapter!!.gifItems[position].settings.width.toInt()
            }
        }
        adapter?.listener = this
        // Unlike onCreateView, this schedules a non-animated update, which marks the adapter as
        // pending and refreshes at once.
        adapter?.scheduleUpdate(false)
        recyclerView?.layoutManager = adapter?.layoutManager
        recyclerView?.setHasFixedSize(true)
        recyclerView?.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister call in onDestroy, so events arrive only between these two
        // callbacks.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val contView = createContainerLayout()
        spanCount = ScreenUtils.getScreenSize(context)[0]

        if (context != null) {
            adapter = GifLibraryAdapter(
                ZangiEngine.getInstance().storageService.getGiphies(),
                context!!,
                spanCount
            )
        }
        adapter?.layoutManager = GridLayoutManager(context, spanCount)
        adapter?.layoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return adapter!!.gifItems[position].settings.width.toInt()
            }
        }
        adapter?.listener = this
        recyclerView?.layoutManager = adapter?.layoutManager
        recyclerView?.setHasFixedSize(true)
        recyclerView?.adapter = adapter
        return contView
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    // Called on the main thread when an event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(eventForEventBus: BusEvent) {
        // The event performs its own handling, so this subscriber does no type-specific work.
        eventForEventBus.handle()
    }

    fun setLongPressListener(listener: GifLongPressListener?) {
        longPressListener = listener
    }

    override fun sendGif(gifItem: GifItem) {
    }

    override fun onGifLongPress(gifItem: GifItem) {
        // Ignored when no listener has been set.
        longPressListener?.onGifLongPress(gifItem)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface GifLongPressListener {
        fun onGifLongPress(gifItem: GifItem)
    }
}
