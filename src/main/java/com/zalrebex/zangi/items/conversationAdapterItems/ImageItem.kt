/*
 * Renders one image or GIF message bubble in a conversation list: a rounded media image, optional
 * caption text with clickable links, transfer controls (reload, cancel, progress, GIF play) and a
 * date label. An adapter calls updateItem on each bind; it stores the message, position and
 * helpers, loads the picture through Glide, fills the caption and picks which controls are visible
 * from the transfer status. onMeasure then sizes the children and chooses the date style, and
 * onLayout places them using those sizes and the date flag set while measuring. Click listeners
 * forward to a delegate, using the position and row stored by the last updateItem.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.support.v4.content.ContextCompat
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.text.util.Linkify
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.listeners.LinkClickListener
import com.zalrebex.zangi.utils.ClickableLinkMovement
import com.zalrebex.zangi.utils.ConversationMessageHelper
import com.zalrebex.zangi.utils.ScreenUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestOptions
import java.lang.ref.WeakReference

/**
 * Suppressed because the only constructor takes an extra skipSetup flag, so the view cannot be
 * inflated from XML.
 */
@SuppressLint("ViewConstructor")
class ImageItem(context: Context, skipSetup: Boolean) : BaseMediaView(context) {
    /**
     * Chooses between the download and upload paths, the reload button drawable, the date padding
     * set, and whether the loading view is measured.
     */
    private var isIncomingMessage: Boolean = false
    /**
     * Set only in updateItem. Click handlers reach it only after checking that baseView is
     * non-null, and baseView is also set only in updateItem, so the lateinit is always initialised
     * by then.
     */
    private lateinit var conversationAdapterHelper: ConversationMessageHelper
    /**
     * Adapter position from the last updateItem. Every delegate callback reports this value.
     */
    private var position: Int = 0
    /**
     * The row that hosts this item, held weakly. Each handler reads get() and checks for null or
     * selected mode before using it.
     */
    private var baseView: WeakReference<ConversationItemView?>? = null
    private lateinit var mLinkMovementMethodClickListener: LinkClickListener

    /**
     * Created lazily by getLinkDescription. Code that only wants to hide or inspect the caption
     * checks this field directly, so it does not create and add a TextView as a side effect.
     */
    private var mLinkDescription: TextView? =null
    /**
     * Rebuilt in every onMeasure that shows a caption. Its width and height become the caption's
     * exact measure specs.
     */
    private lateinit var descriptionLayout : StaticLayout

    /**
     * True when the caption parsed as emoji. onLayout then gives the caption 13dp of extra height,
     * and updateItem switches its ellipsize to MARQUEE.
     */
    private var isEmojy = false

    /**
     * Cached Glide options. getOption fills it lazily, and updateItem replaces it with options
     * sized to the current image.
     */
    private var optionField: RequestOptions? = null

    private var searchKey: String? = null

