/*
 * Draws a chat message whose text contains links, followed by a link preview made of an optional
 * thumbnail, an uppercased canonical URL, a title and a description. updateItem binds a message,
 * resets the preview state, linkifies the text and asks FileThumbnailLoader for the thumbnail;
 * bitmapResult stores the image and requests layout again. onMeasure builds every StaticLayout and
 * sums the item size, onLayout turns those heights into y offsets, and drawText paints at those
 * offsets. updateItem must therefore run before the first measure, and measure must run before
 * layout and drawing. A thumbnail under 400 px in both dimensions sits at the right beside the
 * preview text, while a larger one spans the item width.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.bottomPanel.FileThumbnailLoader
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.listeners.LinkClickListener
import com.zalrebex.zangi.managers.ChatDrawables
import com.zalrebex.zangi.utils.ClickableLinkMovement
import com.zalrebex.zangi.utils.ConversationMessageHelper
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.TextLayoutHelper
import java.lang.ref.WeakReference

/**
 * Implements BitmapResultListener so the loader can hand back the thumbnail; when isEdit is true
 * no loader is created, so no preview image is ever loaded, and the view id stays unset.
 */
class LinkItem(context: Context, isEdit: Boolean) : BaseItem(context), FileThumbnailLoader.BitmapResultListener {

    private lateinit var text: Spannable

    private var position = 0
    private var baseView: ConversationItemView? = null

    private var textHeight = 0
    private var linkImageWidth = 0
    private var linkImageHeight = 0
    /**
     * Pixel threshold for the thumbnail style: a 300x200 bitmap counts as a simple image, while
     * 300x450 or 800x450 gets the full-width style.
     */
    private val simpleLinkCheckedSize = 400
    /**
     * Side of the square reserved for a simple thumbnail, read in init; it is 0 when application
     * resources are unavailable.
     */
    private var simpleImageSize: Int
    private var contactNameWith = 0
    private lateinit var textLayout: StaticLayout
    /**
     * Preview layouts are rebuilt in onMeasure and cleared in updateItem; each stays null while
     * its text is empty.
     */
    private var cannonicalUrlLayout: StaticLayout? = null
    private var linkTitleLayout: StaticLayout? = null
    private var linkDescLayout: StaticLayout? = null
    /**
     * Thumbnail handed over by bitmapResult; it is null until the loader answers and is reset to
     * null whenever a new message is bound.
     */
    private var bitmap: Bitmap? = null
    private var movementMethod: ClickableLinkMovement? = null
    var linkTitleText = ""
    var linkDescriptionText = ""
    var cannonicalUrlText = ""
    private var isSimpleImage: Boolean = false
    private var dateWidth: Int = 0
    private var dateHeight: Int = 0
    /**
     * Origin of the item inside its parent, captured in onLayout and added to the coordinates
     * drawText uses.
     */
    private var parentTop: Int = 0
    private var parentLeft: Int = 0
    private var imageTop: Int = 0
    private var imageLeft: Int = 0
    /**
     * Absolute y offsets of the preview text blocks, set in onLayout; they are not cleared when a
     * text becomes empty, so drawText checks each text before drawing.
     */
    private var cannonicalUrlTop: Int = 0
    private var titleTop: Int = 0
    private var descriptionTop: Int = 0
    /**
     * Message text height plus top and bottom padding; without a full-width image, drawText starts
     * the white preview background at this height.
     */
    private var heightForWhiteBackground = 0
    private var isVideoUrl: Boolean = false
    private var playDrawableSize: Int = 0
    /**
     * Bounds of the play icon, centred on the thumbnail for video links and zeroed otherwise.
     */
    private var playDrawableLeft: Int = 0
    private var playDrawableTop: Int = 0
    private var playDrawableRight: Int = 0
    private var playDrawableBottom: Int = 0
    private var loader: FileThumbnailLoader? = null

    // Number of non-empty link preview text parts (description, title, url)
    private val layoutsCount: Int
        get() {
            var count = 0
            if (!TextUtils.isEmpty(linkDescriptionText)) count++
            if (!TextUtils.isEmpty(linkTitleText)) count++
            if (!TextUtils.isEmpty(cannonicalUrlText)) count++
            return count
        }

