/*
 * Shows one sticker message in a conversation list and keeps the sticker's pixel size so the
 * bubble can be sized around it. updateItem must run first. It stores the message, picks the image
 * source through loadSticker, sets the date paddings and attaches the click listeners. onMeasure
 * then builds the bubble size from stickerWidth, stickerHeight, the date text and the padding
 * fields, and stores it in baseItemWidth and baseItemHeight. onLayout reads those values to place
 * the image, the optional centered progress bar, the date and the outgoing status view. Both
 * measure and layout dereference message with !!, so they fail if updateItem has not run.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.StickerMarketActivity
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.ConversationMessageHelper

/**
 * When isHideSticker is true, no image view is created, stickerImage stays null, and every
 * stickerImage?. call below does nothing.
 */
class StickerItem(context: Context, isHideSticker: Boolean) : BaseItem(context) {
    /**
     * Minimum bubble width set through setContactNameWith. onMeasure raises the bubble to it,
     * capped at getDefaultBubbleWidth(), and writes the capped value back here.
     */
    private var contactNameWith = 0
    /**
     * Side of the square progress bar, which onLayout centers in the bubble.
     */
    private val progressBarSize: Int = dpToPx(32)
    private var stickerLeftPadding = dpToPx(3)
    private var stickerRightPadding = dpToPx(3)
    private var stickerTopPadding = dpToPx(5)
    private var stickerBottomPadding = dpToPx(5)
    private var stickerImage: ImageView? = null
    /**
     * Created only through the progressBar getter. onMeasure and onLayout read mProgressBar's
     * visibility directly, so a bar that was never created is not created just to be measured.
     */
    private var mProgressBar: ProgressBar? = null
    /**
     * stickerHeight and stickerWidth are written by loadSticker and read by onMeasure (image size
     * and bubble width) and onLayout (image bottom edge).
     */
    private var stickerHeight = 0
    private var stickerWidth = 0

    init {
        if (!isHideSticker) {
            createStickerImage()
        }
    }

    /**
     * The bar starts GONE. addView(progressBar) goes through the getter, which already sees a
     * non-null mProgressBar and returns it without calling this method again.
     */
    private fun createProgressBar() {
        mProgressBar = ProgressBar(context)
        mProgressBar!!.id = R.id.incoming_sticker_progress_bar
        mProgressBar?.visibility = GONE
        addView(progressBar)
    }

    /**
     * FIT_CENTER scales the sticker inside whatever bounds onLayout gives the view, keeping its
     * aspect ratio.
     */
    private fun createStickerImage() {
        stickerImage = ImageView(context)
        stickerImage!!.id = R.id.sticker_image_view
        val params = LinearLayout.LayoutParams(org.jetbrains.anko.wrapContent, org.jetbrains.anko.wrapContent)
        stickerImage!!.layoutParams = params
        stickerImage!!.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(stickerImage)
    }

    /**
     * Lazily creates the bar on first access, for example when an incoming sticker hands it to
     * loadStickerOptions. The throw cannot trigger right after createProgressBar, which assigns
     * mProgressBar.
     */
    private val progressBar: ProgressBar
        get() {
            if (mProgressBar == null) {
                createProgressBar()
            }
            return mProgressBar ?: throw NullPointerException()
        }

