/*
 * Draws a chat message's text with a StaticLayout painted straight onto the canvas, and places the
 * date and the loading view inside the bubble. updateItem must run first: it stores the message,
 * builds the spannable text (emoji, filter and links) and picks the date paddings from the message
 * direction. onMeasure then builds the layout at the maximum bubble width and sizes the bubble,
 * with the date either beside the last line or on its own row. onLayout records the offsets that
 * drawText and link hit-testing use, and onTouchEvent tells a short tap from a long press inside
 * the same padded rectangle.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.util.Linkify
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.listeners.LinkClickListener
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.utils.ClickableLinkMovement
import com.zalrebex.zangi.utils.ConversationMessageHelper
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.ViewUtils
import java.text.Bidi

class TextItem(context: Context, withoutID: Boolean) : BaseItem(context) {


    companion object {
        private val leftPadding = dpToPx(8)
        private val topPadding = dpToPx(6)
        private val rightPadding = dpToPx(8)
        private val bottomPadding = dpToPx(6)

        /**
         * One paint is shared by every TextItem, set up once from application resources, so any
         * change to it affects all bubbles.
         */
        private val paint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

        init {
            val resources = MainApplication.appContext.resources
            // If the resources are null, the text size falls back to 0.
            paint.textSize = resources?.getDimensionPixelOffset(R.dimen.incoming_outgoing_text_size)?.toFloat() ?: 0f

            paint.color = ContextCompat.getColor(MainApplication.appContext, R.color.conversation_messages_text_color)

            paint.linkColor = ContextCompat.getColor(MainApplication.appContext, R.color.link_color)
        }

    }

    /**
     * Minimum bubble width for the contact name; onMeasure clamps it to maxBubbleWidth and writes
     * the clamped value back here.
     */
    var contactNameWith = 0

    private var textHeight = 0
    private var textWidth = 0
    private var currentItemWidth = 0
    private var dateWidth = 0
    private var dateHeight = 0
    private var maxBubbleWidth = BaseItem.getDefaultBubbleWidth()


    private var parentTop = 0
    private var parentLeft = 0

    /**
     * Offset of the text inside the bubble, set in onLayout to the paddings; drawText and link
     * touch handling both read it.
     */
    private var mTop = 0
    private var mLeft = 0
    /**
     * Set to dateHeight when the date wraps below the text, otherwise 0.
     */
    private var mBottom = 0


    private var position = 0

    /**
     * Built in onMeasure through createLayout; drawing or link handling before the first measure
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var textLayout: StaticLayout
    private lateinit var text: Spannable

    private var movementMethod: ClickableLinkMovement? = null

    private var baseView: ConversationItemView? = null

    private var mReplyView: ReplyedView? = null

    private var gestureDetector: GestureDetector? = null

    init {
        if (!withoutID) {
            this.id = R.id.text_item_view_group
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {

        if (event?.action == MotionEvent.ACTION_CANCEL || event?.action == MotionEvent.ACTION_UP) {
            // The hit area is the measured bubble size shifted by the paddings, and the touch
            // point is moved by 5dp before the test.
            val rect = Rect(leftPadding, topPadding, baseItemWidth + leftPadding, topPadding + baseItemHeight)
            // A cancel is timed the same way as a release, so a cancelled gesture inside the
            // rectangle can still count as a tap or a long press.
            val time = event.eventTime - event.downTime
            // short tap inside the bubble: open link preview or forward to link handling
            if (time > 0 && time < ViewConfiguration.getLongPressTimeout() &&
                rect.contains(event.x.toInt() + dpToPx(5), event.y.toInt() + dpToPx(5))) {
                checkLinkPreviewMotionEvent(event)
                return true
            }

            // A long press does not return here; the event still falls through to
            // super.onTouchEvent.
            if (time >= ViewConfiguration.getLongPressTimeout() &&
                rect.contains(event.x.toInt() + dpToPx(5), event.y.toInt() + dpToPx(5)) &&
                baseView != null) {
                delegate?.itemsOnLongClickFunctionality(position, baseView!!)
            }
        }

        // Claiming ACTION_DOWN makes the view receive the later UP or CANCEL that the checks above
        // rely on.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            return true
        }

        return super.onTouchEvent(event)
    }


    private fun checkLinkPreviewMotionEvent(event: MotionEvent): Boolean {
        val info = message?.zangiMessageInfo

        // hasLink == 0 means the text has no links, so the whole bubble acts as one click;
        // otherwise the link movement tests the touch against the layout at the text offset.
        if (info != null && info.hasLink == 0 && baseView != null) {
            delegate?.bubbleClick(position, baseView!!, message!!)
            return true
        }

        // If createLinkView never made a movement method, the result is false.
        return movementMethod?.handleTouch(mLeft, mTop, textLayout, text, event) == true

    }


    override fun drawText(canvas: Canvas?) {
        // Adds the l and t that onLayout received to the inner text offset, so the layout is drawn
        // at the view's place in its parent.
        val topMargin = parentTop + mTop
        val leftMargin = mLeft + parentLeft

        canvas?.save()
        canvas?.translate(leftMargin.toFloat(), topMargin.toFloat())
        textLayout.draw(canvas)
        canvas?.restore()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        parentTop = t
        parentLeft = l

        // Pins the date to the bottom-right corner, inset by the time paddings.
        val date_top: Int = measuredHeight - messageDate.measuredHeight - timeBottomPadding
        val date_left: Int = measuredWidth - messageDate.measuredWidth - timeRightPadding
        messageDate.layout(date_left, date_top, date_left + messageDate.measuredWidth, date_top + messageDate.measuredHeight)

        var childLeft = leftPadding
        var childTop = topPadding

        mLeft = childLeft
        mTop = childTop

        val message = message

        // The loading view is placed only for outgoing messages, or when there is no message, and
        // only while it is visible: a square of side about dateHeight at the bottom-right, shrunk
        // by the inset.
        if (message == null || !message.isIncoming) {
            if (mLoadingView?.visibility == View.VISIBLE) {
                val loadingViewTop = measuredHeight - timeBottomPadding - dateHeight + loadingViewInset()
                val loadingViewLeft = measuredWidth - timeRightPadding - dateHeight + loadingViewInset()
                loadingView.layout(loadingViewLeft, loadingViewTop,
                        measuredWidth - timeRightPadding - loadingViewInset(),
                        measuredHeight - timeBottomPadding - loadingViewInset())
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Text always wraps at the widest allowed bubble minus the horizontal paddings, and the
        // bubble is narrowed afterwards.
        baseItemHeight = 0
        currentItemWidth = maxBubbleWidth

        createLayout(currentItemWidth - rightPadding - leftPadding)

        val date_measureSpec = MeasureSpec.makeMeasureSpec(messageDate.getTextWidthPaint() + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST)
        val date_heightMeasureSpec = MeasureSpec.makeMeasureSpec(messageDate.getTextHeightPaint(), MeasureSpec.EXACTLY)
        messageDate.measure(date_measureSpec, date_heightMeasureSpec)

        dateWidth = messageDate.measuredWidth
        dateHeight = messageDate.measuredHeight
        textHeight = textLayout.height
        mBottom = 0
        textWidth = 0
        // The width of the last line decides whether the date fits beside it.
        val lastWidth = textLayout.getLineWidth(textLayout.lineCount - 1)

        // Walks every line from last to first and keeps the widest, truncated to Int.
        for (i in 1..textLayout.lineCount) {
            textWidth = Math.max(textWidth, textLayout.getLineWidth(textLayout.lineCount - i).toInt())
        }

        // With several lines the bubble shrinks to the widest line plus paddings; a single line
        // keeps maxBubbleWidth for the check below.
        if (textLayout.lineCount > 1) {
            currentItemWidth = textWidth + timeRightPadding + leftPadding
        }

        // Example: lastWidth 200, dateWidth 40, timeRightPadding 10, leftPadding 16 gives withDate
        // 292; with currentItemWidth 280 (greater than 92) the date moves to its own row.
        val withDate = lastWidth + dateWidth + timeRightPadding * 2 + leftPadding * 2

        // date does not fit after the last line: place it on its own row below the text
        if (withDate > currentItemWidth && currentItemWidth > dateWidth + timeRightPadding * 2 + leftPadding * 2) {

            baseItemHeight = textHeight + dateHeight + topPadding + bottomPadding
            baseItemWidth = currentItemWidth

            mBottom = dateHeight

        } else if (textLayout.lineCount == 1) {
            // A single line that leaves room for the date puts it on the same row, so the width is
            // the text plus the date block.
            baseItemWidth = textWidth + dateWidth + timeRightPadding + timeLeftPadding + leftPadding
            baseItemHeight = textHeight + topPadding + bottomPadding
        } else {
            // When the widest line is narrower than the date block, the bubble is widened so the
            // date still fits.
            if (textWidth < dateWidth + timeRightPadding + timeLeftPadding) {
                baseItemWidth = textWidth + dateWidth + timeRightPadding + timeLeftPadding + rightPadding
            } else {
                baseItemWidth = textWidth + leftPadding * 2
            }

            baseItemHeight = textHeight + topPadding + bottomPadding
        }


        val message = message

        if (message == null || !message.isIncoming) {
            if (mLoadingView?.visibility == View.VISIBLE) {
                loadingView.measure(loadingViewMeasureSpec(), loadingViewMeasureSpec())
            }
        }

        // A long contact name widens the bubble, but never beyond maxBubbleWidth.
        if (baseItemWidth < contactNameWith) {
            if (contactNameWith > maxBubbleWidth) {
                contactNameWith = maxBubbleWidth

            }
            baseItemWidth = contactNameWith
        }


        // A visible reply preview also widens the bubble, capped at maxBubbleWidth.
        if (mReplyView?.visibility == View.VISIBLE) {
            val replyViewWidth: Int = mReplyView?.getReplyWidth() ?: 0
            if (baseItemWidth < replyViewWidth) {
                if (replyViewWidth > maxBubbleWidth) {
                    baseItemWidth = maxBubbleWidth
                } else {
                    baseItemWidth = replyViewWidth
                }
            }
        }

        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    private fun createLayout(width: Int) {
        // right-to-left text is aligned to the opposite side
        if (Bidi(text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel == 0) {
            // Line spacing multiplier 1, no extra spacing, and no font padding, so the layout
            // height is just the line heights.
            textLayout = StaticLayout(text, 0, text.length, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        } else {
            textLayout = StaticLayout(text, 0, text.length, paint, width, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false)
        }
    }


    /**
     * Binds the view to a message; measuring and drawing rely on the text and paddings set here.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationMessageHelper,
                   linkPreviewEnable: Boolean, baseView: ConversationItemView, filterText: String?,
                   onLinkClickListener: LinkClickListener?, replyedView: ReplyedView?) {

        this.position = position
        this.baseView = baseView
        this.mReplyView = replyedView

        mConversationAdapterHelper = conversationAdapterHelper

        // A plain copy of the message, used if createLinkView's conversions return null.
        text = SpannableString(message.msg)

        messageDate.setText(getDate(message))
        currentItemWidth = 0


        createLinkView(message, filterText, position, onLinkClickListener, baseView)
        mConversationAdapterHelper?.applyItemAlpha(message, baseView)

        this.message = message

        // Outgoing messages get extra space left of the date for the status drawable and their own
        // right padding; incoming ones get none of that space.
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
        } else {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
        }

        setMessageStatus()

    }


    private fun createLinkView(message: ZangiMessage, filterText: String?, position: Int, onLinkClickListener: LinkClickListener?, conversationItemView: ConversationItemView) {

        // Throws if the helper or its cache is null.
        val smileTextCache = mConversationAdapterHelper?.smileTextCache!!

        // Emoji are parsed only when the cache has no entry for this message and the message info
        // reports smiles; otherwise the cached entry is read, which may be null.
        if (!smileTextCache.containsKey(message.getMsgId()) && message.zangiMessageInfo != null && message.zangiMessageInfo.hasSmile != 0) {
            val resources = context.resources
            val sb = StringBuilder()
            // Fills sb with the converted text and reports whether any emoji were found; the HTML
            // is then parsed with SmileGetterItem as the image getter.
            val findEmoji = SmileGetterItem.parseEmojisResult(message.msg, sb)
            if (findEmoji) {
                val htmlText = Html.fromHtml(sb.toString(), SmileGetterItem(resources, false), null)!!
                SmileGetterItem.setCentredSpan(sb, htmlText)
                ScreenUtils.toSpannable(htmlText, filterText)?.let { text = it }
            } else {
                ScreenUtils.toSpannable(message.msg, filterText)?.let { text = it }
            }
        } else {
            val htmlText = mConversationAdapterHelper?.smileTextCache?.get(message.getMsgId())
            ScreenUtils.toSpannable(htmlText, filterText)?.let { text = it }
        }

        // Links are added when there is no message info or it reports links: web URLs and phone
        // numbers first, then e-mails through the helper's pattern with a mailto scheme.
        if (message.zangiMessageInfo == null || message.zangiMessageInfo.hasLink != 0) {
            Linkify.addLinks(text, Linkify.WEB_URLS or Linkify.PHONE_NUMBERS)
            Linkify.addLinks(text, mConversationAdapterHelper?.emailPattern, "mailto:")
            // The link movement is created only here, and loadLinkInfo is given the linkified
            // text.
            movementMethod = ClickableLinkMovement.create(conversationItemView, position, onLinkClickListener) as ClickableLinkMovement
            conversationItemView.loadLinkInfo(message, text, position)
        }
    }

}
