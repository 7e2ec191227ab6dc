/*
 * Shows one sticker bucket in the chat bottom panel by switching between two child views: a list
 * of sticker rows when the bucket is downloaded and current, and a scrollable info panel (progress
 * bar, name, download row, preview image) otherwise. configureItem picks the state. It either
 * loads rows on a background executor and hands them to a StickersAdapter on the UI thread, or
 * wires NotificationCenter download observers and the download button. Pressing download checks
 * network and permissions, then checkIsFreeToDownload asks the server whether the bucket may be
 * downloaded or must be bought. A broadcast receiver registered on the current activity refreshes
 * the preview image, and attach and detach re-register or drop it together with the observers.
 */
package com.zalrebex.zangi.bottomPanel

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.AppCompatButton
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.StickerMarketActivity
import com.zalrebex.zangi.adapter.StickersAdapter
import com.zalrebex.zangi.core.call.filetransfer.listener.DownloadProgressListener
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.StickerListItem
import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.core.services.impl.ContactsApi
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.UserSettings
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatNavigator
import com.zalrebex.zangi.screens.stikers.StickerItem
import com.zalrebex.zangi.screens.utils.BaseImageLoader
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.ViewUtils
import org.jetbrains.anko.runOnUiThread
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import org.jetbrains.anko.topPadding

/**
 * Fills its parent and acts as the StickerClickListener of every adapter it creates, so sticker
 * taps reach the delegate through onStickerCilck.
 */
class ChatSmileViewBottomAdapterItemForStickers(context: Context) : CoordinatorLayout(context), StickersAdapter.StickerClickListener {

    /**
     * Id of the last configured bucket, or -1 when configureItem got null; it is passed to the
     * StickersAdapter built for the list.
     */
    private var _id: Int = 0
    /**
     * Preview image at the bottom of the info panel; filled either by imageLoader or by the
     * broadcast receiver once the preview file arrives.
     */
    var imageView: ImageView? = null
    
    private var stikersListView: ListView? = null
    private var tvStickerName: TextView? = null
    private var forInfoContainer: LinearLayout? = null
    private var download_btn: AppCompatButton? = null
    private var scrollView: NestedScrollView? = null
    /**
     * Last bucket given to configureItem; onAttachedToWindow re-registers the receiver only when
     * it is non-null, onConfigurationChanged reapplies it, and the receiver builds the preview
     * path from its id.
     */
    private var bucket: StickerBucket? = null

    /**
     * Percentage text and bar are internal so DownloadButtonClickListener can reset them to 0
     * before a download starts.
     */
    internal var download_progress: TextView? = null
    internal var download_progress_bar: ProgressBar? = null

    /**
     * Host callbacks; when it is null the top padding falls back to 0 and clicks and load-more
     * requests are dropped.
     */
    var delegate: StickerItemDelegate? = null

    /**
     * Holds the first value of ScreenUtils.getScreenSize, read by imageLoader as the size argument
     * of decodeBitmapWithExif; it is 0 until init assigns it.
     */
    private var realSizes: Int? = 0

    /**
     * Density folder suffix appended to a bucket id in preview paths, so bucket 12 uses the folder
     * "12" followed by this suffix.
     */
    private val densityName = MediaUtils.getDensityFolder(MainApplication.getMainContext())

    /**
     * Null whenever no receiver is registered; unregisterStickerReceiver clears it so a second
     * unregister does nothing.
     */
    private var stickerDownloadReciver: BroadcastReceiver? = null
    private var imageLoader: BaseImageLoader? = null

    /**
     * The list view is added before the scroll view and both start GONE, so nothing shows until
     * configureItem picks a state.
     */
    init {
        this.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        createStickersListView()
        createIsNotDownloadedView(context)

        // Assigned after the views are built; the loader reads it only when it decodes, so it is
        // set by the time any image loads.
        this.realSizes = ScreenUtils.getScreenSize(context)[0]

        // The loader receives the path string that configureItem passes to loadImage and decodes
        // it with EXIF handling.
        this.imageLoader = object : BaseImageLoader(MainApplication.getMainContext(), false) {
            protected override fun processBitmap(`object`: Any): Bitmap? {
                var b: Bitmap? = null
                try {
                    // configureItem only ever passes an absolute file path here.
                    val imgPath = `object` as String
                    b = MediaUtils.decodeBitmapWithExif(imgPath, realSizes ?: 0)

                } catch (ex: IOException) {
                }

                // Null when decoding threw an IOException, which is swallowed above.
                return b

            }
        }

    }