    /**
     * Chooses the image source from direction, download state and bucketId range, and records the
     * size to reserve. Most branches first take the sticker_loading drawable's size and replace it
     * only when the real options report a positive height and width. Example: 2005 uses
     * textMeasureHelper, 1500 uses imageHelper by msgInfo, and 0 tries stickerMap and then
     * fileHelper. Ids from 1 to 999 match no branch, so the image and both sizes keep the values
     * from the previous bind.
     */
    private fun loadSticker(msg: ZangiMessage, helper: ConversationMessageHelper?) {
        var stickerOptions: BitmapFactory.Options? = null
        var bucketId = 0
        // If the file info is missing or its id is not a number, bucketId stays 0 and the
        // bucket-0 path runs.
        try {
            val fileInfo = helper!!.stickerService.getStickerFileInfo(msg.msgInfo)
            bucketId = fileInfo!!.id.toInt()
        } catch (ignore: Exception) {
        }
        if (msg.isIncoming) {
            // An incoming sticker that still needs downloading starts the download and shows the
            // loading placeholder with its size until the sticker arrives.
            if (msg.isNeedToDownload) {
                // The download call builds its name from the first argument; the default lookup
                // above stays as it was if this throws.
                val fileInfo = helper!!.stickerService.getStickerFileInfo(msg.msgInfo)
                // The first argument is the bucket's folder for this device's density.
                helper!!.stickerService.downloadSticker(fileInfo?.id + MediaUtils.getDensityFolder(MainApplication.getMainContext()), fileInfo?.getFileName(true), msg.msgId)
                // The bubble reserves the loading drawable's size while the download runs.
                val loadingOptions = helper!!.fileHelper?.getDrawableOptions(R.drawable.sticker_loading)
                stickerHeight = loadingOptions?.outHeight ?: 0
                stickerWidth = loadingOptions?.outWidth ?: 0
                stickerImage?.setImageResource(R.drawable.sticker_loading)
            } else {
                if (bucketId >= 2000) {
                    val loadingOptions = helper!!.textMeasureHelper?.getDrawableOptions(R.drawable.sticker_loading)
                    stickerHeight = loadingOptions?.outHeight ?: 0
                    stickerWidth = loadingOptions?.outWidth ?: 0
                    // Passing the progressBar getter creates the bar on first use. The outgoing
                    // branch passes null, so outgoing stickers never get one.
                    stickerOptions = helper!!.textMeasureHelper?.loadStickerOptions(progressBar, msg, stickerImage, R.drawable.sticker_loading)
                    if (stickerOptions != null && stickerOptions.outHeight > 0 && stickerOptions.outWidth > 0) {
                        stickerHeight = stickerOptions.outHeight
                        stickerWidth = stickerOptions.outWidth
                    }
                } else if (bucketId >= 1000) {
                    // For ids from 1000 to 1999, options and image both come straight from
                    // msgInfo. A null options result leaves both sizes at 0.
                    stickerOptions = helper!!.imageHelper?.getOptions(msg.msgInfo)
                    stickerHeight = stickerOptions?.outHeight ?: 0
                    stickerWidth = stickerOptions?.outWidth ?: 0
                    helper!!.imageHelper?.loadImage(msg.msgInfo, stickerImage, 0)
                } else if (bucketId == 0) {
                    // A missing imageHelper throws here; this lookup is outside the try above, so
                    // the exception is not caught.
                    val imageLoader = helper!!.imageHelper ?: throw  NullPointerException()
                    // stickerMap maps msgInfo to a local path. A cached path is measured and
                    // loaded directly, skipping the loading placeholder.
                    if (imageLoader.stickerMap.containsKey(msg.msgInfo)) {
                        val path = helper!!.imageHelper!!.stickerMap[msg.msgInfo]
                        stickerOptions = helper!!.imageHelper?.getOptions(path)
                        stickerHeight = stickerOptions?.outHeight ?: 0
                        stickerWidth = stickerOptions?.outWidth ?: 0
                        helper!!.imageHelper!!.loadImage(path, stickerImage, 0)
                    } else {
                        // No cached path: reserve the loading drawable's size and let fileHelper
                        // load it, keeping the real size only if both dimensions are positive.
                        val loadingOptions = helper!!.fileHelper?.getDrawableOptions(R.drawable.sticker_loading)
                        stickerHeight = loadingOptions?.outHeight ?: 0
                        stickerWidth = loadingOptions?.outWidth ?: 0
                        stickerOptions = helper!!.fileHelper?.loadStickerOptions(progressBar, msg, stickerImage, R.drawable.sticker_loading)
                        if (stickerOptions != null && stickerOptions.outHeight > 0 && stickerOptions.outWidth > 0) {
                            stickerHeight = stickerOptions.outHeight
                            stickerWidth = stickerOptions.outWidth
                        }
                    }
                }
            }
        } else {

            // Outgoing messages use the same id ranges but skip the download check, since
            // isNeedToDownload is only consulted for incoming ones.
            if (bucketId >= 2000) {
                val loadingOptions = helper!!.textMeasureHelper?.getDrawableOptions(R.drawable.sticker_loading)
                stickerHeight = loadingOptions?.outHeight ?: 0
                stickerWidth = loadingOptions?.outWidth ?: 0
                stickerOptions = helper!!.textMeasureHelper?.loadStickerOptions(null, msg, stickerImage, R.drawable.sticker_loading)
                if (stickerOptions != null && stickerOptions.outHeight > 0 && stickerOptions.outWidth > 0) {
                    stickerHeight = stickerOptions.outHeight
                    stickerWidth = stickerOptions.outWidth
                }
            } else if (bucketId >= 1000) {
                stickerHeight = helper!!.imageHelper?.getOptions(msg.msgInfo)!!.outHeight
                stickerWidth = helper!!.imageHelper?.getOptions(msg.msgInfo)!!.outWidth
                helper!!.imageHelper?.loadImage(msg.msgInfo, stickerImage, 0)
            } else if (bucketId == 0) {
                // An empty msgInfo skips the map lookup and goes straight to the fileHelper
                // fallback below.
                val msgInfo = msg.msgInfo
                if (!TextUtils.isEmpty(msgInfo)) {
                    if (helper!!.imageHelper!!.stickerMap.containsKey(msgInfo)) {
                        val path = helper!!.imageHelper!!.stickerMap[msgInfo]
                        stickerHeight = helper!!.imageHelper?.getOptions(path)!!.outHeight
                        stickerWidth = helper!!.imageHelper?.getOptions(path)!!.outWidth
                        helper!!.imageHelper!!.loadImage(path, stickerImage, 0)
                        // Returning here skips the fallback, which would otherwise reset the size
                        // to the loading drawable's.
                        return
                    }
                }
                val loadingOptions = helper!!.fileHelper?.getDrawableOptions(R.drawable.sticker_loading)
                stickerHeight = loadingOptions?.outHeight ?: 0
                stickerWidth = loadingOptions?.outWidth ?: 0
                stickerOptions = helper!!.fileHelper?.loadStickerOptions(null, msg, stickerImage, R.drawable.sticker_loading)
                if (stickerOptions != null && stickerOptions.outHeight > 0 && stickerOptions.outWidth > 0) {
                    stickerHeight = stickerOptions.outHeight
                    stickerWidth = stickerOptions.outWidth
                }
            }

        }

    }