    init {
        val resources = MainApplication.getInstance().resources
        // The resources lookup is null-safe, so simpleImageSize falls back to 0.
        simpleImageSize = resources?.getDimensionPixelOffset(R.dimen.simple_link_thumb_size) ?: 0
        if (!isEdit) {
            loader = FileThumbnailLoader()
            // The loader holds the listener through a WeakReference, so a pending load does not
            // keep this view reachable.
            loader?.listener = WeakReference<FileThumbnailLoader.BitmapResultListener>(this)
            id = R.id.text_item_view_group
        }
    }

    /**
     * Forwards a finished tap to the link movement handler, passing the same padding offsets
     * drawText uses for the message text plus the current textLayout and spannable; it returns
     * false when no handler is bound yet.
     */
    private fun checkLinkPreviewMotionEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        var result = false
        if (movementMethod != null) {
            result = movementMethod!!.handleTouch(leftPadding, topPadding, textLayout, text, event)
        }
        return result
    }

    /**
     * Copies the preview strings from the message, mapping null, empty, "NONE" and "faild" to an
     * empty string, so later emptiness checks decide which parts get measured, laid out and drawn.
     */
    private fun setLinkInfo(message: ZangiMessage) {
        val cannonicalUrl = message.cannonicalUrl?: ""
        val linkTitle = message.title?: ""
        val linkDescription = message.description?: ""
        // The URL is uppercased once here, so measuring and drawing both use the uppercased form.
        cannonicalUrlText = if (TextUtils.isEmpty(cannonicalUrl) || cannonicalUrl == NONE || cannonicalUrl == FAILD) "" else cannonicalUrl.toUpperCase()
        linkTitleText = if (TextUtils.isEmpty(linkTitle) || linkTitle == NONE || linkTitle == FAILD) "" else linkTitle
        linkDescriptionText = if (TextUtils.isEmpty(linkDescription) || linkDescription == NONE || linkDescription == FAILD) "" else linkDescription
        // The load result arrives later through bitmapResult; in edit mode loader is null and this
        // call does nothing.
        if (!TextUtils.isEmpty(message.imageUrl)) {
            loader?.loadThumbnail(message.imageUrl, message.msg, context)
        }
    }

    /**
     * Receives a loaded thumbnail. A null result is ignored, so the item keeps measuring as a
     * preview without an image.
     */
    override fun bitmapResult(bmp: Bitmap?) {
        if (bmp == null) {
            return
        }
        this.linkImageWidth = bmp.width
        this.linkImageHeight = bmp.height
        // Both sides must be under the threshold: 390x120 is simple, 390x420 is not.
        this.isSimpleImage = this.linkImageWidth < simpleLinkCheckedSize && this.linkImageHeight < simpleLinkCheckedSize
        bitmap = bmp
        // The thumbnail changes both width and height in onMeasure, so a new layout pass is needed
        // before the image appears.
        this.requestLayout()
    }

    /**
     * Paints the message text at its padded origin, then the white preview background and
     * separator line, then the thumbnail with an optional play icon, then the URL, title and
     * description at the offsets onLayout computed.
     */
    override fun drawText(canvas: Canvas?) {
        val top = parentTop + topPadding
        val contentLeft = leftPadding + parentLeft
        canvas?.save()
        canvas?.translate(contentLeft.toFloat(), top.toFloat())
        textLayout.draw(canvas)
        canvas?.restore()

        // With a full-width image, the background starts under the image, e.g. imageTop 300 plus
        // height 450 gives 750; otherwise it starts right under the padded message text.
        val bottomOfMessage = if (linkImageHeight > 0 && !isSimpleImage) imageTop + linkImageHeight else parentTop + heightForWhiteBackground
        whiteDrawable?.setBounds(parentLeft, bottomOfMessage, parentLeft + baseItemWidth, parentTop + baseItemHeight)
        whiteDrawable?.draw(canvas)

        // A thin separator is drawn along the top edge of the background.
        canvas?.drawLine(parentLeft.toFloat(), bottomOfMessage.toFloat(), (parentLeft + baseItemWidth).toFloat(), (bottomOfMessage + 0.2).toFloat(), linePaint)

        if (bitmap != null) {
            canvas?.drawBitmap(bitmap!!, imageLeft.toFloat(), imageTop.toFloat(), paint)
            if (isVideoUrl) {
                playVideoDrawable?.setBounds(playDrawableLeft, playDrawableTop, playDrawableRight, playDrawableBottom)
                playVideoDrawable?.draw(canvas)
            }
        }

        // The sentinel checks repeat setLinkInfo's filtering, so any part that was cleared there
        // is skipped.
        if (!TextUtils.isEmpty(cannonicalUrlText) && cannonicalUrlText != NONE && cannonicalUrlText != FAILD) {
            canvas?.save()
            canvas?.translate(contentLeft.toFloat(), cannonicalUrlTop.toFloat())
            cannonicalUrlLayout?.draw(canvas)
            canvas?.restore()
        }
        if (!TextUtils.isEmpty(linkTitleText) && linkTitleText != NONE && linkTitleText != FAILD) {
            canvas?.save()
            canvas?.translate(contentLeft.toFloat(), titleTop.toFloat())
            linkTitleLayout?.draw(canvas)
            canvas?.restore()
        }

        if (!TextUtils.isEmpty(linkDescriptionText) && linkDescriptionText != NONE && linkDescriptionText != FAILD) {
            canvas?.save()
            canvas?.translate(contentLeft.toFloat(), descriptionTop.toFloat())
            linkDescLayout?.draw(canvas)
            canvas?.restore()
        }
    }

    fun isVideoUrl(): Boolean {
        return isVideoUrl
    }

    /**
     * Positions the date and loading children, then computes absolute y offsets for the thumbnail
     * and each preview text block from the layouts built in onMeasure.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        parentTop = top
        parentLeft = left

        var contentHeight: Int
        imageTop = 0
        imageLeft = parentLeft

        // The date is pinned to the bottom-right corner of the measured area, inset by the date
        // paddings set in updateItem.
        val datePositionY = measuredHeight - messageDate.measuredHeight - timeBottomPadding
        val datePositionX = measuredWidth - messageDate.measuredWidth - timeRightPadding
        messageDate.layout(datePositionX, datePositionY, datePositionX + messageDate.measuredWidth, datePositionY + messageDate.measuredHeight)

        if (message == null || !message!!.isIncoming) {
            if (mLoadingView != null && mLoadingView!!.visibility == View.VISIBLE) {
                // The loading indicator gets a square the size of dateHeight at the bottom-right
                // corner, shrunk on each side by loadingViewInset; it is laid out only when the
                // message is outgoing or unbound.
                val loadingTop = measuredHeight - timeBottomPadding - dateHeight + loadingViewInset()
                val loadingLeft = measuredWidth - timeRightPadding - dateHeight + loadingViewInset()
                loadingView?.layout(loadingLeft, loadingTop, measuredWidth - timeRightPadding - loadingViewInset(), measuredHeight - timeBottomPadding - loadingViewInset())
            }
        }

        if (bitmap != null) {
            if (isSimpleImage) {
                playDrawableSize = dpToPx(20)
                // A simple thumbnail starts 8 dp below the padded message text and is
                // right-aligned; its play icon is small (20 dp).
                imageTop = parentTop + textLayout.height + topPadding + bottomPadding + simpleImageTopPadding
                contentHeight = imageTop + simpleImageSize
                imageLeft = right - rightPadding - simpleImageSize
            } else {
                // A full-width thumbnail starts 4 dp below the padded text at the left edge, with
                // a 60 dp play icon.
                playDrawableSize = dpToPx(60)
                imageTop = parentTop + textLayout.height + topPadding + bottomPadding + linkImageTopPadding
                contentHeight = imageTop + linkImageHeight
                imageLeft = parentLeft
            }
            if (isVideoUrl) {
                // The icon is centred on the bitmap's own size: a 400x300 image at left 0, top 100
                // with a 180 px icon gives bounds 110,160 to 290,340.
                playDrawableLeft = imageLeft + (if (bitmap != null) bitmap!!.width else 0) / 2 - playDrawableSize / 2
                playDrawableTop = imageTop + (if (bitmap != null) bitmap!!.height else 0) / 2 - playDrawableSize / 2
                playDrawableRight = playDrawableLeft + playDrawableSize
                playDrawableBottom = playDrawableTop + playDrawableSize
            } else {
                playDrawableLeft = 0
                playDrawableTop = 0
                playDrawableRight = 0
                playDrawableBottom = 0
            }
        } else {
            this.imageTop = 0
            this.imageLeft = 0
            contentHeight = parentTop + textLayout.height + topPadding + bottomPadding + allLinkTopPadding
        }

        // With a simple thumbnail, the text parts restart just below the message text so they run
        // beside the image; with a full-width image, they continue below it.
        if (bitmap != null && isSimpleImage) {
            contentHeight = parentTop + textLayout.height + topPadding + bottomPadding
            contentHeight += allLinkTopPadding
        } else if (bitmap != null) {
            contentHeight += allLinkTopPadding
        }

        if (!TextUtils.isEmpty(cannonicalUrlText)) {
            cannonicalUrlTop = contentHeight
            // topPadding is added here as a gap, and the next block replaces it with its own
            // padding.
            contentHeight = cannonicalUrlTop + (if (cannonicalUrlLayout != null) cannonicalUrlLayout!!.height else 0) + topPadding
        }
        if (!TextUtils.isEmpty(linkTitleText)) {
            // Example: URL at 100 with height 30 and topPadding 18 gives contentHeight 148, so the
            // title starts at 148 - 18 + 12 = 142 when titleTopPadding is 12.
            titleTop = contentHeight - topPadding + titleTopPadding
            contentHeight = titleTop + (if (linkTitleLayout != null) linkTitleLayout!!.height else 0) + topPadding
        }
        if (!TextUtils.isEmpty(linkDescriptionText)) {
            descriptionTop = contentHeight - topPadding + descriptionTopPadding
        }
    }

    /**
     * Builds the text and preview layouts and sums the item size: message text height plus date
     * height plus allLinkTopPadding plus the preview height. The date height is removed again when
     * the date fits on the last preview line.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        baseItemHeight = 0
        baseItemWidth = 0
        val fullContentsCount = layoutsCount

        var fullContentHeight = 0

        // Width comes from a full-width image itself; it falls back to 75% of the shorter screen
        // side plus 4 dp when there is no bitmap or the image is simple.
        if (bitmap != null) {
            if (linkImageHeight != 0) {
                if (isSimpleImage) {
                    baseItemWidth = horizontalImageWidth + dpToPx(4)
                    fullContentHeight = 2 * topPadding
                } else {
                    baseItemWidth = linkImageWidth
                    fullContentHeight = linkImageHeight + linkImageTopPadding + linkImageBottomPadding
                }
            }
        } else {
            baseItemWidth = horizontalImageWidth + dpToPx(4)
        }

        val left = leftPadding
        val right = rightPadding
        val fullContentWidth = baseItemWidth - right - left
        // Beside a simple thumbnail the text width loses the thumbnail side plus 20 dp, e.g. 822 -
        // 200 - 60 = 562 px.
        val simpleContentWidth = baseItemWidth - simpleImageSize - dpToPx(20)
        val contentWidth = if (isSimpleImage && linkImageHeight != 0) simpleContentWidth else fullContentWidth

        // This creates the lateinit textLayout, which onLayout, drawText and touch handling read
        // afterwards.
        textLayout = TextLayoutHelper.createDirectionalSpannableLayout(contentWidth, text, paint)

        // The date is capped at its text width plus the status-drawable padding and given the
        // paint's exact text height.
        messageDate.measure(MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        dateWidth = messageDate.measuredWidth
        dateHeight = messageDate.measuredHeight

        textHeight = textLayout.height
        baseItemHeight = textHeight + dateHeight

        // Stored for drawText, which starts the white background here when there is no full-width
        // image.
        heightForWhiteBackground = textLayout.height + topPadding + bottomPadding

        // Without a bitmap the base is one topPadding per non-empty part plus one more, e.g. three
        // parts at 18 px give 72 px.
        if (fullContentHeight == 0) {
            if (linkImageHeight < 1 && !isSimpleImage) {
                fullContentHeight = topPadding + topPadding * fullContentsCount
            } else {
                fullContentHeight = topPadding * fullContentsCount
            }
        }

        if (!TextUtils.isEmpty(cannonicalUrlText)) {
            cannonicalUrlLayout = TextLayoutHelper.createDirectionalLayout(contentWidth, cannonicalUrlText, urlPaint)
            // The gap under the URL is added only when there is a thumbnail; a text-only preview
            // gets none.
            val urlBottomPadding = if (isSimpleImage) {
                topPadding
            } else if (linkImageHeight > 0) {
                topPadding
            } else {
                0
            }
            fullContentHeight += cannonicalUrlLayout!!.height + urlBottomPadding

        }
        if (!TextUtils.isEmpty(linkTitleText)) {
            val cannonicalUrlLayoutHeight = topPadding + if (cannonicalUrlLayout != null) cannonicalUrlLayout!!.height else 0
            linkTitleLayout = TextLayoutHelper.createDirectionalLayout(contentWidth, linkTitleText, titlePaint)

            // Beside a simple thumbnail, the number of title lines that fit next to the image is
            // derived from one line's height, e.g. (200 - 48) / 40 + 1 = 4. The title is then
            // rewrapped with both the narrow and the full width.
            if (isSimpleImage && (bitmap != null) && (simpleImageSize > cannonicalUrlLayoutHeight)) {
                val lineHeight: Int = (linkTitleLayout!!.height / linkTitleLayout!!.lineCount)
                val maxLines = (simpleImageSize - cannonicalUrlLayoutHeight) / lineHeight + 1
                linkTitleLayout = TextLayoutHelper.createWrappedLayout(linkTitleText, titlePaint, fullContentWidth, simpleContentWidth, maxLines, 100)

            }

            // Full-width images add the title padding twice, simple thumbnails once, and text-only
            // previews not at all.
            fullContentHeight += if (isSimpleImage) {
                linkTitleLayout!!.height + titleTopPadding
            } else if (linkImageHeight > 0) {
                linkTitleLayout!!.height + titleTopPadding * 2
            } else {
                linkTitleLayout!!.height

            }

            // The date can share the title's last line only when no description follows and the
            // title is not confined beside a simple thumbnail.
            if (TextUtils.isEmpty(linkDescriptionText) && (!isSimpleImage || (cannonicalUrlLayoutHeight > simpleImageSize))) {
                if (linkTitleLayout!!.lineCount > 0) {
                    val lastLineWidth = linkTitleLayout!!.getLineWidth(linkTitleLayout!!.lineCount - 1)
                    // If the last line leaves room for the date, e.g. a 300 px line with 700 px of
                    // width and a 150 px date, the reserved date height is given back.
                    if (lastLineWidth < baseItemWidth - leftPadding - rightPadding - dateWidth) {
                        fullContentHeight -= dateHeight
                    }
                }
            }
        }

        // The description is first laid out at full width; beside a simple thumbnail it is
        // rewrapped like the title, using the space left under the URL and title.
        if (!TextUtils.isEmpty(linkDescriptionText)) {
            linkDescLayout = TextLayoutHelper.createDirectionalLayout(fullContentWidth, linkDescriptionText, descriptionPaint)
            val urlAndTitleHeight = (if (cannonicalUrlLayout != null) cannonicalUrlLayout!!.height else 0) +
                    (if (linkTitleLayout != null) linkTitleLayout!!.height else 0) + topPadding
            if (isSimpleImage && bitmap != null && simpleImageSize > urlAndTitleHeight) {
                val lineHeight: Int = linkDescLayout!!.height / linkDescLayout!!.lineCount
                val maxLines = (simpleImageSize - urlAndTitleHeight) / lineHeight + 1
                linkDescLayout = TextLayoutHelper.createWrappedLayout(linkDescriptionText, descriptionPaint, fullContentWidth, simpleContentWidth, maxLines, 100)

            }
            fullContentHeight += if (isSimpleImage) {
                linkDescLayout!!.height + descriptionTopPadding
            } else if (linkImageHeight > 0) {
                linkDescLayout!!.height + descriptionTopPadding * 2
            } else {
                linkDescLayout!!.height

            }
            // Unlike the title, the description always tries to share its last line with the date.
            if (linkDescLayout!!.lineCount > 0) {
                val lastLineWidth = linkDescLayout!!.getLineWidth(linkDescLayout!!.lineCount - 1)
                if (lastLineWidth < baseItemWidth - leftPadding - rightPadding - dateWidth) {
                    fullContentHeight -= dateHeight
                }
            }
        }

        // A simple thumbnail forces the preview to be at least as tall as the image, even when the
        // text beside it is shorter.
        val previewHeight = if (isSimpleImage && linkImageHeight > 0) {
            if (fullContentHeight < simpleImageSize) simpleImageSize else fullContentHeight
        } else {
            fullContentHeight
        }
        // Both branches measure the loading view the same way, whatever the message direction.
        if (message == null || !message!!.isIncoming) {
            if (mLoadingView != null && mLoadingView!!.visibility == View.VISIBLE) {
                loadingView?.measure(loadingViewMeasureSpec(), loadingViewMeasureSpec())
            }
        } else {
            if (mLoadingView != null && mLoadingView!!.visibility == View.VISIBLE) {
                loadingView?.measure(loadingViewMeasureSpec(), loadingViewMeasureSpec())
            }
        }

        baseItemHeight += allLinkTopPadding + previewHeight

        // Both dimensions come from the computed content; the measure specs passed in are not
        // consulted.
        setMeasuredDimension(baseItemWidth, baseItemHeight)

    }


    /**
     * Claims every ACTION_DOWN so the later UP or CANCEL arrives here. A release between 50 ms
     * (100 ms for CANCEL) and the long-press timeout goes to the link handler; a longer press
     * triggers the delegate's long-click action.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (
                (event != null && event.action == MotionEvent.ACTION_CANCEL)
                ||
                (event != null && event.action == MotionEvent.ACTION_UP)
        ) {
            // The hit area spans the whole item from the padded origin, and touch points are
            // shifted by 5 dp before the containment test.
            val textRect = Rect(leftPadding, topPadding, leftPadding + baseItemWidth, topPadding + baseItemHeight)

            val timeDuration = event.eventTime - event.downTime
            val hasLongPress = timeDuration >= ViewConfiguration.getLongPressTimeout()

            if (timeDuration > (if (event.action == MotionEvent.ACTION_CANCEL) 100 else 50) && timeDuration < ViewConfiguration.getLongPressTimeout() && textRect.contains(event.x.toInt() + dpToPx(5), event.y.toInt() + dpToPx(5))) {
                checkLinkPreviewMotionEvent(event)
                // The tap counts as consumed whether or not a link was hit.
                return true
            }
            if (hasLongPress && textRect.contains(event.x.toInt() + dpToPx(5), event.y.toInt() + dpToPx(5))) {
                if (baseView != null)
                    if (delegate != null)
                        // This requires both baseView and delegate; the event then still falls
                        // through to super.onTouchEvent.
                        delegate!!.itemsOnLongClickFunctionality(position, baseView!!)
            }
        }
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            return true
        }
        return super.onTouchEvent(event)

    }

    fun setContactNameWith(contactNameWith: Int) {
        this.contactNameWith = contactNameWith
    }

    fun setVideoUrl(videoUrl: Boolean) {
        this.isVideoUrl = videoUrl
    }

    /**
     * Binds a message to this view: it clears all preview state from the previous message, makes
     * the text clickable, starts the thumbnail load and sets the date paddings for the message
     * direction.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationMessageHelper, baseView: ConversationItemView, linkClickListener: LinkClickListener?) {
        this.position = position
        this.baseView = baseView
        this.message = message
        // Clearing the bitmap and image sizes prevents the previous message's thumbnail from
        // shaping the next measure while the new one loads.
        bitmap = null
        mConversationAdapterHelper = conversationAdapterHelper
        text = SpannableString(message.msg)
        isVideoUrl = message.isVideoUrl

        val dateText = getDate(message)
        messageDate.text = dateText

        linkImageWidth = 0
        linkImageHeight = 0
        isSimpleImage = false
        cannonicalUrlLayout = null
        linkTitleLayout = null
        linkDescLayout = null
        heightForWhiteBackground = 0
        // Web URLs, then phone numbers as tel: links and emails as mailto: links, are turned into
        // spans on the same spannable that textLayout and the movement handler use.
        Linkify.addLinks(text, Linkify.WEB_URLS)
        Linkify.addLinks(text, mConversationAdapterHelper?.phonePattern, "tel:")
        Linkify.addLinks(text, mConversationAdapterHelper?.emailPattern, "mailto:")

        // A new movement handler is created for every bind so it carries the current position and
        // click listener.
        movementMethod = ClickableLinkMovement.create(baseView, position, linkClickListener) as ClickableLinkMovement
        setLinkInfo(message)

        mConversationAdapterHelper?.applyItemAlpha(message, baseView)
        // Outgoing messages reserve extra space left of the date's right drawable and use the
        // outgoing end padding; incoming messages use no drawable padding.
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = context.getResources()?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            timeRightPadding = context.getResources()?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
        } else {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.getResources()?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
        }

        setMessageStatus()
    }

    companion object {


        /**
         * Paddings are converted to pixels once and shared by every LinkItem instance.
         */
        private val leftPadding = dpToPx(8)
        private val topPadding = dpToPx(6)
        private val titleTopPadding = dpToPx(4)
        private val descriptionTopPadding = dpToPx(3)
        private val rightPadding = dpToPx(8)
        private val bottomPadding = dpToPx(6)
        private val linkImageTopPadding = dpToPx(4)
        private val simpleImageTopPadding = dpToPx(8)
        private val linkImageBottomPadding = dpToPx(4)
        private val allLinkTopPadding = dpToPx(9)

        private val intActivitySizes = ScreenUtils.getScreenSize(MainApplication.getInstance())
        /**
         * Based on the shorter screen side, e.g. 1080x1920 gives 810 px.
         */
        private val horizontalImageWidth = Math.min(intActivitySizes[0], intActivitySizes[1]) * 75 / 100
        private val horizontalImageHeight = horizontalImageWidth / 16 * 11

        private val verticalImageWidth = Math.min(intActivitySizes[0], intActivitySizes[1]) * 56 / 100
        private val verticalImageHeight = verticalImageWidth / 12 * 16

        /**
         * Paints and drawables are shared across all instances and configured once in the init
         * block below, so changing one affects every link item.
         */
        private var paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        private var urlPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        private var titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        private var descriptionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        private var linePaint = Paint()
        private var whiteDrawable = ChatDrawables.linkBackgroundDrawable
        private var playVideoDrawable = ChatDrawables.playVideoDrawable
        /**
         * Placeholder values that count as no data for the URL, title and description.
         */
        private var NONE = "NONE"
        private var FAILD = "faild"

        init {
            var resources = MainApplication.getInstance().resources
            paint.textSize = resources?.getDimensionPixelOffset(R.dimen.incoming_outgoing_text_size)?.toFloat() ?: 0.0F
            paint.color = ContextCompat.getColor(MainApplication.getInstance(), R.color.conversation_messages_text_color)
            paint.linkColor = ContextCompat.getColor(MainApplication.getInstance(), R.color.link_color)

            resources = MainApplication.getInstance().resources
            urlPaint.textSize = resources?.getDimensionPixelOffset(R.dimen.link_url_text_size)?.toFloat() ?: 0.0F
            urlPaint.color = ContextCompat.getColor(MainApplication.getInstance(), R.color.link_url_text_color)

            resources = MainApplication.getInstance().resources
            titlePaint.textSize = resources?.getDimensionPixelOffset(R.dimen.link_title_description_text_size)?.toFloat() ?: 0.0F
            titlePaint.color = ContextCompat.getColor(MainApplication.getInstance(), R.color.conversation_messages_text_color)
            titlePaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

            resources = MainApplication.getInstance().resources
            descriptionPaint.textSize = resources?.getDimensionPixelOffset(R.dimen.link_title_description_text_size)?.toFloat() ?: 0.0F
            descriptionPaint.color = ContextCompat.getColor(MainApplication.getInstance(), R.color.conversation_messages_text_color)

            linePaint.color = ContextCompat.getColor(MainApplication.getInstance(), R.color.link_item_line_color)
            linePaint.strokeWidth = 1f

        }
    }
}