    /**
     * Re-reads the delegate padding each time STICKER_ITEM_PARAMS_CHANGED is posted;
     * onAttachedToWindow adds this and onDetachedFromWindow removes it along with every other
     * observer of this view.
     */
    private fun addObservers() {
        NotificationCenter.addObserver(this, NotificationCenter.EventType.STICKER_ITEM_PARAMS_CHANGED) { _: Any? ->
            this.topPadding = delegate?.getContentPadding() ?: 0
        }
    }

    /**
     * Contract for the host that embeds this item: it receives clicks and scroll requests and
     * supplies the top padding.
     */
    interface StickerItemDelegate {

        /**
         * Receives the sticker name that StickersAdapter reports through this view.
         */
        fun onStickerCilck(stickerName: String)

        /**
         * Called from the list scroll listener when the first visible row index decreases.
         */
        fun onLoadMore()

        /**
         * Padding in pixels applied as the top padding of this view in configureItem and on
         * STICKER_ITEM_PARAMS_CHANGED.
         */
        fun getContentPadding(): Int
    }

    /**
     * Adapter callback; it only forwards to the delegate when one is set.
     */
    override fun onStickerCilck(stickerName: String) {
        delegate?.onStickerCilck(stickerName)
    }

    /**
     * DownloadButtonClickListener class for download button
     * click listening
     */
    class DownloadButtonClickListener internal constructor(
        private val stickers: ChatSmileViewBottomAdapterItemForStickers,
        private val folderName: String,
        private val zipName: String,
        private val bucket: StickerBucket
    ) : View.OnClickListener {

        /**
         * onClick method for download button click performing
         */
        override fun onClick(v: View) {
            // When the network is inactive, only a toast appears and the button and progress views
            // are left unchanged.
            val engine = ZangiEngine.getInstance()
            val networkService = engine.networkService
            if (networkService.isActive) {
                // The callback keeps this listener so the server check can still start after the
                // permission request is answered.
                var pcb: PermissionUtils.PermissionCallback? = DownloadButtonClickListener.DownloadPermissionCallback(this)
                // When checkPermissions returns true, the UI is reset and the check starts at
                // once; otherwise only DownloadPermissionCallback can start it later.
                if (PermissionUtils.checkPermissions(ChatNavigator.Navigator.getActivityReference()?.get(), 1007, true, pcb)) {
                    // "%2d%%" pads to two digits, so 0 gives " 0%", 5 gives " 5%" and 42 gives
                    // "42%".
                    val mstring = java.lang.String.format(Locale.getDefault(), "%2d%%", 0)
                    if (stickers.download_progress != null) {
                        stickers.download_progress!!.setText(mstring)
                    }
                    if (stickers.download_progress_bar != null) {
                        stickers.download_progress_bar!!.setProgress(0)
                    }
                    // Hides the button and shows the percentage and bar; the change is posted to
                    // the main handler.
                    stickers.setDownloadAndProgressVisibility(false)
                    // No progress listener is passed; progress reaches this view through the
                    // STICKER_DOWNLOAD_PROGRESS observer that configureItem registers.
                    stickers.checkIsFreeToDownload(this.folderName, this.zipName, "", bucket.id, ChatNavigator.Navigator.getActivityReference()?.get(), null)
                }
            } else {
                BaseScreenFragment.showToastById(stickers.context, R.string.not_connected)
            }
        }

      /**
       * Nested in the listener so it can read the listener's private folder, zip and bucket
       * values.
       */
      class DownloadPermissionCallback(private val buttonListener: DownloadButtonClickListener) : PermissionUtils.PermissionCallback {

            override fun onResult(permissionResponses: ArrayList<Pair<String, Boolean>>, onRequest: Boolean) {
                // Only onRequest is checked, and the individual permission responses are not
                // inspected; this path starts the server check without resetting the progress
                // views.
                if (onRequest) {
                    buttonListener.stickers.checkIsFreeToDownload(buttonListener.folderName, buttonListener.zipName, "", buttonListener.bucket.id, ChatNavigator.Navigator.getActivityReference()?.get(), null)
                }
            }
        }
    }

