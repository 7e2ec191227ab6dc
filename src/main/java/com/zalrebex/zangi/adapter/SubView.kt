/*
 * Fixed-height 50dp strip that shows one bold label in the app's main color. Its text size is
 * scaled by the configured font scale. onMeasure gives the text exactly its paint-measured size
 * and takes the full offered width. onLayout then puts the text 16dp from the right edge in RTL or
 * from the left edge otherwise, centred vertically.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.FrameLayout
import com.atomcall.atom.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.SimpleTextView

/**
 * isRTL may be passed as null, but onLayout dereferences it with !!, so it must be non-null once
 * layout happens.
 */
class SubView(_context: Context, isRTL: Boolean?) : FrameLayout(_context) {

    val MARGIN = 16.dpToPx()
    val VIEW_HEIGHT = 50.dpToPx()

    var _context = _context
    var subText: SimpleTextView? = null

    var isRTL: Boolean? = false

    init {
        this.isRTL = isRTL
        createSubText()
    }

    private fun createSubText() {
        subText = SimpleTextView(_context)
        subText?.id = R.id.cache_sub_text
        subText?.text = _context.resources.getString(R.string.indicator_messages)
        subText?.elipSizeEnd = false
        subText?.typeface = Typeface.DEFAULT_BOLD
        subText?.textColor = ContextCompat.getColor(_context, R.color.app_main_color)
        // Base size 14 times FONT_SCALE_SIZE (default 1.0), truncated; for example, a scale of 1.3
        // gives 18.2, which becomes 18.
        subText?.textSize = (14 * NotificationHelper.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1.0f)).toInt()
        addView(subText)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var right = right
        var left = left
        val w = right - left
        // center the text vertically within the fixed view height
        val y = (VIEW_HEIGHT - this.subText!!.textHeightPaint!!) / 2
        if (isRTL!!) {
//            rtl
            if (subText != null) {
                // Positions are relative to this view, so they use its width w. Example: w = 720,
                // MARGIN = 32 and text width 200 give left 488 and right 688.
                left = w - MARGIN - subText!!.textWidthPaint!!
                right = w - MARGIN
                // The child is laid out 2dp taller than the height it was measured with in
                // onMeasure.
                subText!!.layout(left, y, right, y + subText!!.textHeightPaint!! + 2.dpToPx())
            }
        } else {
//            ltr
            var left = left
            var right = right
            left = MARGIN
            if (subText != null) {
                right = left + subText!!.textWidthPaint!!
                subText!!.layout(left, y, right, y + subText!!.textHeightPaint!! + 2.dpToPx())

            }
        }

    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val w = View.MeasureSpec.getSize(widthSpec)
        if (subText != null) {
            val textWidthSpec = View.MeasureSpec.makeMeasureSpec(subText!!.textWidthPaint!!, View.MeasureSpec.EXACTLY)
            val textHeightSpec = View.MeasureSpec.makeMeasureSpec(subText!!.textHeightPaint!!, View.MeasureSpec.EXACTLY)
            subText!!.measure(textWidthSpec, textHeightSpec)
        }
        // Height is always VIEW_HEIGHT, whatever heightSpec says; width is the spec's size, which
        // can be 0 under an UNSPECIFIED spec.
        setMeasuredDimension(w, VIEW_HEIGHT)
    }
}
