/*
 * Serves as the ViewPager adapter for the chat's bottom panel, building one page per
 * EmojiPanelItem: an emoji grid, a recent-stickers grid, a GIF grid or a sticker-bucket page.
 * Click and long-press callbacks from those pages and their adapters come back into this class,
 * which forwards them to the BottomPanelListener. The emoji adapter, sticker panel, GIF view and
 * GIF adapter are created once and reused, while a fresh page view is built for each
 * instantiation. One scroll listener is shared by every page to trigger load-more. The listener
 * should be set before pages are instantiated, because padding, GIF widths and bucket selection
 * read from it.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.os.Build
import android.support.v4.util.Pair
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.SmileAdapter
import com.zalrebex.zangi.core.gif.GifItem
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem
import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.screens.ChatNavigator
import com.zalrebex.zangi.screens.gifs.GifLibraryAdapter
import com.zalrebex.zangi.screens.sms.StickerTabsContract.StickerTabModels.EmojiPanelItem
import com.zalrebex.zangi.screens.sms.StickerTabsContract.StickerTabVariants.BucketSmileItem
import com.zalrebex.zangi.screens.sms.StickerTabsContract.StickerTabVariants.EmojiTabType
import com.zalrebex.zangi.screens.stikers.StickerPanel
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.SmileDataProvider
import java.util.Collections
import org.jetbrains.anko.topPadding

class BottomSmilePagerAdapter(private val context: Context) : PagerAdapter(),
    StickerPanel.OnStickerClickListener,
    SmileAdapter.OnSmileClickListener,
    ChatSmileViewBottomAdapterItemForStickers.StickerItemDelegate,
    GifLibraryAdapter.GifLibraryAdapterListener,
    ChatRecentViewBottomAdapterItem.RecentItemListener,
    ChatSmileViewBottomAdapterGifItem.GifItemListener {

    private class RecentStickerComparator() : Comparator<RecentStickersItem> {

        /**
         * Orders by last-used time, newest first: times 200 and 100 give -1, so the item used at
         * 200 sorts ahead; equal times keep their relative order under Collections.sort.
         */
        override fun compare(item: RecentStickersItem, item1: RecentStickersItem): Int {
            return if (item.getLastUsedTime() > item1.getLastUsedTime()) {
                -1
            } else if (item.getLastUsedTime() < item1.getLastUsedTime()) {
                1
            } else {
                0
            }
        }

        companion object {

            /**
             * Holds no state, so one shared instance serves every sort.
             */
            val COMPARATOR: Comparator<RecentStickersItem> = RecentStickerComparator()
        }
    }

    /**
     * Page types are exchanged as ordinals, which here equal the numbers passed to each constant.
     */
    enum class ItemType(value: Int) {
        EMOJI(0), RECENT(1), GIF(2), BUCKET(3)
    }

    /**
     * Stays -1 until setSelectedTab is called; setSpanCount compares it with the GIF tab index to
     * decide whether to refresh the GIF adapter at once.
     */
    private var selectedTab = -1
    var listener: BottomPanelListener? = null
    var items: ArrayList<EmojiPanelItem> = ArrayList()
        private set
    private var stickerPanel: StickerPanel? = null
    private var emojiAdapter: SmileAdapter? = null
    private var emojiLayoutManager: GridLayoutManager? = null
    private var gifLayoutManager: GridLayoutManager? = null
    private var recentLayoutManager: GridLayoutManager? = null
    var gifAdapter: GifLibraryAdapter? = null
        private set
    private var gifView: ChatSmileViewBottomAdapterGifItem? = null
    private var recentView: ChatRecentViewBottomAdapterItem? = null
    private var emojiView: ChatSmileViewBottomAdapterItem? = null
    private var bucketView: ChatSmileViewBottomAdapterItemForStickers? = null
    /**
     * Taken from the sticker service when the adapter is constructed; onStickerClick indexes into
     * this list and re-sorts it in place.
     */
    private var recentStickers: ArrayList<RecentStickersItem> = ZangiEngine.getInstance().stickerService.recentStickers

    init {
        ScreenUtils.getInstance(MainApplication.getContext())
    }

    private var gifs: ArrayList<Giphy> = ZangiEngine.getInstance().storageService.giphies

    // Notifies the listener after repeated upward scrolls
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        // Counts every scroll callback from every page the listener is attached to, in either
        // direction, so the count is shared across pages.
        private var scrollCount = 0
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            scrollCount++
            if (dy < -6 && scrollCount > 15) {
                listener?.onLoadMore()
                scrollCount = 0
            }
        }
    }

    /**
     * Each page object is the page view itself, because instantiateItem returns the view it adds.
     */
    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view == any
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * Builds a page of the type getItemType reports for the position, adds it to the container and
     * returns it as the page key; unknown types get an empty View.
     */
    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val res: View
        when (getItemType(position)) {
            ItemType.EMOJI.ordinal -> {
                // A new page view is created on every call, but the SmileAdapter below is built
                // only once and then shared with each new view.
                emojiView = ChatSmileViewBottomAdapterItem(context)
                emojiView?.tag = "EMOJI"
                if (emojiAdapter == null) {
                    emojiAdapter = SmileAdapter(context, SmileDataProvider())
                    emojiAdapter?.setOnSmileClickListener(this)
                }
                emojiView?.addOnScrollListener(scrollListener)
                // Emoji are laid out seven per row.
                emojiLayoutManager = GridLayoutManager(context, 7)
                emojiView?.layoutManager = emojiLayoutManager
                emojiView?.adapter = emojiAdapter
                // Top padding comes from the listener's add-contact view height, or 0 when no
                // listener is set.
                emojiView?.let { it.topPadding = listener?.getAddContactViewHeight() ?: 0 }
                res = emojiView as ChatSmileViewBottomAdapterItem
                emojiAdapter?.notifyDataSetChanged()
            }
            ItemType.RECENT.ordinal -> {
                val view = ChatRecentViewBottomAdapterItem(context)
                view.tag = "RECENT"
                view.setDelegate(this)
                // The first build uses the construction-time list; later builds reload recent
                // stickers from the service into the existing panel.
                if (stickerPanel == null) {
                    stickerPanel = StickerPanel(this, recentStickers, context)
                } else {
                    val recentStickers = ZangiEngine.getInstance().stickerService.recentStickers
                    stickerPanel?.setItems(recentStickers)
                }
                val rotation = ChatNavigator.getActivityReference()?.get()?.windowManager?.defaultDisplay?.rotation
                // Rotation values 1 and 3 are Surface.ROTATION_90 and ROTATION_270, the landscape
                // orientations, which get the panel's calculated column count (3 if the panel is
                // null); portrait always uses 3 columns.
                recentLayoutManager = if (rotation == 1 || rotation == 3) {
                    GridLayoutManager(context, stickerPanel?.calculateColumns(true) ?: 3)
                } else {
                    GridLayoutManager(context, 3)
                }
                view.addOnScrollListener(scrollListener)
                view.adapter = stickerPanel
                view.layoutManager = recentLayoutManager
                recentView = view
                stickerPanel?.notifyDataSetChanged()
                res = view
            }
            ItemType.GIF.ordinal -> {
                // setupGifView returns the single cached GIF view, so every GIF page reuses it.
                res = setupGifView()
                res.tag = "GIF"
            }
            ItemType.BUCKET.ordinal -> {
                bucketView = ChatSmileViewBottomAdapterItemForStickers(context)
                // The tag includes the position, for example "BUCKET4", so each bucket page can be
                // told apart.
                bucketView?.tag = "BUCKET$position"
                bucketView?.delegate = this
                // A BUCKET page's item must be a BucketSmileItem, otherwise this cast throws.
                val itemModel = items[position] as BucketSmileItem
                val bucket = itemModel.bucket
                // onBucketSelected is reported only for buckets that are not hidden.
                if (!bucket.isHidden) {
                    listener?.onBucketSelected(position, bucket)
                }
                bucketView?.configureItem(bucket)
                val rotation = ChatNavigator.getActivityReference()?.get()?.windowManager?.defaultDisplay?.rotation
                if (rotation == 1 || rotation == 3) {
                    gifView?.recyclerView?.let { it.topPadding = getContentPadding() }
                }
                res = bucketView as ChatSmileViewBottomAdapterItemForStickers
            }
            else ->
                res = View(context)
        }
        // The view must be added to the container before it is returned, or isViewFromObject would
        // match a page that is not shown.
        collection.addView(res)
        return res
    }

    override fun onStickerCilck(name: String) {
        listener?.onStickerClick(name)
    }

    /**
     * Positions past the end of the list are ignored. A valid click re-registers the sticker with
     * the service, resolves its file and forwards the file name, then stamps the current time and
     * re-sorts. A sticker clicked at index 2 therefore moves to index 0 before the panel is
     * redrawn.
     */
    override fun onStickerClick(position: Int) {
        if (position > recentStickers.size - 1) {
            return
        }
        val recent = recentStickers[position]
        if (recent != null) {
            ZangiEngine.getInstance().stickerService.addRecentSticker(recent, true)
            val stickerInfo = ZangiEngine.getInstance().stickerService.getStickerFileInfo(recent.fileName)
            // If no file info is found, nothing is forwarded and the order is unchanged, although
            // addRecentSticker has already run.
            if (stickerInfo != null) {
                listener?.onStickerClick(stickerInfo.getFileName(false))
                recent.lastUsedTime = System.currentTimeMillis()
                sortRecentStickers()
                stickerPanel?.notifyDataSetChanged()
            }
        }
    }

    override fun onLoadMore() {
        listener?.onLoadMore()
    }

    /**
     * Returns 0 when no listener is set.
     */
    override fun getContentPadding(): Int {
        return listener?.getContentPadding() ?: 0
    }

    override fun onGifLongPress(item: GifItem) {
        listener?.onGifLongPress(item)
    }

    override fun sendGif(item: GifItem) {
        listener?.sendGif(item)
    }

    override fun onSmileClick(position: Int) {
        // Emoji adapter items are pairs whose second value is the emoji text; it is parsed into a
        // spannable before being handed to the listener.
        val item = emojiAdapter?.getItem(position) as Pair<Int, String>
        val sb = SpannableStringBuilder()
        SmileGetterItem.parseEmojisResult(item.second, sb, context.resources)
        listener?.onSmileItemClick(sb)
    }

    /**
     * Implemented by the host: it receives the panel's clicks and also supplies sizes such as
     * content padding, contact-view height and current width.
     */
    interface BottomPanelListener {
        fun onSmileItemClick(sb: SpannableStringBuilder)
        fun onStickerClick(name: String)
        fun getContentPadding(): Int
        fun getAddContactViewHeight(): Int
        fun getCurrentWidth(): Int
        fun onGifLongPress(it: GifItem)
        fun sendGif(it: GifItem)
        fun onLoadMore()
        fun onBucketSelected(position: Int, bucket: StickerBucket)
    }

    /**
     * The GIF view is created once. The adapter is built only when GIFs exist, and its grid has
     * one span per unit of current width, with each item spanning its own width setting. With a
     * width of 1080, two GIFs of width 540 share a row. With an empty list, the "no GIFs" layout
     * is shown instead.
     */
    private fun setupGifView(): View {
        if (gifView == null) {
            gifView = ChatSmileViewBottomAdapterGifItem(context)
            gifView?.setDelegate(this)
        }
        if (gifs.isNotEmpty()) {
            if (gifAdapter == null) {
                gifAdapter = GifLibraryAdapter(gifs, context, listener?.getCurrentWidth() ?: 0)
                gifAdapter?.listener = this
                gifAdapter?.layoutManager = GridLayoutManager(context, listener?.getCurrentWidth() ?: 0)
                gifAdapter?.layoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return gifAdapter!!.gifItems[position].settings.width.toInt()
                    }
                }
                gifView?.recyclerView?.adapter = gifAdapter
            }
            if (gifLayoutManager == null) {
                gifLayoutManager = gifAdapter?.layoutManager
            }
            // Removing before adding keeps the shared scroll listener from being registered twice
            // when the cached view is set up again.
            gifView?.recyclerView?.removeOnScrollListener(scrollListener)
            gifView?.recyclerView?.addOnScrollListener(scrollListener)
            // A layout manager is assigned only when the view has none, so one already installed
            // by setSpanCount is kept.
            if (gifView?.recyclerView?.layoutManager == null) {
                gifView?.recyclerView?.layoutManager = gifLayoutManager
            }
            refreshGifAdapter()
            gifView?.noGifLayout?.visibility = View.GONE
            gifView?.recyclerView?.visibility = View.VISIBLE
        } else {
            gifView?.noGifLayout?.visibility = View.VISIBLE
            gifView?.recyclerView?.visibility = View.GONE
        }
        // gifView was created at the top of this method if it was missing.
        return gifView!!
    }

    fun refreshGifAdapter() {
        gifAdapter?.scheduleUpdate()
    }

    fun reloadGifs() {
        gifAdapter?.applyPendingUpdate()
    }

    /**
     * Rebuilds the GIF grid with the new span count and the same width-based span lookup, then
     * reapplies it and the top padding to the view. The GIF tab sits at index 2 when the extra tab
     * is enabled and at 1 otherwise. The adapter is flagged and refreshed only when that tab is
     * the selected one.
     */
    fun setSpanCount(spanCount: Int) {
        gifAdapter?.layoutManager = GridLayoutManager(context, spanCount)
        gifAdapter?.layoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return gifAdapter!!.gifItems[position].settings.width.toInt()
            }
        }
        gifLayoutManager = gifAdapter?.layoutManager
        gifView?.recyclerView?.layoutManager = gifLayoutManager
        gifView?.recyclerView?.let { it.topPadding = getContentPadding() }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gifView?.isNestedScrollingEnabled = true
        }
        val gifTabIndex = if (AppConstants.extraTabEnabled) 2 else 1
        if (selectedTab == gifTabIndex) {
            gifAdapter?.configChanged = true
            refreshGifAdapter()
        }
    }

    /**
     * Recomputes the recent-stickers column count with the same landscape rule as instantiateItem
     * and applies it to the current recent page.
     */
    override fun onConfigurationChanged() {
        val rotation = ChatNavigator.getActivityReference()?.get()?.windowManager?.defaultDisplay?.rotation
        recentLayoutManager = if (rotation == 1 || rotation == 3) {
            GridLayoutManager(context, stickerPanel?.calculateColumns(true) ?: 3)
        } else {
            GridLayoutManager(context, 3)
        }
        recentView?.setLayoutManager(recentLayoutManager)
        stickerPanel?.notifyDataSetChanged()
    }

    /**
     * Maps each tab type to an ItemType ordinal; any unlisted type falls back to EMOJI.
     */
    fun getItemType(position: Int): Int {
        return when (items[position].type) {
            EmojiTabType.RECENT -> ItemType.RECENT.ordinal
            EmojiTabType.BUCKET -> ItemType.BUCKET.ordinal
            EmojiTabType.GIF -> ItemType.GIF.ordinal
            EmojiTabType.EMOJI -> ItemType.EMOJI.ordinal
            else -> ItemType.EMOJI.ordinal
        }
    }

    private fun sortRecentStickers() {
        Collections.sort(recentStickers, RecentStickerComparator.COMPARATOR)
    }

    fun setSelectedTab(selectedTab: Int) {
        this.selectedTab = selectedTab
    }

    fun setEmojiHeight(listHeight: Int) {
        emojiView?.let { it.topPadding = listHeight }
    }

    /**
     * Copies the given list, so later changes to the caller's list do not affect the pages.
     */
    fun replaceItems(items: List<EmojiPanelItem>) {
        this.items = ArrayList(items)
        notifyDataSetChanged()
    }

    fun addItem(emojiPanelItem: EmojiPanelItem) {
        this.items.add(emojiPanelItem)
        notifyDataSetChanged()
    }

    fun addItems(emojiPanelItem: List<EmojiPanelItem>) {
        this.items.addAll(emojiPanelItem)
        notifyDataSetChanged()
    }

    fun getStickerPanel(): StickerPanel? {
        return stickerPanel
    }

    /**
     * The emoji page is padded by the given height, while the GIF and bucket pages are padded by
     * the listener's content padding (0 without a listener).
     */
    fun setAllHeights(listHeight: Int) {
        emojiView?.let { it.topPadding = listHeight }
        gifView?.recyclerView?.let { it.topPadding = getContentPadding() }
        bucketView?.let { it.topPadding = getContentPadding() }
        emojiView?.let { it.topPadding = listHeight }
    }
}