    // Stickers that are neither free nor purchased open the sticker market instead of being downloaded
    internal fun checkIsFreeToDownload(folderName: String, zipName: String, extra: String,
                                       stickerId: Int, hostActivity: Activity?, listener: DownloadProgressListener?) {
        // doInBackground runs on the application background executor, while onPreExecute and
        // onPostExecute run on the UI thread.
        object : AsyncTask<Void, Void, ServiceResult<StickerListItem>?>() {

            override fun onPreExecute() {
                // Reports -1 and 0 to the listener, when one is given, before the request is sent.
                listener?.onProgress(-1, 0L)
            }

            override fun doInBackground(vararg voids: Void): ServiceResult<StickerListItem>? {
                // Uses the stored language setting, but "default" is replaced by a code derived
                // from the device locale language.
                var strCountry = UserSettings.NetworkStateHolder.getLanguage()
                if ("default" == strCountry) {
                    val locale = Locale.getDefault()
                    strCountry = PhoneUtils.getLanguageCode(locale.language)
                }
                // Blocking network request kept off the UI thread; a null result is handled in
                // onPostExecute.
                val result = ContactsApi.getInstance().getStickerInfo(stickerId.toString(), strCountry, false, "android")
                return result
            }

            override fun onPostExecute(result: ServiceResult<StickerListItem>?) {
                super.onPostExecute(result)

                // A missing result or body shows an error toast and brings the download button
                // back.
                if (result == null || result.body == null) {
                    BaseScreenFragment.showToastById(ChatNavigator.Navigator.getActivityReference()?.get(), R.string.not_connected_system_error)
                    setDownloadAndProgressVisibility(true)
                    return
                }

                // Free or already purchased buckets go straight to the sticker service download,
                // and the progress state stays visible.
                if (result.body!!.free!! || result.body!!.purchased!!) {
                    BaseScreenFragment.getStickerService().downloadStickerBucket(folderName, zipName, extra, stickerId, hostActivity, listener)
                    return
                }

                // The button is restored first; the market opens only when the host activity
                // exists and is not finishing.
                setDownloadAndProgressVisibility(true)
                if (hostActivity != null && !hostActivity.isFinishing) {
                    listener?.onResult(-1)
                    // Stores the bucket id under stickersGroupIdKey before launching
                    // StickerMarketActivity.
                    ZangiEngine.getInstance().configurationService.putInt(AppConstants.stickersGroupIdKey, stickerId)
                    val intent = Intent(hostActivity, StickerMarketActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    hostActivity.startActivity(intent)
                }
            }
        }.executeOnExecutor(MainApplication.getBackgroundExecutor())
    }

    /**
     * The percentage text and the button are centred in the same RelativeLayout, so
     * setDownloadAndProgressVisibility shows one of them in a single spot.
     */
    private fun createDownloadState() {
        val downLoadLayout = RelativeLayout(context)
        downLoadLayout.setId(R.id.bottom_sheet_sticker_download)
        downLoadLayout.setMinimumHeight(ScreenUtils.dpToPx(50))
        downLoadLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        downLoadLayout.layoutParams = layoutParams
        // forInfoContainer is created in createIsNotDownloadedView before this method runs, so the
        // row is added to it.
        forInfoContainer?.addView(downLoadLayout)

        download_progress = TextView(context)
        download_progress?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        download_progress?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        val layoutProgress = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutProgress.addRule(RelativeLayout.CENTER_IN_PARENT)
        download_progress?.setLayoutParams(layoutProgress)
        downLoadLayout.addView(download_progress)

        download_btn = AppCompatButton(context)
        download_btn?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        download_btn?.setText(resources.getString(R.string.download_button_txt).toUpperCase())

        val layoutBtn = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutBtn.addRule(RelativeLayout.CENTER_IN_PARENT)
        download_btn?.setLayoutParams(layoutBtn)
        downLoadLayout.addView(download_btn)

        // Applies the app main colour and gray to the button through ViewUtils.
        ViewUtils.setButtonColors(download_btn, context, R.color.app_main_color, R.color.app_gray_2)
    }

    /**
     * FIT_CENTER keeps the preview's aspect ratio within the full container width.
     */
    private fun createImageView() {
        imageView = ImageView(context)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView?.setScaleType(ImageView.ScaleType.FIT_CENTER)
        imageView?.setLayoutParams(layoutParams)
        forInfoContainer?.addView(imageView)
    }

    /**
     * The order of the create calls sets the vertical order in the panel: progress bar, name,
     * download row, then preview image.
     */
    private fun createIsNotDownloadedView(context: Context) {
        scrollView = NestedScrollView(context)
        scrollView?.setLayoutParams(RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The panel stays hidden until configureItem finds a bucket that is not downloaded or is
        // outdated.
        scrollView?.visibility = View.GONE

        forInfoContainer = LinearLayout(context)
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        forInfoContainer?.layoutParams = layoutParams
        forInfoContainer?.orientation = LinearLayout.VERTICAL
        createProgressBar()
        createTvStickerName()
        createDownloadState()
        createImageView()
        scrollView?.addView(forInfoContainer)
        addView(scrollView)
    }

    /**
     * A thin 2dp horizontal bar that stays hidden until setDownloadAndProgressVisibility(false)
     * shows it.
     */
    private fun createProgressBar() {
        download_progress_bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The theme-aware getDrawable overload is used only on API 21 and above.
            download_progress_bar?.progressDrawable = resources.getDrawable(R.drawable.custom_progress_bar_horizontal, context.theme)
        } else {
            download_progress_bar?.progressDrawable = resources.getDrawable(R.drawable.custom_progress_bar_horizontal)
        }
        download_progress_bar?.minimumHeight = ScreenUtils.dpToPx(2)
        // Range 0 to 100 matches the percentage values shown in download progress events.
        download_progress_bar?.max = 100
        download_progress_bar?.visibility = View.GONE
        download_progress_bar?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(2))
        forInfoContainer?.addView(download_progress_bar)
    }