    /**
     * With skipSetup true, no child views or listeners are created here. Such an instance depends
     * on callers to supply its media image before it is measured.
     */
    init {
        if (!skipSetup) {
            // GIF autoplay defaults to on when the preference has never been written.
            setAutoPlayTurnedOn(MainApplication.getContext().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true))
            // A missing resources object yields an icon size of 0, which makes every overlay icon
            // zero-sized.
            setIconsWidthHeight(context.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0)
            setCancelButtonId(R.drawable.cancel_media_button)
            createMediaImage()
            makeClickListeners()
        }
    }


    /**
     * Uses the sizes fixed in onMeasure. getImageHeight() is passed as the image's bottom
     * coordinate, and the caption starts below it. The centred icons, the date and the loading
     * view all take their positions from these numbers.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val imageLeft = getImageLeftPadding()
        val imageTop = getImageTopPadding()
        val imageWidth = getBaseItemWidth() - getImageRightPadding()
        val imageHeight = getImageHeight()

        getMediaImage()?.layout(imageLeft, imageTop, imageWidth, imageHeight)

        // imageWidth is the image's right edge, so the icons centre on its half. Example: right
        // edge 400 and icon size 48 give left 200 - 24 = 176 and right 224.
        val midWidth = imageWidth / 2
        val iconLeft = midWidth - getIconsWidthHeight() / 2
        val iconTop = imageHeight / 2 - getIconsWidthHeight() / 2
        val iconRight = iconLeft + getIconsWidthHeight() / 1
        val iconBottom = iconTop + getIconsWidthHeight() / 1

        // Reload, cancel, progress and GIF buttons all share the same centred square. Only the
        // visible ones are laid out, so they overlap only if several are shown at once.
        if (getMReloadMediaButton() != null && getReloadMediaButton().getVisibility() == View.VISIBLE)
            getReloadMediaButton().layout(iconLeft, iconTop, iconRight, iconBottom)

        if (getMCancelMediaButton()!= null &&getCancelMediaButton().getVisibility() == View.VISIBLE)
            getCancelMediaButton().layout(iconLeft, iconTop, iconRight, iconBottom)

        if (getMMediaProgressBar() != null &&getMediaProgressBar().getVisibility() == View.VISIBLE)
            getMediaProgressBar().layout(iconLeft, iconTop, iconRight, iconBottom)

        if (getMGifMediaButton() != null && getGifMediaButton().getVisibility() == View.VISIBLE)
            getGifMediaButton().layout(iconLeft, iconTop, iconRight, iconBottom)

        // The size label is centred under the icons and widened by 2dp on each side, so a 60px
        // label spans from midWidth - 32 to midWidth + 32.
        if (getMUploadDownloadTextSize() != null && getUploadDownloadTextSize().getVisibility() == View.VISIBLE) {
            val uploadDownloadTextLeft = midWidth - getUploadDownloadTextSize().getMeasuredWidth() / 2 - dpToPx(2)
            val uploadDownloadTextTop = iconBottom + textSizeTopMargin
            val uploadDownloadTextRight = uploadDownloadTextLeft + getUploadDownloadTextSize().getMeasuredWidth() + dpToPx(4)
            val uploadDownloadTextBottom = uploadDownloadTextTop + getUploadDownloadTextSize().getMeasuredHeight()

            getUploadDownloadTextSize().layout(uploadDownloadTextLeft, uploadDownloadTextTop, uploadDownloadTextRight, uploadDownloadTextBottom)
        }

        if (getMTextSize() != null && getTextSize().getVisibility() == View.VISIBLE) {
            val textSizeLeft = midWidth - getTextSize().getMeasuredWidth() / 2 - dpToPx(2)
            val textSizeTop = iconBottom + textSizeTopMargin
            val textSizeRight = textSizeLeft + getTextSize().getMeasuredWidth() + dpToPx(4)
            val textSizeBottom = textSizeTop + getTextSize().getMeasuredHeight()

            getTextSize().layout(textSizeLeft, textSizeTop, textSizeRight, textSizeBottom)
        }

        // canShowBackground is set in onMeasure, so this branch depends on measure running first.
        // With the background, the date sits 5dp inside the bottom-right corner over the image.
        if (getMessageDate().canShowBackground) {
            val dateTop = measuredHeight - getMessageDate().getMeasuredHeight() - dpToPx(5)
            val dateLeft = measuredWidth - getMessageDate().getMeasuredWidth() - dpToPx(5)
            val dateRight = dateLeft + getMessageDate().getMeasuredWidth()
            val dateBottom = dateTop + getMessageDate().getMeasuredHeight()
            getMessageDate().layout(dateLeft, dateTop, dateRight, dateBottom)

            // The loading view is a square inside the date pill, at its right end. Its side is the
            // date height minus insets, and its top and bottom are inset by the pill's vertical
            // padding plus 1dp.
            if (getMLoadingView() != null && getLoadingView().getVisibility() == View.VISIBLE) {
                val loadingLeft = measuredWidth - timeRightPadding - getMessageDate().getMeasuredHeight() + loadingViewInset()
                val loadingTop = dateTop + dateBackgroundTopBottomPadding + dpToPx(1)
                val loadingRight = measuredWidth - timeRightPadding - loadingViewInset()
                val loadingBottom = dateTop + getMessageDate().getMeasuredHeight() - (dateBackgroundTopBottomPadding + dpToPx(1))
                getLoadingView().layout(loadingLeft, loadingTop, loadingRight, loadingBottom)
            }
        } else {
            val dateTop = measuredHeight - getMessageDate().getMeasuredHeight() - timeBottomPadding
            val dateLeft = measuredWidth - getMessageDate().getMeasuredWidth() - timeRightPadding
            val dateRight = dateLeft + getMessageDate().getMeasuredWidth()
            val dateBottom = dateTop + getMessageDate().getMeasuredHeight()
            getMessageDate().layout(dateLeft, dateTop, dateRight, dateBottom)

            if (getMLoadingView() != null && getLoadingView().getVisibility() == View.VISIBLE) {
                val loadingTop = measuredHeight - timeBottomPadding - getMessageDate().getMeasuredHeight() + loadingViewInset()
                val loadingLeft = measuredWidth - timeRightPadding - getMessageDate().getMeasuredHeight() + loadingViewInset()
                val loadingRight = measuredWidth - timeRightPadding - loadingViewInset()
                val loadingBottom = measuredHeight - timeBottomPadding - loadingViewInset()
                getLoadingView().layout(loadingLeft, loadingTop, loadingRight, loadingBottom)
            }
        }

        // The caption is placed below the image and spans the item width minus the description
        // paddings. Its bottom also includes the bottom padding.
        if (mLinkDescription!= null &&getLinkDescription().getVisibility() == View.VISIBLE) {
            val left = descriptionLeftPadding
            val top = imageHeight + descriptionTopPadding
            val right = getBaseItemWidth() - descriptionRightPadding
            val bottom = top + getLinkDescription().getMeasuredHeight() + descriptionBottomPadding

            if (isEmojy) {
                getLinkDescription().layout(left, top, right, bottom + dpToPx(13))
            } else {
                getLinkDescription().layout(left, top, right, bottom)
            }
        }
        // Raised last so the date and loading indicator draw over the image and caption.
        getMessageDate().bringToFront()
        getMLoadingView()?.bringToFront()
    }

    /**
     * Height accumulates step by step in baseItemHeight: the top padding, then the image height,
     * then the caption block. Width is fixed by the image plus its side paddings. Example: top
     * padding 8, image 300, caption layout 40 and caption paddings 4 + 4 give 8 + 300 + 10dp + 48.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setBaseItemHeight(getImageTopPadding())

        // A non-null trash drawable switches the image to the vertical dimensions and takes the
        // width from the measured image. Otherwise the aspect-ratio dimensions from updateItem are
        // used.
        if (getTrashDrawable() != null) {
            getMediaImage()?.measure(View.MeasureSpec.makeMeasureSpec(getVerticalImageWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(getVerticalImageHeight(), View.MeasureSpec.EXACTLY))
            setBaseItemWidth((getMediaImage()?.getMeasuredWidth() ?: 0) + getImageLeftPadding() + getImageRightPadding())
        } else {
            getMediaImage()?.measure(View.MeasureSpec.makeMeasureSpec(getImageWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(getImageHeight(), View.MeasureSpec.EXACTLY))
            setBaseItemWidth(getImageWidth() + getImageLeftPadding() + getImageRightPadding())
        }

        // Assumes a media image exists. Instances built with skipSetup must have one set before
        // they are measured.
        setBaseItemHeight(getBaseItemHeight() + getMediaImage()!!.getMeasuredHeight())

        if (getMReloadMediaButton() != null && getReloadMediaButton().getVisibility() == View.VISIBLE)
            getReloadMediaButton().measure(View.MeasureSpec.makeMeasureSpec(getIconsWidthHeight(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(getIconsWidthHeight(), View.MeasureSpec.EXACTLY))

        if (getMCancelMediaButton() != null &&getCancelMediaButton().getVisibility() == View.VISIBLE) {
            getCancelMediaButton().measure(View.MeasureSpec.makeMeasureSpec(getIconsWidthHeight(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(getIconsWidthHeight(), View.MeasureSpec.EXACTLY))
        }

        if (getMMediaProgressBar() != null &&getMediaProgressBar().getVisibility() == View.VISIBLE)
            getMediaProgressBar().measure(View.MeasureSpec.makeMeasureSpec(getIconsWidthHeight(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(getIconsWidthHeight(), View.MeasureSpec.EXACTLY))

        if (getMGifMediaButton() != null &&getGifMediaButton().getVisibility() == View.VISIBLE)
            getGifMediaButton().measure(View.MeasureSpec.makeMeasureSpec(getIconsWidthHeight(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(getIconsWidthHeight(), View.MeasureSpec.EXACTLY))

        // The loading view is measured only for outgoing messages. An incoming item may therefore
        // keep an old size for it.
        if (!isIncomingMessage) {
            if (getMLoadingView() != null && getLoadingView().getVisibility() == View.VISIBLE)
                getMLoadingView()?.measure(loadingViewMeasureSpec(), loadingViewMeasureSpec())
        }

        if (getMUploadDownloadTextSize() != null && getUploadDownloadTextSize().getVisibility() == View.VISIBLE) {
            // A raw spec of 1 has mode UNSPECIFIED, so the label measures to the natural size of
            // its text.
            getUploadDownloadTextSize().measure(1, 1)
        }

        if (getMTextSize() != null && getTextSize().getVisibility() == View.VISIBLE) {
            getTextSize().measure(1, 1)
        }

        // When a caption is shown, the caption block adds 10dp plus the StaticLayout height and
        // both description paddings. The layout is rebuilt at the current content width, so line
        // wrapping follows the image width.
        if (mLinkDescription != null && getLinkDescription().getVisibility() == View.VISIBLE) {
            setBaseItemHeight(getBaseItemHeight() + dpToPx(10))
            val text = getLinkDescription().getText().toString()
            val paint = getLinkDescription().paint
            val width = getTextWidth(text, paint)
            createDescriptionLayout(getBaseItemWidth() - descriptionLeftPadding - descriptionRightPadding)
            getLinkDescription().measure(View.MeasureSpec.makeMeasureSpec(descriptionLayout.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(descriptionLayout.getHeight(), View.MeasureSpec.EXACTLY))
            if (width + getMessageDate().getMeasuredWidth() + descriptionLeftPadding + timeLeftPadding + timeRightPadding < getBaseItemWidth()) {
                setBaseItemHeight(getBaseItemHeight() + getLinkDescription().getMeasuredHeight() + descriptionTopPadding + descriptionBottomPadding)
            } else {
                setBaseItemHeight(getBaseItemHeight() + getLinkDescription().getMeasuredHeight() + descriptionTopPadding + descriptionBottomPadding)
            }
            // Below a caption, the date drops its background and uses the default colour. onLayout
            // reads this flag to choose how to place the date.
            getMessageDate().canShowBackground = false
            getMessageDate().setTextColor(dateDefaultColor)
            getMessageDate().measure(View.MeasureSpec.makeMeasureSpec(getMessageDate().textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(getMessageDate().getTextHeightPaint(), View.MeasureSpec.EXACTLY))
        } else {
            // Over the bare image, the date gets a background pill and white text. Its measured
            // size grows by the horizontal padding and by twice the vertical padding.
            getMessageDate().canShowBackground = true
            getMessageDate().setTextColor(dateWhiteColor)
            getMessageDate().measure(View.MeasureSpec.makeMeasureSpec(getMessageDate().textWidthPaint + timeRightDrawableLeftPadding + dateBackgroundLeftRightPadding, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(getMessageDate().getTextHeightPaint() + dateBackgroundTopBottomPadding * 2, View.MeasureSpec.EXACTLY))
        }

        // Measured size is exactly the accumulated base width and height. The parent's measure
        // specs are not consulted.
        setMeasuredDimension(getBaseItemWidth(), getBaseItemHeight())
    }

    /**
     * Adds cancel behaviour after the base class creates the button.
     */
    override fun createCancelMediaContainer() {
        super.createCancelMediaContainer()

        if (getMCancelMediaButton() != null) {
            getCancelMediaButton().setOnClickListener(View.OnClickListener {
                // In selected mode, a tap toggles selection instead of cancelling the transfer.
                if (this.baseView?.get()?.isInSelectedMode() == true) {
                    getDelegate()?.itemsOnClickFunctionality(position, baseView!!.get()!!)
                    return@OnClickListener
                }
                // The status and UI change only when the messaging service reports that it reset
                // the transfer id. Otherwise the tap does nothing.
                if (NotificationHelper.getInstance().getMessagingService().resetFileTransferId(getMessage())) {
                    // -5: transfer canceled
                    getMessage()?.setStatus(-5)
                    // The cancelled status is persisted before the UI switches to the cancelled
                    // state.
                    NotificationHelper.getInstance().getStorageService().updateMessage(getMessage())
                    if (getMessage() != null)
                        BaseMediaView.showMediaCanceled(getMessage()!!,this@ImageItem)
                }
            })
        }
    }

    /**
     * Picks a download or upload icon from the current direction. updateItem refreshes this icon
     * later, because direction can change when the view is rebound.
     */
    override fun createReloadMediaButton() {
        super.createReloadMediaButton()
        if (isIncomingMessage) {
            if (getMReloadMediaButton() != null)
                getReloadMediaButton().background = ContextCompat.getDrawable(context, R.drawable.download_media_button)

        } else {
            if (getMReloadMediaButton() != null)
                getReloadMediaButton().background = ContextCompat.getDrawable(context, R.drawable.uploadl_media_button)

        }

        if (getMReloadMediaButton() != null) {
            getReloadMediaButton().setOnClickListener(View.OnClickListener {
                if (this.baseView?.get()?.isInSelectedMode() == true) {
                    getDelegate()?.itemsOnClickFunctionality(position, baseView!!.get()!!)
                    return@OnClickListener
                }
                // Restarts the transfer, marks the message as in progress, then rebinds it through
                // updateItem. The rebind shows progress and registers a transfer listener when the
                // status and transfer id qualify.
                if (getMessage() != null) {
                    if (baseView?.get() != null) {
                        // -3: download in progress, -2: upload in progress
                        if (isIncomingMessage) {
                            downloadMessage(getMessage()!!)
                            getMessage()!!.setStatus(-3)
                        } else {
                            uploadMessage(getMessage()!!)
                            getMessage()!!.setStatus(-2)
                        }
                        updateItem(getMessage()!!, position, conversationAdapterHelper, isLastMessage(), baseView!!.get()!!,searchKey, mLinkMovementMethodClickListener)
                    }
                }
            })
        }
    }

    /**
     * Wires the bubble, image and GIF button to the delegate. Every handler needs a live baseView,
     * so taps before the first updateItem are ignored.
     */
    private fun makeClickListeners() {
        setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (getMessage() != null) {
                    if (baseView?.get() != null)
                        getDelegate()?.bubbleClick(position, baseView!!.get()!!, getMessage()!!)
                }
            }
        })

        // The bubble's long click is always consumed, even when no row is available.
        setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                if (baseView?.get() != null) {
                    getDelegate()?.itemsOnLongClickFunctionality(position, baseView!!.get()!!)
                }
                return true
            }
        })


        if (getMediaImage()!= null)
            // In selected mode, an image tap toggles selection. Otherwise it opens the media
            // through the delegate and passes the tapped view.
            getMediaImage()!!.setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View?) {

                    if (baseView?.get()?.isInSelectedMode() == true) {
                        getDelegate()?.itemsOnClickFunctionality(position, baseView!!.get()!!)
                        return
                    }
                    if (getMessage() != null) {
                        if (baseView?.get() != null){
                            getDelegate()?.mediaImageClick(position, baseView!!.get()!!, getMessage()!!,v!!)
                        }
                    }
                }
            })

        if (getMediaImage() != null)
            // Every long press on the image goes to the same selection callback and is consumed,
            // whether or not the row is in selected mode.
            getMediaImage()!!.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    if (baseView?.get()?.isInSelectedMode() == true) {
                        getDelegate()?.itemsOnLongClickFunctionality(position, baseView!!.get()!!)
                        return true
                    }
                    if (baseView?.get() != null) {
                        getDelegate()?.itemsOnLongClickFunctionality(position, baseView!!.get()!!)
                    }

                    return true
                }
            })

        // Starts the same transfer as the reload button, but without a selected-mode check, then
        // rebinds.
        if (getMGifMediaButton() != null) {
            getGifMediaButton().setOnClickListener(View.OnClickListener {
                if (getMessage() != null) {
                    if (baseView?.get() != null) {
                        if (isIncomingMessage) {
                            downloadMessage(getMessage()!!)
                            getMessage()!!.setStatus(-3)
                        } else {
                            uploadMessage(getMessage()!!)
                            getMessage()!!.setStatus(-2)
                        }
                        updateItem(getMessage()!!, position, conversationAdapterHelper, isLastMessage(), baseView!!.get()!!,searchKey, mLinkMovementMethodClickListener)
                    }
                }
            })
        }
    }

    /**
     * Binds a message to this recycled view. It stores the row context, loads the media, fills the
     * caption, then sets the transfer controls and date paddings. Later steps read visibilities
     * set by earlier ones, for example the emoji check reads the caption's visibility, so the
     * order of steps matters.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationMessageHelper, isLastMessage: Boolean, baseView: ConversationItemView, searchKey: String?, mLinkMovementMethodClickListener: LinkClickListener) {
        // Rebinding to a different message hides a play button left over from the previous one.
        if (getMessageId() != message.getMsgId()) {
            if (getMPlayMediaButton() != null)
                getPlayMediaButton().setVisibility(View.GONE)
        }

        setId(message.getMsgId())
        isIncomingMessage = message.isIncoming()
        this.mLinkMovementMethodClickListener = mLinkMovementMethodClickListener
        this.searchKey = searchKey
        this.baseView = WeakReference(baseView)
        this.conversationAdapterHelper = conversationAdapterHelper
        this.position = position

        setMessage(message)
        setLastMessage(isLastMessage)
        getMessageDate().setText(getDate(message))
        // Resets the trash drawable, so onMeasure uses the normal image size unless something sets
        // it again afterwards.
        conversationAdapterHelper.applyItemAlpha(message, baseView)
        setTrashDrawable(null)
        // GIFs show a play button only when autoplay is off.
        if (message.isGif()) {
            setImageAspectRatio(message)
            var autoPlay = conversationAdapterHelper.gifAutoplay
            if (autoPlay!!) {
                if (getMGifMediaButton() != null)
                    getGifMediaButton().setVisibility(View.GONE)
            } else {
                getGifMediaButton().setVisibility(View.VISIBLE)
            }
            if (getMediaImage() != null)
                getMediaImage()!!.invalidate()
            // A valid GIF with a local file is loaded from disk. Any other GIF falls back to its
            // thumbnail as a still bitmap.
            if (message.isValidGif() && MediaUtils.getGifFile(message.getFileRemotePath()) != null) {
                // Skip loading when the image view already shows this file
                if (getMediaImage()?.getTag() == null ||getMediaImage()?.getTag() != message.getFileRemotePath()) {

                    val file = MediaUtils.getGifFile(message.getFileRemotePath())
                    if (file!= null) {
                        setImageAspectRatio(message)
                        // Glide options are resized to the dimensions that setImageAspectRatio
                        // just computed, so the decoded image matches the view measured in
                        // onMeasure.
                        setOption(getOption()!!.override(getImageWidth(), getImageHeight()))

                        // With autoplay on, the file loads as an animated GifDrawable. With
                        // autoplay off, it loads as a Bitmap, which shows a single still frame.
                        if (conversationAdapterHelper.gifAutoplay!!) {
                            val requestBuilder : RequestBuilder<GifDrawable> = Glide.with(context).asGif()
                            requestBuilder.load(file)
                            requestBuilder.apply(getOption()!!)
                            requestBuilder.into(getMediaImage()!!)
                        } else {
                            val requestBuilder : RequestBuilder<Bitmap> = Glide.with(context).asBitmap()
                            requestBuilder.load(file)
                            requestBuilder.apply(getOption()!!)
                            requestBuilder.into(getMediaImage()!!)
                        }
                    } else {
                        // This branch runs when the second lookup of the GIF file returns null. It
                        // shows the reload button and loads the thumbnail instead.
                        getReloadMediaButton().setVisibility(View.VISIBLE)
                        reloadThumbnail(message)
                        setImageAspectRatio(message)
                    }
                }
            } else {
                setImageAspectRatio(message)
                setOption(getOption()!!.override(getImageWidth(), getImageHeight()))
                val requestBuilder : RequestBuilder<Bitmap> = Glide.with(context).asBitmap()
                requestBuilder!!.load(message.getThumbPath())
                requestBuilder!!.apply(getOption()!!)
                requestBuilder!!.into(getMediaImage()!!)
            }
        } else {
            // Non-GIF images always go through reloadThumbnail.
            reloadThumbnail(message)
            setImageAspectRatio(message)
        }

        // An empty or null text hides the caption. Otherwise the text comes from the helper's
        // cached spanned version, trimmed, or is empty when the helper has none.
        if (!TextUtils.isEmpty(message.getMsg())) {
            getLinkDescription().setVisibility(View.VISIBLE)
            val msgText = if (conversationAdapterHelper.getSpannedText(message.getMsgId(), message
                            .getMsg()) != null)
                conversationAdapterHelper.getSpannedText(message.getMsgId(), message.getMsg())?.trim()
            else ""
            // Search highlighting is applied first. Linkify then adds web URLs, phone matches as
            // tel: links and email matches as mailto: links on top of it.
            val spannable = ScreenUtils.toSpannable(msgText, searchKey)

            Linkify.addLinks(spannable, Linkify.WEB_URLS)
            Linkify.addLinks(spannable, getPattern()!!, "tel:")
            Linkify.addLinks(spannable, getEmailPattern()!!, "mailto:")

            getLinkDescription().setText(spannable)
            // The movement method receives the row and position, so link taps reach the click
            // listener together with the item's context.
            getLinkDescription().setMovementMethod(ClickableLinkMovement.create(baseView, position, mLinkMovementMethodClickListener))
            getLinkDescription().setLinksClickable(true)
            getLinkDescription().setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    getDelegate()?.itemsOnLongClickFunctionality(position, baseView)
                    return true
                }
            })
        } else {
            // With no caption, the base class is told to draw in white. The caption is hidden only
            // if it already exists, so no TextView is created just to be hidden.
            setDrawWithWhiteColor(true)
            if (mLinkDescription != null)
                getLinkDescription().setVisibility(View.GONE)
        }

        // -2: upload in progress, -3: download in progress
        if (message.getFileTransferId() > 0 && (message.getMsgStatus() == -2 || message.getMsgStatus() == -3)) {
            if (NotificationHelper.getInstance().getSignallingService().isConnected()) {
                BaseMediaView.showMediaProgress(message,this@ImageItem)
                if (isIncomingMessage && !message.isGif()) {
                    setAwsEventCallback(createAwsEventCallback(message, this, getMessageId()))
                    ZangiEngine.getInstance().getMessagingService().addFileTransferListener(message, getAwsEventCallback())
                } else {
                    setAwsEventCallback(createAwsEventCallback(message, this, getMessageId()))
                    ZangiEngine.getInstance().getMessagingService().addFileTransferListener(message, getAwsEventCallback())
                }
            } else {
                // When disconnected, the callback is dropped. A status of -5 or lower shows the
                // cancelled state, and anything else hides the progress.
                setAwsEventCallback(null)
                if (message.getMsgStatus() <= -5)
                    BaseMediaView.showMediaCanceled(message,this)
                else
                    hideMediaProgress(message, this)
            }
        } else {
            setAwsEventCallback(null)
            if (message.getMsgStatus() <= -5) {
                BaseMediaView.showMediaCanceled(message, this)
            } else {
                hideMediaProgress(message, this)
            }
        }

        // Because && binds tighter than ||, status -5 shows the reload button for any message,
        // while -6 does so only for non-GIFs. The size label is shown only for non-GIFs.
        if (message.getMsgStatus() == -5 || message.getMsgStatus() == -6 && !message.isGif()) {
            getReloadMediaButton().setVisibility(View.VISIBLE)
            if (!message.isGif())
                getTextSize().setVisibility(View.VISIBLE)
        } else {
            if (getMReloadMediaButton() != null)
                getReloadMediaButton().setVisibility(View.GONE)
            if (getMTextSize() != null)
                getTextSize().setVisibility(View.GONE)
        }

        // Outgoing dates get extra right padding and a gap before a right-hand drawable. Incoming
        // dates get no drawable gap.
        if (!isIncomingMessage) {
            setTimeRightDrawableLeftPadding(timeRightDrawableLeftPaddingForOutgoing)
            setTimeRightPadding(timeRightPaddingDimensForOutgoing)
        } else {
            setTimeRightDrawableLeftPadding(0)
            setTimeRightPadding(timeRightPaddingDimens)
        }

        if (mLinkDescription != null && getLinkDescription().getVisibility() == View.VISIBLE) {
            // Runs only when a caption is visible. Otherwise isEmojy keeps the value from the
            // previous bind.
            isEmojy = SmileGetterItem.parseEmojisResult(message.getMsg(), StringBuilder())
            if (isEmojy) {
                if (mLinkDescription != null)
                    getLinkDescription().setEllipsize(TextUtils.TruncateAt.MARQUEE)
            } else {
                if (mLinkDescription != null)
                    getLinkDescription().setEllipsize(TextUtils.TruncateAt.END)
            }
        }

        // Reapplies the direction-specific icon, because a recycled view may have been created for
        // the other direction.
        if (getMReloadMediaButton() != null && getReloadMediaButton().getVisibility() == View.VISIBLE) {
            if (isIncomingMessage) {
                getReloadMediaButton().background = ContextCompat.getDrawable(context, R.drawable.download_media_button)

            } else {
                getReloadMediaButton().background = ContextCompat.getDrawable(context, R.drawable.uploadl_media_button)

            }
        }

        // Called last, after the message, direction and visibilities are all set.
        setMessageStatus()
    }

    /**
     * Builds the caption view with a fixed id, max width, pixel text size and end ellipsis, then
     * adds it as a child. It is called only through getLinkDescription.
     */
    private fun createLinkDescription() {
        mLinkDescription  = TextView(context)
        if (mLinkDescription != null)
            getLinkDescription().setId(R.id.link_description)
        if (mLinkDescription != null)
            getLinkDescription().setMaxWidth(context?.resources?.getDimensionPixelOffset(R.dimen.link_description_max_width) ?: 0)
        if (mLinkDescription != null)
            getLinkDescription().setTextSize(TypedValue.COMPLEX_UNIT_PX, MainApplication.getContext().resources?.getDimensionPixelOffset(R.dimen.incoming_outgoing_text_size)?.toFloat() ?: 0.0f)
        if (mLinkDescription != null)
            getLinkDescription().setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
        if (mLinkDescription != null)
            getLinkDescription().setEllipsize(TextUtils.TruncateAt.END)

        addView(getLinkDescription())
    }

    /**
     * Wraps the caption's current text at the given width with no extra line spacing and no font
     * padding. The boolean result is always true.
     */
    private fun createDescriptionLayout(width: Int) : Boolean {
        descriptionLayout = StaticLayout(getLinkDescription().text, 0, getLinkDescription().text.length,
                getLinkDescription().paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        return true
    }

    /**
     * The image view's corner radius matches the RoundedCorners radius in getOption, so the view's
     * corners and the bitmap's corners agree.
     */
    private fun createMediaImage() {
        val contentView = ConversationItemImageView(context)
        contentView.setCornerRadius(BaseItem.cornerRadius)

        setMediaImage(contentView)
        if (getMediaImage() != null)
            getMediaImage()!!.setId(R.id.image_row_image_view)
        if (getMediaImage() != null)
            getMediaImage()!!.setScaleType(ImageView.ScaleType.CENTER_CROP)

        addView(getMediaImage())
    }

    /**
     * The default options are sized to the horizontal image dimensions and apply a centre crop
     * followed by rounded corners. Only the first call builds them.
     */
    @SuppressLint("CheckResult")
    private fun getOption(): RequestOptions? {
        if (optionField == null) {
            optionField = RequestOptions().override(getHorizontalImageWidth(), getHorizontalImageHeight())
            optionField!!.transforms(CenterCrop(), RoundedCorners(BaseItem.cornerRadius))
        }
        return optionField
    }

    private fun setOption(options: RequestOptions) {
        this.optionField = options
    }

    private fun getLinkDescription(): TextView {
        if (mLinkDescription == null)
            createLinkDescription()
        return mLinkDescription!!
    }

    /**
     * Dimension values read once from the application context when the class first loads, and
     * shared by all instances. Each falls back to 0 if resources are unavailable.
     */
    companion object {
        private val descriptionLeftPadding: Int
        private val descriptionTopPadding: Int
        private val descriptionRightPadding: Int
        private var descriptionBottomPadding: Int
        private val textSizeTopMargin : Int
        private val timeRightPaddingDimens: Int
        private val timeRightPaddingDimensForOutgoing: Int
        private val timeRightDrawableLeftPaddingForOutgoing: Int

        init {
            descriptionLeftPadding = MainApplication.getContext().resources?.getDimensionPixelOffset(R.dimen.link_description_left_padding) ?: 0
            descriptionTopPadding = MainApplication.getContext().resources?.getDimensionPixelOffset(R.dimen.link_description_top_padding) ?: 0
            descriptionRightPadding = MainApplication.getContext().resources?.getDimensionPixelOffset(R.dimen.link_description_right_padding) ?: 0
            descriptionBottomPadding = MainApplication.getContext().resources?.getDimensionPixelOffset(R.dimen.link_description_bottom_padding) ?: 0
            textSizeTopMargin = MainApplication.getContext().resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_top_margin) ?: 0
            timeRightPaddingDimens = MainApplication.getContext().resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
            timeRightPaddingDimensForOutgoing = MainApplication.getContext().resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
            timeRightDrawableLeftPaddingForOutgoing = MainApplication.getContext().resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
        }
    }
}
