/*
 * Draws a fixed-height footer row with a clear-cache label, a size label that starts hidden, a
 * progress bar and a divider line, all created and added in init. onMeasure fixes the row height
 * to VIEW_HEIGHT and measures each text child to the width and height its own paint reports.
 * onLayout then places the children by hand, choosing mirrored positions from isRTL. Callers reach
 * the children through the public fields to change text or visibility.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.atomcall.atom.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.pxToDp
import com.zalrebex.zangi.utils.SimpleTextView

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable

/**
 * isRTL must be non-null before the first layout pass, since onLayout dereferences it with !!.
 */
class FooterView(var _context: Context, var isRTL: Boolean?) : FrameLayout(_context) {
    var footerSizeText: SimpleTextView? = null
    var footerText: SimpleTextView? = null
    var progressBar: ProgressBar? = null
    var line: View? = null
    /**
     * These pixel sizes are computed once at construction and used by both measuring and layout.
     */
    val MARGIN = dpToPx(16)
    val VIEW_HEIGHT = dpToPx(50)
    val LINE_HEIGHT = pxToDp(1)

    init {

        backgroundDrawable = ContextCompat.getDrawable(_context, R.drawable.list_item_or_button_click_riple_hover)
        // Children are added as label, size text, progress bar, then line, so later children draw
        // above earlier ones.
        createFooterText()
        createSizeText()
        createProgressBar()
        createLine()
    }

    /**
     * Creates the footer text.
     */
    fun createFooterText() {
        footerText = SimpleTextView(_context)
        footerText?.setId(R.id.cache_footer_text)
        footerText?.setText(_context.resources.getString(R.string.clear_cache))
        footerText?.setElipSizeEnd(false)
        footerText?.setTextColor(ContextCompat.getColor(_context, R.color.color_dark_gray))
        // The 16 base size is scaled by the configured FONT_SCALE_SIZE, default 1, then truncated;
        // e.g. a scale of 1.1 gives 17.6, stored as 17.
        footerText?.setTextSize((16 * NotificationHelper.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f)).toInt())
        footerText?.setTypeface(Typeface.SANS_SERIF)
        addView(footerText)
    }

    /**
     * Creates the line.
     */
    fun createLine() {
        line = View(_context)
        line?.backgroundColor = ContextCompat.getColor(_context, R.color.divider_color)
        addView(line)
    }

    /**
     * Creates the progress bar.
     */
    fun createProgressBar() {
        progressBar = ProgressBar(_context)
        progressBar?.setId(R.id.cache_footer_progress)
        addView(progressBar)
    }

    /**
     * Creates the size text.
     */
    fun createSizeText() {
        footerSizeText = SimpleTextView(_context)
        footerSizeText?.setId(R.id.cache_footer_size)
        footerSizeText?.setTextColor(ContextCompat.getColor(_context, R.color.app_main_color))
        footerSizeText?.setTextSize((16 * NotificationHelper.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f)).toInt())
        footerSizeText?.setTypeface(Typeface.SANS_SERIF)
        // The size label stays hidden until a caller changes its visibility, although layout still
        // positions it.
        footerSizeText?.setVisibility(View.GONE)
        footerSizeText?.setElipSizeEnd(false)
        addView(footerSizeText)
    }

    /* (non-Javadoc)
     * @see android.widget.FrameLayout#onLayout(boolean, int, int, int, int)
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (isRTL!!) {
            layoutRtl(changed, left, top, right, bottom)
        } else {
            layoutLtr(changed, left, top, right, bottom)
        }
    }

    fun layoutRtl(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        // Centers the text vertically in the row; e.g. VIEW_HEIGHT 150px and a text height of 50px
        // give textTop 50. Each text box's bottom is extended 2dp beyond the text height.
        val textTop = (VIEW_HEIGHT - footerText!!.getTextHeightPaint()) / 2
        // In RTL the label's right edge sits at w - MARGIN and its left edge is found by
        // subtracting the painted text width.
        footerText?.layout(w - MARGIN - footerText!!.getTextWidthPaint(), textTop, w - MARGIN, textTop + footerText!!.getTextHeightPaint() + dpToPx(2))
        footerSizeText?.layout(MARGIN, textTop, (MARGIN + footerSizeText!!.getTextWidthPaint()), textTop + footerSizeText!!.getTextHeightPaint() + dpToPx(2))
        // The square progress bar shares the left margin with the size label, so the two occupy
        // the same spot.
        progressBar?.layout(MARGIN, 0, MARGIN + VIEW_HEIGHT, VIEW_HEIGHT)
        // The line spans the full width and starts 2 units above the row bottom, reaching
        // VIEW_HEIGHT + LINE_HEIGHT.
        line?.layout(0, VIEW_HEIGHT - pxToDp(2), w, VIEW_HEIGHT + LINE_HEIGHT)
    }

    fun layoutLtr(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        // Mirror of layoutRtl: the label starts at the left margin and the size text and progress bar
        // end at the right margin.
        val textTop = (VIEW_HEIGHT - footerText!!.getTextHeightPaint()) / 2
        footerText?.layout(MARGIN, textTop, MARGIN + footerText!!.getTextWidthPaint(), textTop + footerText!!.getTextHeightPaint() + dpToPx(2))
        // The right edge is w - MARGIN; dpToPx(16) yields the same value as MARGIN, so the left
        // edge equals the right edge minus the painted text width.
        footerSizeText?.layout(w - dpToPx(16) - footerSizeText!!.getTextWidthPaint(), textTop, w - MARGIN, textTop + footerSizeText!!.getTextHeightPaint() + dpToPx(2))
        progressBar?.layout(w - MARGIN - VIEW_HEIGHT, 0, w - MARGIN, VIEW_HEIGHT)
        line?.layout(0, VIEW_HEIGHT - pxToDp(2), w, VIEW_HEIGHT + LINE_HEIGHT)
    }

    /* (non-Javadoc)
     * @see android.widget.FrameLayout#onMeasure(int, int)
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is taken from the spec whatever its mode, while the height ignores
        // heightMeasureSpec and is fixed by setMeasuredDimension below.
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Measuring text children to their paint sizes keeps measured sizes consistent with the
        // boxes onLayout builds from the same getTextWidthPaint and getTextHeightPaint values.
        footerText?.measure(MeasureSpec.makeMeasureSpec(footerText!!.getTextWidthPaint(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(footerText!!.getTextHeightPaint(), MeasureSpec.EXACTLY))
        footerSizeText?.measure(MeasureSpec.makeMeasureSpec(footerSizeText!!.getTextWidthPaint(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(footerSizeText!!.getTextHeightPaint(), MeasureSpec.EXACTLY))
        progressBar?.measure(MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY))
        line?.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(LINE_HEIGHT, MeasureSpec.EXACTLY))
        setMeasuredDimension(w, VIEW_HEIGHT)
    }

}