    /**
     * Fills the whole view and stays hidden until configureItem shows it for a downloaded, current
     * bucket.
     */
    private fun createStickersListView() {
        stikersListView = ListView(context)
        stikersListView?.setId(R.id.stickers_list_view)
        val flp = CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.MATCH_PARENT)

        stikersListView?.layoutParams = flp
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Fixes a left-to-right row layout even under right-to-left locales on API 17 and
            // above.
            stikersListView?.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        stikersListView?.setClickable(false)
        stikersListView?.setDivider(ContextCompat.getDrawable(context, R.color.color_dark_gray_full_trans))
        stikersListView?.visibility = View.GONE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Enables nested scrolling on API 21 and above so the list passes scroll events to
            // nested-scrolling parents.
            stikersListView?.isNestedScrollingEnabled = true
        }
        addView(stikersListView)

        stikersListView?.setOnScrollListener(object : AbsListView.OnScrollListener {
            // For example, moving from index 5 to 3 calls onLoadMore, while moving from 3 to 4
            // does not.
            private var mLastFirstVisibleItem: Int = 0

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // onLoadMore fires only when the first visible index goes down. The counter
                // starts at 0, so the first callback never fires it.
                if (mLastFirstVisibleItem > firstVisibleItem) {
                    delegate?.onLoadMore()
                }
                mLastFirstVisibleItem = firstVisibleItem
            }
        })
    }

    /**
     * Bucket name shown centred above the download row with a 12dp top margin.
     */
    private fun createTvStickerName() {
        tvStickerName = TextView(context)
        tvStickerName?.setId(R.id.bottom_sheet_sticker_image)
        val layoutTvStickerName = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutTvStickerName.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        layoutTvStickerName.topMargin = ScreenUtils.dpToPx(12)
        tvStickerName?.layoutParams = layoutTvStickerName
        tvStickerName?.setTextColor(ContextCompat.getColor(context, R.color.color_text_dark))
        tvStickerName?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        forInfoContainer?.addView(tvStickerName)
    }

    /**
     * Posts to the main handler so download observers and async callbacks can call it from any
     * thread; true shows only the button, false shows only the percentage and bar.
     */
    internal fun setDownloadAndProgressVisibility(showDownload: Boolean) {
        MainApplication.mainHandler.post(Runnable {
            if (showDownload) {
                if (download_progress != null) {
                    download_progress!!.setVisibility(View.GONE)
                }
                if (download_progress_bar != null) {
                    download_progress_bar!!.setVisibility(View.GONE)
                }
                if (download_btn != null) {
                    download_btn!!.setVisibility(View.VISIBLE)
                }
            } else {
                if (download_progress != null) {
                    download_progress!!.setVisibility(View.VISIBLE)
                }
                if (download_progress_bar != null) {
                    download_progress_bar!!.setVisibility(View.VISIBLE)
                }
                if (download_btn != null) {
                    download_btn!!.setVisibility(View.GONE)
                }
            }
        })
    }

    /**
     * Main entry point, also called again from onConfigurationChanged. With a null bucket it sets
     * _id to -1, leaves both child views as they are and only re-registers the receiver.
     */
    fun configureItem(bucket: StickerBucket?) {

        this._id = bucket?.id ?: -1
        this.bucket = bucket
        this.topPadding = delegate?.getContentPadding() ?: 0
        // Filled later inside the UI-thread runnable, not in this method body.
        val stickerRows: ArrayList<ArrayList<StickerItem>> = ArrayList()

        bucket?.let {

            // Downloaded and current buckets show the list; all other buckets, including outdated
            // downloaded ones, show the info panel.
            if (bucket.isDownloaded && !bucket.isOutdated) {
                if (scrollView != null) {
                    scrollView!!.visibility = View.GONE
                }
                if (stikersListView != null) {
                    stikersListView!!.visibility = View.VISIBLE
                }
                val submit = Runnable({
                    // Sticker boxes are read on the thread pool, and rows are built afterwards on
                    // the UI thread.
                    val stickerInfoes = ZangiEngine.getInstance().stickerService.getStickerBoxes(it.id)
                    context.runOnUiThread {

                        // Each box becomes one row, and each cell becomes one StickerItem with
                        // fields copied as listed below.
                        stickerInfoes.forEach {
                            val cells = it.cells
                            val list = ArrayList<StickerItem>()
                            cells.forEach {
                                val item = StickerItem()
                                item.title = it.name
                                item.price = it.startX
                                item.version = it.startY
                                item.pageCount = it.xCount
                                item.stickerId = it.yCount

                                list.add(item)
                                // The row list is added only after its last cell, so a box with 4
                                // cells adds one row after the fourth item, and a box with no
                                // cells adds no row.
                                if (list.size == cells.size) {
                                    stickerRows.add(list)
                                }
                            }
                        }
                        // A new adapter is built on every call, with this view as its delegate so
                        // taps come back through onStickerCilck.
                        val adapter = StickersAdapter(MainApplication.getMainContext(), stickerRows, ChatNavigator.Navigator.getActivityReference()?.get(), _id)
                        adapter.delegate = this@ChatSmileViewBottomAdapterItemForStickers
                        if (stikersListView != null) {
                            stikersListView!!.adapter = adapter
                        }
                        adapter.notifyDataSetChanged()
                    }
                })
                AsyncTask.THREAD_POOL_EXECUTOR.execute(submit)
            } else {

                // Path is stickersDir + id + densityName + "/preview.jpg"; an existing file is
                // loaded through imageLoader.
                val previewFile = File(CoreServiceImpl.stickersDir + bucket.id + densityName + "/preview.jpg")
                if (previewFile.exists() && previewFile.absolutePath.isNotEmpty()) {
                    imageLoader?.loadImage(previewFile.absolutePath, imageView, 0)
                } else {

                    // Otherwise the preview is requested, and the receiver registered at the end
                    // of this method shows it once the completion broadcast arrives.
                    ZangiEngine.getInstance().stickerService.downloadStickerFile(bucket.id.toString() + densityName, "preview.jpg", "", null, false)
                }
                tvStickerName?.text = bucket.name
                // Must equal bucketId in download events for the observers below to match. For
                // example, bucket 12 gives folder "12" plus the activity's density suffix and zip
                // "12.zip".
                val folderName = bucket.id.toString() + MediaUtils.getDensityFolder(ChatNavigator.Navigator.getActivityReference()?.get())
                val zipName = bucket.id.toString() + ".zip"


                // Only an event for this folder with completed false restores the download button;
                // completed events change nothing here.
                NotificationCenter.addObserver(this, NotificationCenter.EventType.STICKER_DOWNLOAD_COMPLETE, object : Function1<Any?, Unit> {
                    override fun invoke(event: Any?) {

                        var e: StickerServiceImpl.StickerDownloadEvent = event as StickerServiceImpl.StickerDownloadEvent

                        if (!e.completed && e.bucketId == folderName) {
                            setDownloadAndProgressVisibility(true)
                        }
                    }
                })

                NotificationCenter.addObserver(this, NotificationCenter.EventType.STICKER_DOWNLOAD_PROGRESS, object : Function1<Any?, Unit> {
                    override fun invoke(event: Any?) {
                        var e: StickerServiceImpl.StickerDownloadEvent = event as StickerServiceImpl.StickerDownloadEvent
                        if (folderName == e.bucketId) {
                            // Same two-digit percentage format as in the button listener.
                            val mstring = java.lang.String.format(Locale.getDefault(), "%2d%%", e.progress)

                            // The views only move forward: with the bar at 40, an event of 35 is
                            // ignored and an event of 60 shows "60%".
                            if ((download_progress_bar?.progress ?: 0) < e.progress) {
                                if (download_progress != null) {
                                    download_progress!!.setText(mstring)
                                }
                                if (download_progress_bar != null) {
                                    download_progress_bar!!.setProgress(e.progress.toInt())
                                }
                            }
                            // Every event for this folder switches to the progress state, even
                            // when the value above was ignored.
                            setDownloadAndProgressVisibility(false)
                        }
                    }
                })
                // The button listener is rebuilt on each call with the current folder, zip name
                // and bucket.
                download_btn?.setOnClickListener(DownloadButtonClickListener(this, folderName, zipName, bucket))
                if (scrollView != null) {
                    scrollView!!.visibility = View.VISIBLE
                }
                if (stikersListView != null) {
                    stikersListView!!.visibility = View.GONE
                }
            }
        }


        // Unregistering first leaves at most one receiver, bound to whichever activity is current
        // now.
        unregisterStickerReceiver()
        registerStickerReceiver()
    }

    /**
     * Reacts to any completed "preview.jpg" broadcast, then decodes the preview of the bucket
     * stored at receive time if the file exists.
     */
    private fun registerStickerReceiver() {
        stickerDownloadReciver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {

                val isDownloadComplite = intent.getBooleanExtra("download_complite", false)
                val stickerName = intent.getStringExtra("fileName")

                if (isDownloadComplite && "preview.jpg" == stickerName) {
                    val imgFile = File(CoreServiceImpl.stickersDir + "" + bucket?.id + densityName + "/" + "preview.jpg")
                    if (imgFile.exists()) {
                        val myBitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                        imageView?.setImageBitmap(myBitmap)
                    }
                }
            }
        }
        // The receiver is registered on the current activity and unregistered from that activity
        // in onDetachedFromWindow; onAttachedToWindow registers it again.
        ChatNavigator.Navigator.getActivityReference()?.get()?.registerReceiver(stickerDownloadReciver, IntentFilter(AppConstants.stickerDownloadBroadcastAction))
    }


    /**
     * Only the padding observer is re-added here; the download observers return only when
     * configureItem runs again. The receiver is registered when a bucket is set and none is
     * registered yet.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addObservers()
        if (bucket != null && stickerDownloadReciver == null) {
            registerStickerReceiver()
        }
    }

    /**
     * Rebuilds the current state from the stored bucket before the superclass handles the change.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        configureItem(bucket)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Drops the receiver and every NotificationCenter observer of this view, including the
     * download observers added in configureItem.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        unregisterStickerReceiver()
        NotificationCenter.removeObserver(this)
    }

    /**
     * The field is cleared before unregistering, so it ends up null even when no activity
     * reference is available.
     */
    private fun unregisterStickerReceiver() {
        val receiver = stickerDownloadReciver ?: return
        stickerDownloadReciver = null
        ChatNavigator.Navigator.getActivityReference()?.get()?.unregisterReceiver(receiver)
    }
}
