/*
 * Draws a chat event row: a centered message bubble, optionally placed below a date header that is
 * built only when sectionNameByDate is first read. onMeasure builds a StaticLayout of the current
 * text, wrapped to 72% of the shorter screen side, and sizes the bubble from it. onLayout then
 * centers each child horizontally, using the sizes measured in that pass. Both methods check the
 * nullable backing field rather than the getter, so measuring or laying out never creates the
 * header. updateItem has to run before measuring for the bubble size to match the text shown.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.StaticLayout
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.ChatMessageUtils
import com.zalrebex.zangi.utils.ScreenUtils
import kotlin.math.min

class EventItem : ViewGroup {
    private val intActivitySizes = ScreenUtils.getScreenSize(MainApplication.getMainContext())
    private var textLayout: StaticLayout? = null
    private var textTopPadding = 2.dpToPx()
    private var textBottomPadding = 2.dpToPx()
    private var textLeftRightPadding = 12.dpToPx()
    private var topPadding = 4.dpToPx()
    private var bottomPadding = 4.dpToPx()
    private val sizes = ScreenUtils.getScreenSize(MainApplication.getMainContext())

    /**
     * Cap for the bubble width: 72% of the shorter screen side, e.g. a 1080x1920 screen gives 1080
     * * 72 / 100 = 777 px.
     */
    val bubbleMaxWith: Int = (min(sizes[0], sizes[1]) * 72) / 100

    private lateinit var messageText: TextView
    var _sectionNameByDate: TextView? = null

    // Date header view, created and added on first access
    val sectionNameByDate: TextView
        get() {
            if (_sectionNameByDate == null) {
                _sectionNameByDate = TextView(context)
                _sectionNameByDate?.id = R.id.messages_group_text
                _sectionNameByDate?.background = ContextCompat.getDrawable(context, R.drawable.conversation_item_time_layout_background)
                _sectionNameByDate?.setAllCaps(true)
                _sectionNameByDate?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
                _sectionNameByDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_text_size)?.toFloat() ?: 0.0f)
                _sectionNameByDate?.setTypeface(null, Typeface.BOLD)
                _sectionNameByDate?.gravity = Gravity.CENTER
                addView(_sectionNameByDate)
            }
            return _sectionNameByDate!!

        }

    /**
     * messageText is the only child created up front; its 10dp side padding and 2dp vertical
     * padding feed into the measure specs built in onMeasure.
     */
    constructor(context: Context) : super(context) {
        messageText = TextView(context)
        messageText.gravity = Gravity.CENTER
        messageText.setPadding(10.dpToPx(), 2.dpToPx(), 10.dpToPx(), 2.dpToPx())
        messageText.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelOffset(R.dimen.small_text_size).toFloat())
        messageText.setBackground(ContextCompat.getDrawable(context, R.drawable.conversation_item_group_info_background))
        addView(messageText)
    }


    private fun createLayout(maxWidth: Int): Boolean {
        // The layout wraps to exactly maxWidth, so its width is that cap rather than the width of
        // the longest line, and its height grows with the number of wrapped lines.
        textLayout = StaticLayout(messageText.text, 0, messageText.text.length, messageText.paint, maxWidth, android.text.Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true)
        return true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        // When the backing field is null the comparison is false, so the message alone is placed
        // at topPadding.
        if (_sectionNameByDate?.visibility == VISIBLE) {
            val l = (width - sectionNameByDate.measuredWidth) / 2
            sectionNameByDate.layout(l, topPadding, l + sectionNameByDate.measuredWidth, topPadding + sectionNameByDate.measuredHeight)
            var tl = (width - messageText.measuredWidth) / 2
            // Message top = header height + 3 * topPadding, e.g. a 40 px header with 12 px padding
            // puts it at 76 px, which matches the height counted in onMeasure.
            val messageTop = topPadding + sectionNameByDate.measuredHeight + topPadding * 2
            messageText.layout(tl, messageTop, tl + messageText.measuredWidth, messageTop + messageText.measuredHeight)
        } else {
            val l = (width - messageText.measuredWidth) / 2
            messageText.layout(l, topPadding, l + messageText.measuredWidth, topPadding + messageText.measuredHeight)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = bubbleMaxWith
        // The wrap width leaves 12dp on each side, e.g. 777 - 2 * 36 = 705 px at density 3.
        val textMaxWidth = maxWidth - textLeftRightPadding * 2

        var totalHeight = 0
        if (_sectionNameByDate?.visibility == VISIBLE) {
            // The header is measured against this view's own specs, not the bubble cap.
            measureChild(sectionNameByDate, widthMeasureSpec, heightMeasureSpec)
            totalHeight += sectionNameByDate.measuredHeight + topPadding * 2
        }

        createLayout(textMaxWidth)
        // Both specs are AT_MOST: width is the wrap width plus messageText's horizontal padding,
        // and height is the wrapped text height plus 2dp + 2dp, so the TextView may come out
        // smaller than either limit.
        messageText.measure(MeasureSpec.makeMeasureSpec(textLayout?.width!! + messageText.paddingLeft + messageText.paddingRight, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(textLayout?.height!! + textTopPadding + textBottomPadding, MeasureSpec.AT_MOST))
        totalHeight += messageText.measuredHeight + topPadding + bottomPadding
        // Width takes the parent's spec size as given; height is the stacked sum of header,
        // message and paddings computed above.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), totalHeight)
    }

    fun updateItem(message: ZangiMessage) {
        // Only the text changes here; the next measure pass rebuilds the StaticLayout from it.
        ChatMessageUtils.setMessageText(context, messageText, message)
    }
}
