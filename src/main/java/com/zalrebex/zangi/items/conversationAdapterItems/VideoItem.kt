/*
 * Renders one video message in a conversation list: a rounded thumbnail, overlay icons centred on
 * it, size labels under the icons, optional linkified caption text below the image, and a date,
 * loading view or info text in the bottom-right corner. updateItem binds a ZangiMessage, sets
 * click listeners and chooses the transfer state from msgStatus. onMeasure then computes
 * baseItemWidth and baseItemHeight and measures only the visible children. onLayout places
 * children using those fields and the canShowBackground flag that onMeasure sets. Both passes
 * dereference message with !!, so updateItem must run before the view is measured.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Layout
import android.text.Spannable
import android.text.StaticLayout
import android.text.TextUtils
import android.text.util.Linkify
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.media.MediaRequestManager
import com.zalrebex.zangi.listeners.LinkClickListener
import com.zalrebex.zangi.utils.ClickableLinkMovement
import com.zalrebex.zangi.utils.ConversationMessageHelper
import com.zalrebex.zangi.utils.ScreenUtils

class VideoItem : BaseMediaView {
    /**
     * StaticLayouts built during onMeasure only to get the wrapped width and height of the caption
     * and info text; the shown code reads nothing else from them.
     */
    private var descriptionLayout: StaticLayout? = null
    private var infoTextLayout: StaticLayout? = null
    /**
     * Backing field for the lazily created caption view; code that must not create it checks this
     * nullable field with ?. instead of going through the linkDescription getter.
     */
    private var mLinkDescription: TextView? = null

    /**
     * Caption paddings and the size-label margin are pixel offsets read once from dimension
     * resources, falling back to 0 when resources are null.
     */
    private val descriptionLeftPadding: Int
    private val descriptionTopPadding: Int
    private val descriptionRightPadding: Int
    private var descriptionBottomPadding: Int
    private val textSizeTopMargin: Int

    /**
     * Set in updateItem by SmileGetterItem.parseEmojisResult; true switches the caption to marquee
     * ellipsizing instead of END.
     */
    private var isEmojy: Boolean = false

    /**
     * Creates and attaches the caption TextView on first access, so messages without text never
     * add it to the hierarchy.
     */
    private val linkDescription: TextView
        get() {
            if (mLinkDescription == null) {
                createLinkDescription()
            }
            return mLinkDescription!!
        }

    /**
     * When initViews is false the view configures its own icon size, play and cancel drawables,
     * and creates the thumbnail; with true, none of these run here.
     */
    constructor(context: Context, initViews: Boolean) : super(context) {

        descriptionLeftPadding = if (context.resources != null) context.resources.getDimensionPixelOffset(R.dimen.link_description_left_padding) else 0
        descriptionTopPadding = if (context.resources != null) context.resources.getDimensionPixelOffset(R.dimen.link_description_top_padding) else 0
        descriptionRightPadding = if (context.resources != null) context.resources.getDimensionPixelOffset(R.dimen.link_description_right_padding) else 0
        descriptionBottomPadding = if (context.resources != null) context.resources.getDimensionPixelOffset(R.dimen.link_description_bottom_padding) else 0
        textSizeTopMargin = if (context.resources != null) context.resources.getDimensionPixelOffset(R.dimen.upload_download_text_size_top_margin) else 0
        if (!initViews) {
            setIconsWidthHeight(if (context.resources != null) context.resources.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) else 0)
            setPlayButtonId(R.drawable.play_button)
            setCancelButtonId(R.drawable.cancel_media_button)
            createMediaImage()
        }
    }

    /**
     * Wraps the caption at the given width with normal alignment, line spacing multiplier 1 and no
     * extra spacing; always returns true, and callers ignore the result.
     */
    private fun createDescriptionLayout(width: Int): Boolean {
        descriptionLayout = StaticLayout(linkDescription.text, 0, linkDescription.text.length, linkDescription.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        return true
    }

    /**
     * Same wrapping for the info text; the length falls back to 0 when mInfoMediaText is null.
     */
    private fun createInfoTextLayout(width: Int): Boolean {
        infoTextLayout = StaticLayout(mInfoMediaText?.text, 0, mInfoMediaText?.text?.length ?: 0, mInfoMediaText?.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        return true
    }

    private fun createLinkDescription() {
        mLinkDescription = TextView(context)
        mLinkDescription?.id = R.id.link_description

        mLinkDescription?.maxWidth = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_max_width) ?: 0

        // Text size is applied in raw pixels from the dimension, which already converts density,
        // so the size is not scaled twice.
        mLinkDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, (MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.incoming_outgoing_text_size)?.toFloat())?:0f)
        mLinkDescription?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))

        mLinkDescription?.ellipsize = TextUtils.TruncateAt.END
        // mLinkDescription is already set at this point, so the getter returns it directly instead
        // of calling this method again.
        addView(linkDescription)
    }

    private fun createMediaImage() {
        // CENTER_CROP fills the fixed box that onMeasure gives the image, cropping video
        // thumbnails whose aspect ratio differs.
        val imageView = ConversationItemImageView(context)
        imageView.setCornerRadius(imageCornerRadius())
        mediaImage = imageView
        mediaImage?.id = R.id.video_row_image_view
        mediaImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(mediaImage)
    }

    /**
     * Called on every updateItem, replacing earlier listeners so each one captures the current
     * position and message.
     */
    private fun makeClickListeners(position: Int, conversationItemView: ConversationItemView, message: ZangiMessage) {
        cancelMediaButton.setOnClickListener {
            // In selection mode the cancel button only toggles selection, like a bubble tap.
            if (conversationItemView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, conversationItemView)
            } else {
                MediaRequestManager.getInstance().cancelRequest(null)
                // Status -5 is stored and the canceled state shown only when resetFileTransferId
                // reports success; updateItem later treats any status <= -5 (except -6, which it
                // checks first) as canceled.
                val i = ZangiEngine.getInstance().messagingService.resetFileTransferId(message)
                if (i) {
                    message.setStatus(-5)
                    ZangiEngine.getInstance().storageService.updateMessage(message)
                    BaseMediaView.showMediaCanceled(message, this@VideoItem)
                }
            }
        }

        setOnClickListener { delegate?.bubbleClick(position, conversationItemView, message) }

        // Returning true consumes the long press, so no click fires after it.
        setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, conversationItemView);
            true
        }
        mediaImage?.setOnClickListener {
            delegate?.mediaImageClick(position, conversationItemView, message, it)
        }

        mediaImage?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, conversationItemView);
            true
        }

        // Reload downloads incoming media again and re-uploads outgoing media, unless selection
        // mode is active.
        reloadMediaButton.setOnClickListener {
            if (conversationItemView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, conversationItemView)
            } else {
                if (message.isIncoming) {
                    downloadMessage(message)
                } else {
                    uploadMessage(message)
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The image spans from imageLeftPadding to baseItemWidth - imageRightPadding, and from
        // imageTopPadding down to imageHeight, so baseItemWidth from onMeasure must already be
        // set.
        mediaImage?.layout(imageLeftPadding, imageTopPadding, baseItemWidth - imageRightPadding, imageHeight)
        // All overlay icons share one square centred on the image; for example, baseItemWidth 300,
        // imageRightPadding 10, imageHeight 200 and iconsWidthHeight 48 give centreX 145 and a box
        // from (121, 76) to (169, 124).
        val centreX = (baseItemWidth - imageRightPadding) / 2
        val centreY = imageHeight / 2
        var cWidth = centreX - iconsWidthHeight / 2
        var cHeight = centreY - iconsWidthHeight / 2
        var cRight = cWidth + iconsWidthHeight
        var cBottom = cHeight + iconsWidthHeight
        // Only visible overlays are placed; hidden ones keep their old bounds.
        if (mReloadMediaButton?.visibility == FrameLayout.VISIBLE) {
            reloadMediaButton.layout(cWidth, cHeight, cRight, cBottom)
        }
        if (mPlayMediaButton?.visibility == FrameLayout.VISIBLE) {
            playMediaButton.layout(cWidth, cHeight, cRight, cBottom)
        }

        if (mCancelMediaButton?.visibility == FrameLayout.VISIBLE) {
            cancelMediaButton.layout(cWidth, cHeight, cRight, cBottom)
        }

        if (mMediaProgressBar?.visibility == FrameLayout.VISIBLE) {
            mediaProgressBar.layout(cWidth, cHeight, cRight, cBottom)
        }

        if (mGifMediaButton?.visibility == FrameLayout.VISIBLE) {
            gifMediaButton.layout(cWidth, cHeight, cRight, cBottom)
        }

        // Both size labels sit below the centred icon
        if (mUploadDownloadTextSize?.visibility == FrameLayout.VISIBLE) {
            // The label is centred on centreX using its measured width; with centreX 145 and width
            // 60 it runs from 115 to 175, starting textSizeTopMargin below the icon box.
            val textLeft = centreX - uploadDownloadTextSize.measuredWidth / 2
            val textTop = cBottom + textSizeTopMargin
            val textRight = textLeft + uploadDownloadTextSize.measuredWidth
            val textBottom = textTop + uploadDownloadTextSize.measuredHeight
            uploadDownloadTextSize.layout(textLeft, textTop, textRight, textBottom)
        }

        if (mTextSize?.visibility == FrameLayout.VISIBLE) {
            val textLeft = centreX - textSize.measuredWidth / 2
            val textTop = cBottom + textSizeTopMargin
            val textRight = textLeft + textSize.measuredWidth
            val textBottom = textTop + textSize.measuredHeight
            textSize.layout(textLeft, textTop, textRight, textBottom)
        }

        // The caption sits under the image and spans the item width minus side paddings; its
        // bottom padding is included in its bounds.
        if (mLinkDescription?.visibility == TextView.VISIBLE) {
            val cLeft = descriptionLeftPadding
            val cTop = imageHeight + descriptionTopPadding
            val cRigh = baseItemWidth - descriptionRightPadding
            val cBottom = cTop + linkDescription.measuredHeight + descriptionBottomPadding
            linkDescription.layout(cLeft, cTop, cRigh, cBottom)
        }

        // An outgoing message showing info text (such as the compression status) puts that text at
        // the image's bottom-right corner in place of the date and returns early, so the date is
        // neither laid out nor brought to front.
        if (!message!!.isIncoming && mInfoMediaText?.visibility == TextView.VISIBLE && !TextUtils.isEmpty(mInfoMediaText?.text)) {
            mLoadingView?.visibility = View.GONE
            if (mLinkDescription?.visibility == TextView.VISIBLE) {
                // With a caption, the box starts 10dp above imageHeight minus the date height and
                // is 5dp taller than the date; without one it ends exactly 5dp above imageHeight.
                cHeight = imageHeight - messageDate.measuredHeight - dpToPx(10)
                cWidth = measuredWidth - infoMediaText.measuredWidth - dpToPx(5)
                cRight = cWidth + infoMediaText.measuredWidth
                cBottom = cHeight + messageDate.measuredHeight + dpToPx(5)
                infoMediaText.layout(cWidth, cHeight, cRight, cBottom)
                return
            } else {
                cHeight = imageHeight - messageDate.measuredHeight - dpToPx(5)
                cWidth = measuredWidth - infoMediaText.measuredWidth - dpToPx(5)
                cRight = cWidth + infoMediaText.measuredWidth
                cBottom = cHeight + messageDate.measuredHeight
                infoMediaText.layout(cWidth, cHeight, cRight, cBottom)
                return
            }
        } else if (messageDate.canShowBackground) {
            cHeight = measuredHeight - messageDate.measuredHeight - dpToPx(5)
            cWidth = measuredWidth - messageDate.measuredWidth - dpToPx(5)
            cRight = cWidth + messageDate.measuredWidth
            cBottom = cHeight + messageDate.measuredHeight
            messageDate.layout(cWidth, cHeight, cRight, cBottom)

            if (mLoadingView?.visibility == RelativeLayout.VISIBLE) {
                // The loading view is a box inset by loadingViewInset() on the left and right
                // inside a strip one date-height wide at the right edge, shrunk vertically by the
                // date background padding plus 1dp on each side so it stays inside the date's
                // background.
                cWidth = measuredWidth - timeRightPadding - messageDate.measuredHeight + loadingViewInset()
                cHeight += dateBackgroundTopBottomPadding + dpToPx(1)
                cRight = measuredWidth - timeRightPadding - loadingViewInset()
                cBottom = cHeight + messageDate.measuredHeight - 2 * (dateBackgroundTopBottomPadding + dpToPx(1))
                loadingView.layout(cWidth, cHeight, cRight, cBottom)
                mLoadingView?.bringToFront()
            }
        } else {
            // With a caption, the date sits below it on the bubble, offset by timeRightPadding and
            // timeBottomPadding from the corner.
            cHeight = measuredHeight - messageDate.measuredHeight - timeBottomPadding
            cWidth = measuredWidth - messageDate.measuredWidth - timeRightPadding
            cRight = cWidth + messageDate.measuredWidth
            cBottom = cHeight + messageDate.measuredHeight
            messageDate.layout(cWidth, cHeight, cRight, cBottom)

            if (mLoadingView?.visibility == RelativeLayout.VISIBLE) {
                // The loading view becomes a square of side date height minus twice
                // loadingViewInset(), placed in the corner to the right of the date text.
                cHeight = measuredHeight - timeBottomPadding - messageDate.measuredHeight + loadingViewInset()
                cWidth = measuredWidth - timeRightPadding - messageDate.measuredHeight + loadingViewInset()
                cRight = measuredWidth - timeRightPadding - loadingViewInset()
                cBottom = measuredHeight - timeBottomPadding - loadingViewInset()
                loadingView.layout(cWidth, cHeight, cRight, cBottom)
                mLoadingView?.bringToFront()
            }
        }
        // The date is drawn above the image and loading view; this line is reached only when the
        // info-text branch did not return.
        messageDate.bringToFront()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // Height accumulates from the top padding: image, then caption spacing and caption, then
        // an optional extra date row.
        baseItemHeight = imageTopPadding

        // When trashDrawable is set, the image uses the vertical dimensions and the item width
        // follows the image's measured width; otherwise it uses the fixed imageWidth.
        if (trashDrawable != null) {
            mediaImage?.measure(View.MeasureSpec.makeMeasureSpec(verticalImageWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(verticalImageHeight, View.MeasureSpec.EXACTLY))
            baseItemWidth = (mediaImage?.measuredWidth ?: 0) + imageLeftPadding + imageRightPadding
        } else {
            mediaImage?.measure(View.MeasureSpec.makeMeasureSpec(imageWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(imageHeight, View.MeasureSpec.EXACTLY))
            baseItemWidth = imageWidth + imageLeftPadding + imageRightPadding
        }
        // Requires the thumbnail created in the constructor; without it this throws.
        baseItemHeight += mediaImage!!.measuredHeight

        if (mPlayMediaButton?.visibility == FrameLayout.VISIBLE) {
            playMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }
        if (mReloadMediaButton?.visibility == FrameLayout.VISIBLE) {
            reloadMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }
        if (mCancelMediaButton?.visibility == FrameLayout.VISIBLE) {
            cancelMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }
        if (mMediaProgressBar?.visibility == FrameLayout.VISIBLE) {
            mediaProgressBar.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }
        if (mGifMediaButton?.visibility == FrameLayout.VISIBLE) {
            gifMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }

        // Outgoing info text replaces the loading view, matching the early-return branch in
        // onLayout, and is measured from a layout wrapped at the full item width.
        if (!message!!.isIncoming && mInfoMediaText?.visibility == TextView.VISIBLE && !TextUtils.isEmpty(mInfoMediaText?.text)) {
            mLoadingView?.visibility = View.GONE
            createInfoTextLayout(baseItemWidth)
            infoMediaText.measure(infoTextLayout?.width ?: 0, infoTextLayout?.height ?: 0)
        } else {
            if (!message!!.isIncoming && mLoadingView?.visibility == RelativeLayout.VISIBLE) {
                mLoadingView?.measure(loadingViewMeasureSpec(), loadingViewMeasureSpec())
            }
            // The date may be measured again in the caption branches below; the last measure
            // decides its size.
            messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY))
        }

        if (mUploadDownloadTextSize?.visibility == FrameLayout.VISIBLE) {
            // A raw spec of 1 has zero mode bits, which MeasureSpec reads as UNSPECIFIED, so the
            // label takes its natural text size.
            uploadDownloadTextSize.measure(1, 1)
        }

        if (mTextSize?.visibility == FrameLayout.VISIBLE) {
            textSize.measure(1, 1)
        }

        // Adds 10dp for caption spacing before the caption's own paddings.
        if (mLinkDescription?.visibility == TextView.VISIBLE) {
            baseItemHeight += dpToPx(10)

            val mess = linkDescription.text.toString()
            val paint = linkDescription.paint
            // Width of the whole caption as one line decides whether the date fits beside it.
            val textWidth = getTextWidth(mess, paint)

            createDescriptionLayout(baseItemWidth - descriptionLeftPadding - descriptionRightPadding)
            linkDescription.measure(View.MeasureSpec.makeMeasureSpec(descriptionLayout?.width ?: 0, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(descriptionLayout?.height ?: 0, View.MeasureSpec.EXACTLY))
            // For example, with baseItemWidth 300, a 180px caption, a 60px date and paddings 10, 8
            // and 8, the sum is 266 < 300, so no extra row is added; a 250px caption gives 336,
            // adding textHeightPaint for the date on its own row.
            baseItemHeight += if (textWidth + messageDate.measuredWidth + descriptionLeftPadding + timeLeftPadding + timeRightPadding < baseItemWidth) {
                linkDescription.measuredHeight + descriptionTopPadding + descriptionBottomPadding
            } else {
                linkDescription.measuredHeight + descriptionTopPadding + descriptionBottomPadding + messageDate.textHeightPaint
            }

            // Below a caption the date is plain text in the default colour; over the image it is
            // white with a background, so its measure includes the background padding. onLayout
            // reads canShowBackground to pick the matching position.
            messageDate.canShowBackground = false
            messageDate.setTextColor(dateDefaultColor)
            messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY))
        } else {
            messageDate.canShowBackground = true
            messageDate.setTextColor(dateWhiteColor)
            messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding + dateBackgroundLeftRightPadding, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint + dateBackgroundTopBottomPadding * 2, View.MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * With true, the date and loading view are hidden and the compression status is shown in the
     * info text, which sends outgoing messages down the info-text branches of measure and layout;
     * false clears that text and shows the date again.
     */
    fun setCompressingState(only: Boolean) {
        if (only) {
            messageDate.visibility = View.GONE
            mLoadingView?.visibility = View.GONE
            infoMediaText.setText(R.string.video_message_compression_status)
            infoMediaText.visibility = View.VISIBLE
        } else {
            mInfoMediaText?.text = ""
            mInfoMediaText?.visibility = View.GONE
            messageDate.visibility = View.VISIBLE
        }
    }

    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationMessageHelper, last: Boolean, baseView: ConversationItemView, searchKey: String?, mLinkMovementMethodClickListener: LinkClickListener) {

        // The play button is reset only when the recycled view now shows a different message, so
        // rebinding the same message keeps its current state.
        if (messageId != message.msgId) {
            mPlayMediaButton?.visibility = View.GONE
        }
        messageId = message.msgId

        if (message.isIncoming) {
            reloadMediaButton.background = ContextCompat.getDrawable(context, R.drawable.download_media_button)
        } else {
            reloadMediaButton.background = ContextCompat.getDrawable(context, R.drawable.uploadl_media_button)
        }

        // message is set before any measure pass that dereferences it.
        this.message = message
        this.isLastMessage = last

        // Clears any compression status left by a previous binding before status handling below
        // may show new state.
        setCompressingState(false)

        reloadThumbnail(message)

        messageDate.text = getDate(message)

        conversationAdapterHelper.applyItemAlpha(message, baseView)

        makeClickListeners(position, baseView, message)

        // A message without text hides the caption through the nullable field, so no caption view
        // is created.
        if (message.msg == null || message.msg.isEmpty()) {
            isDrawWithWhiteColor = true
            mLinkDescription?.visibility = TextView.GONE
        } else {
            linkDescription.visibility = TextView.VISIBLE
            // Uses the helper's spanned text, trimmed, or an empty string when it has none, before
            // adding links.
            val html: Spannable = ScreenUtils.toSpannable(if (conversationAdapterHelper.getSpannedText(message.msgId, message.msg) != null) conversationAdapterHelper.getSpannedText(message.msgId, message.msg)!!.trim() else "", searchKey)!!
            // Web URLs, phone numbers matching pattern and emails matching emailPattern become
            // links with tel: and mailto: schemes for the last two.
            Linkify.addLinks(html, Linkify.WEB_URLS)
            Linkify.addLinks(html, pattern, "tel:")
            Linkify.addLinks(html, emailPattern, "mailto:")
            linkDescription.text = html
            // The movement method makes links clickable; long press on the caption still goes to
            // selection, as on the bubble.
            linkDescription.movementMethod = ClickableLinkMovement.create(baseView, position, mLinkMovementMethodClickListener)
            linkDescription.setLinksClickable(true);
            linkDescription.setOnLongClickListener {
                delegate?.itemsOnLongClickFunctionality(position, baseView)
                true
            }

        }

        // Statuses -2 and -3 show progress and listen for transfer events only when a transfer id
        // exists; -4 does so without that check.
        if (message.fileTransferId > 0 && (message.msgStatus == -2 || message.msgStatus == -3)) {
            BaseMediaView.showMediaProgress(message, this)
            awsEventCallback = BaseMediaView.createAwsEventCallback(message, this, messageId)
            ZangiEngine.getInstance().messagingService.addFileTransferListener(message, awsEventCallback)
        } else if (message.msgStatus == -4) {
            BaseMediaView.showMediaProgress(message, this)
            awsEventCallback = BaseMediaView.createAwsEventCallback(message, this, messageId)
            ZangiEngine.getInstance().messagingService.addFileTransferListener(message, awsEventCallback)
        } else if (message.msgStatus == -6) {
            reloadMediaButton.visibility = RelativeLayout.VISIBLE
            textSize.text = PhoneUtils.formatFileSize(message.fileSize)
            textSize.visibility = RelativeLayout.VISIBLE
        } else {
            mInfoMediaText?.text = ""
            mInfoMediaText?.visibility = View.GONE
            // Status -5 from the cancel button, or any lower value, shows the canceled state;
            // higher values hide progress.
            if (message.msgStatus <= -5) {
                BaseMediaView.showMediaCanceled(message, this)
            } else {
                hideMediaProgress(message, this)
            }
        }

        // Outgoing messages reserve space left of the status drawable and use the outgoing right
        // padding; incoming ones reserve none.
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = if (context.resources != null) context.resources.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) else 0
            timeRightPadding = if (context.resources != null) context.resources.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) else 0
        } else {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = if (context.resources != null) context.resources.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) else 0
        }
        // Only a visible caption is checked, so message.msg is non-empty here.
        if (mLinkDescription?.visibility == TextView.VISIBLE) {
            isEmojy = SmileGetterItem.parseEmojisResult(message.msg, StringBuilder())
            if (isEmojy) {
                mLinkDescription?.ellipsize = TextUtils.TruncateAt.MARQUEE;
            } else {
                mLinkDescription?.ellipsize = TextUtils.TruncateAt.END;
            }
        }
        // Aspect ratio and status are applied after all visibility changes above.
        setImageAspectRatio(message)
        setMessageStatus()
    }
}