    /**
     * Runs on every updateItem. Each setOn…Listener call replaces the previous listener, so a
     * recycled view does not keep handlers bound to an old position or message.
     */
    private fun makeClickListeners(position: Int, baseView: ConversationItemView, msg: ZangiMessage?, helper: ConversationMessageHelper?) {

        this.setOnClickListener {
            delegate?.bubbleClick(position, baseView, msg)
        }

        this.setOnLongClickListener (OnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        })

        // Outgoing stickers: tapping the image does the same as tapping the bubble.
        if (!msg!!.isIncoming) {
            stickerImage?.setOnClickListener {
                delegate?.bubbleClick(position, baseView, msg)
            }
        } else {
            stickerImage?.setOnClickListener {
                // In selection mode a tap toggles selection instead of opening anything.
                if (baseView.isInSelectedMode()) {
                    delegate?.itemsOnClickFunctionality(position, baseView)
                    return@setOnClickListener
                }
                val fileInfo = helper!!.stickerService.getStickerFileInfo(msg.msgInfo)
                // Ids that are missing, non-numeric or below 2000 act as bubble clicks. For
                // example, "1500" and "abc" (read as 0) both reach bubbleClick.
                if (fileInfo == null || (fileInfo.id.toIntOrNull() ?: 0) < 2000) {
                    delegate?.bubbleClick(position, baseView, msg)
                    return@setOnClickListener
                }
                // For ids of 2000 or more, the sticker market opens only when isBucketAvailable
                // reports the bucket's file as absent.
                val stickerExist = helper!!.stickerService.isBucketAvailable(fileInfo.getFileName(true))
                if (!stickerExist) {
                    showDownloadStickerScreen(msg)
                } else {
                    delegate?.bubbleClick(position, baseView, msg)
                }

            }
        }

        // Returning true consumes the long press, so no click fires after it.
        stickerImage?.setOnLongClickListener(OnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        })

    }

    /**
     * When the network service is not active, the method only shows a toast. Otherwise it stores
     * the bucket id under stickersGroupIdKey before starting StickerMarketActivity.
     */
    private fun showDownloadStickerScreen(msg: ZangiMessage?) {
        val zangiEngine = ZangiEngine.getInstance()
        val networkService = zangiEngine.networkService
        if (networkService.isActive) {
            val context = MainApplication.getMainContext()
            val msgInfo = msg?.msgInfo
            // the bucket id is the part of msgInfo before the first underscore
            val msgInfoParts = msgInfo!!.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Example: msgInfo "2005_7" splits to ["2005", "7"], giving 2005. A non-numeric first
            // part makes toInt throw NumberFormatException.
            val bucketId = msgInfoParts[0].toInt()
            ZangiEngine.getInstance().configurationService.putInt(AppConstants.stickersGroupIdKey, bucketId)
            val intent = Intent(context, StickerMarketActivity::class.java)
            // The context here is the application context, not an Activity, so Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } else {
            BaseScreenFragment.showToastById(MainApplication.getMainContext(), R.string.not_connected_system_error)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        // The image spans the bubble width minus side paddings, from the top padding down to
        // stickerHeight plus the bottom padding. Example: stickerHeight 200 with a 10 px padding
        // gives top 10 and bottom 210.
        stickerImage?.layout(stickerLeftPadding, stickerTopPadding, baseItemWidth - stickerRightPadding, stickerHeight + stickerBottomPadding)
        if (mProgressBar?.visibility == VISIBLE) {
            // Centers the bar. Example: baseItemWidth 240 and size 64 give left (240 - 64) / 2 =
            // 88.
            val left = (baseItemWidth - progressBarSize) / 2
            val top = (baseItemHeight - progressBarSize) / 2
            progressBar.layout(left, top, left + progressBarSize, progressBarSize + top)
        }
        val dateBottom: Int
        val dateRight: Int
        val dateTop: Int
        val dateLeft: Int
        val msg = message
        // With no reply, an incoming date sits at the start side (7dp in LTR, the right edge in
        // RTL) and an outgoing date sits at the end side. Every branch puts the date's bottom at
        // height - timeBottomPadding.
        if (msg?.replyMessage == null) {
            if (msg?.isIncoming!!) {
                if (isRTL) {
                    dateLeft = width - messageDate.measuredWidth - timeRightPadding
                    dateTop = height - messageDate.measuredHeight - timeBottomPadding
                    dateRight = dateLeft + messageDate.measuredWidth
                    dateBottom = height - timeBottomPadding
                } else {
                    dateLeft = dpToPx(7)
                    dateTop = height - messageDate.measuredHeight - timeBottomPadding
                    dateRight = dpToPx(7) + messageDate.measuredWidth
                    dateBottom = height - timeBottomPadding
                }
            } else {
                if (isRTL) {
                    dateLeft = dpToPx(3)
                    dateTop = height - messageDate.measuredHeight - timeBottomPadding
                    dateRight = dateLeft + messageDate.measuredWidth + dpToPx(3)
                    dateBottom = height - timeBottomPadding
                    // In RTL the status view's right edge sits just past the date's width plus the
                    // inset and 3dp, with a width of getLoadingViewWidth().
                    mLoadingView?.layout(
                        messageDate.measuredWidth + loadingViewInset() + dpToPx(3) - getLoadingViewWidth(),
                        height - timeBottomPadding - messageDate.measuredHeight + loadingViewInset(),
                        messageDate.measuredWidth + loadingViewInset() + dpToPx(3),
                        height - timeBottomPadding - loadingViewInset()
                    )
                } else {
                    dateLeft = width - messageDate.measuredWidth - timeRightPadding
                    dateTop = height - messageDate.measuredHeight - timeBottomPadding
                    dateRight = dateLeft + messageDate.measuredWidth
                    dateBottom = height - timeBottomPadding
                    // In LTR the status view is a square the height of the date, inset on every
                    // side, ending timeRightPadding from baseItemWidth.
                    mLoadingView?.layout(
                        baseItemWidth - timeRightPadding - messageDate.measuredHeight + loadingViewInset(),
                        height - timeBottomPadding - messageDate.measuredHeight + loadingViewInset(),
                        baseItemWidth - timeRightPadding - loadingViewInset(),
                        height - timeBottomPadding - loadingViewInset()
                    )
                }
            }
        } else {
            // Replies put the date at the bottom right whatever the direction or text layout.
            dateLeft = width - messageDate.measuredWidth - timeRightPadding
            dateTop = height - messageDate.measuredHeight - timeBottomPadding
            dateRight = width - timeRightPadding
            dateBottom = height - timeBottomPadding
            // The status view is placed only for outgoing replies whose view exists and is
            // visible.
            if (!msg?.isIncoming!! && mLoadingView != null && mLoadingView!!.visibility == VISIBLE) {
                loadingView.layout(
                    width - timeRightPadding - messageDate.measuredHeight, height - timeBottomPadding - messageDate.measuredHeight,
                    width - timeRightPadding, height - timeBottomPadding
                )
            }
        }
        messageDate.layout(dateLeft, dateTop, dateRight, dateBottom)
    }

    /**
     * The incoming specs are ignored. Height = top and bottom padding + stickerHeight + date text
     * height + timeBottomPadding; example: 10 + 10 + 200 + 30 + 2 = 252.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var itemHeight = stickerTopPadding + stickerBottomPadding
        // The raw pixel sizes are passed as specs; with no mode bits set they read as UNSPECIFIED
        // with that size.
        stickerImage?.measure(stickerWidth, stickerHeight)
        itemHeight += stickerHeight
        val msg = message
        if (!msg?.isIncoming!!) {
            if (mLoadingView != null && mLoadingView!!.visibility == VISIBLE) {
                mLoadingView?.measure(getLoadingViewWidth(), getLoadingViewWidth())
            }
        }
        if (mProgressBar?.visibility == VISIBLE) {
            progressBar.measure(progressBarSize, progressBarSize)
        }

        // The date may be at most its text width plus the gap left for the status drawable, and
        // exactly its text height tall.
        messageDate.measure(
            MeasureSpec.makeMeasureSpec(messageDate.getTextWidthPaint() + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(messageDate.getTextHeightPaint(), MeasureSpec.EXACTLY)
        )

        itemHeight += messageDate.getTextHeightPaint() + timeBottomPadding

        var bubbleWidth = stickerWidth
        // Narrow stickers get a 20dp margin. Example: with dpToPx(20) = 40, a width of 200 becomes
        // 240, while 220 stays 220.
        if (bubbleWidth < 220) {
            bubbleWidth += dpToPx(20)
        }

        // Reply bubbles are at least half the default bubble width, leaving room for the quoted
        // content.
        if (msg?.replyMessage != null) {
            if (bubbleWidth < getDefaultBubbleWidth() / 2) {
                bubbleWidth = getDefaultBubbleWidth() / 2
            }
        }

        baseItemWidth = bubbleWidth
        // Example: a bubble of 240, a name width of 300 and a default of 600 give 300; a name
        // width of 800 is capped to 600.
        if (baseItemWidth<this.contactNameWith){
            if (contactNameWith > getDefaultBubbleWidth()){
                contactNameWith = getDefaultBubbleWidth()
            }
            baseItemWidth =this.contactNameWith
        }

        // onLayout reads these stored values rather than the measured dimensions.
        baseItemHeight = itemHeight
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * Takes effect at the next measure pass.
     */
    fun setContactNameWith(contactNameWith: Int) {
        this.contactNameWith = contactNameWith
    }

    /**
     * Binds a message to this reused view. It sets the message, status, sticker source, date text
     * and paddings, then reattaches the listeners for this position. onMeasure and onLayout read
     * the paddings set here on the next pass.
     */
    fun updateItem(message: ZangiMessage, itemOrderNumber: Int, conversationAdapterHelper: ConversationMessageHelper, isLast: Boolean, baseView: ConversationItemView) {
        this.message = message
        lastMessage = isLast
        loadSticker(message, conversationAdapterHelper)
        messageDate.text = getDate(message)
        conversationAdapterHelper.applyItemAlpha(message, baseView)
        if (message.replyMessage != null) {
            // Reply bubbles pin the date text to the top and take their bottom padding from a
            // dimension resource; others use 1dp.
            messageDate.gravity = Gravity.TOP
            timeBottomPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding)?:0
        } else {
            timeBottomPadding = dpToPx(1)
        }
        // Outgoing messages use their own end padding plus a left gap for the status drawable,
        // which the date's width spec in onMeasure includes. Incoming messages get no gap.
        if (!message.isIncoming) {
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding)?:0
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding)?:0
        } else {
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding)?:0
            timeRightDrawableLeftPadding = 0
        }
        setMessageStatus()
        makeClickListeners(itemOrderNumber, baseView, message, conversationAdapterHelper)
    }
}
