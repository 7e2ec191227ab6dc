/*
 * Keeps a cached StaticLayout in step with the text and its styling. Changing the text, size,
 * typeface, ellipsis or gravity drops the layout and asks for a new measure and draw, while colour
 * and offsetY only redraw. onMeasure builds the layout for the measured width, and onDraw rebuilds
 * it from the current width if it was dropped in between. The explicit set and get methods give
 * Java callers the same paths as the properties.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import com.zalrebex.zangi.dpToPx

/**
 * One text drawn with a static layout and no TextView machinery. Sizes are in dp. The parent
 * measures it from textWidthPaint and textHeightPaint; with elipSizeEnd a text wider than the view
 * is cut with an ellipsis. gravity END aligns the text to the right; offsetY moves it down.
 */
class SimpleTextView(context: Context) : View(context) {

    private val textPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
    /**
     * A null value means the cached layout is stale and must be rebuilt before drawing.
     */
    private var layout: Layout? = null

    var text: CharSequence? = null
        /**
         * The JvmName renames keep the generated setters from clashing with the setText,
         * setTextColor and similar methods below, which have the same JVM signatures.
         */
        @JvmName("assignText") set(value) {
            // Equal text skips the relayout, so setting the same value again costs no measure
            // pass.
            if (field == value) return
            field = value
            relayout()
        }

    var textColor: Int
        get() = textPaint.color
        @JvmName("assignTextColor") set(value) {
            textPaint.color = value
            invalidate()
        }

    var textSize: Int = 0
        @JvmName("assignTextSize") set(value) {
            field = value
            // The size is kept in dp, and the paint gets it converted to pixels.
            textPaint.textSize = dpToPx(value).toFloat()
            relayout()
        }

    var typeface: Typeface?
        get() = textPaint.typeface
        @JvmName("assignTypeface") set(value) {
            textPaint.typeface = value
            relayout()
        }

    var elipSizeEnd = true
        @JvmName("assignElipSizeEnd") set(value) {
            field = value
            relayout()
        }

    var gravity = Gravity.START
        set(value) {
            field = value
            relayout()
        }

    var offsetY = 0f
        set(value) {
            field = value
            invalidate()
        }

    /** The text's width in pixels plus the horizontal padding. */
    val textWidthPaint: Int
        @JvmName("textWidthPaintValue") get() =
            if (text.isNullOrEmpty()) 0 else Math.ceil(textPaint.measureText(text.toString()).toDouble()).toInt() + paddingLeft + paddingRight

    /** One line's height in pixels plus the vertical padding. */
    val textHeightPaint: Int
        @JvmName("textHeightPaintValue") get() =
            if (text.isNullOrEmpty()) 0 else Math.ceil((textPaint.descent() - textPaint.ascent()).toDouble()).toInt() + paddingTop + paddingBottom

    /**
     * The property's default of 0 never reaches the paint, so this assignment runs the setter to
     * give the paint its starting size.
     */
    init {
        textSize = 14
    }

    fun setText(value: CharSequence?) {
        text = value
    }

    fun setTextColor(color: Int) {
        textColor = color
    }

    fun setTextSize(size: Int) {
        textSize = size
    }

    fun setTypeface(value: Typeface?) {
        typeface = value
    }

    fun setElipSizeEnd(value: Boolean) {
        elipSizeEnd = value
    }

    fun getTextWidthPaint(): Int = textWidthPaint

    fun getTextHeightPaint(): Int = textHeightPaint

    private fun relayout() {
        layout = null
        requestLayout()
        invalidate()
    }

    private fun buildLayout(width: Int): Layout? {
        val value = text ?: return null
        // Width left after padding, never negative, e.g. a width of 100 with 8 on each side gives
        // 84.
        val available = Math.max(0, width - paddingLeft - paddingRight)
        val shown = if (elipSizeEnd) TextUtils.ellipsize(value, textPaint, available.toFloat(), TextUtils.TruncateAt.END) else value
        // Only a gravity that resolves to RIGHT aligns the text opposite; START, CENTER and every
        // other value use normal alignment.
        val alignment = if (Gravity.getAbsoluteGravity(gravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.RIGHT)
            Layout.Alignment.ALIGN_OPPOSITE else Layout.Alignment.ALIGN_NORMAL
        return StaticLayout(shown, textPaint, Math.max(available, 1), alignment, 1f, 0f, false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Under AT_MOST or EXACTLY the given width is used even when it is wider than the text.
        // Only an EXACTLY height overrides the one-line height.
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) textWidthPaint else MeasureSpec.getSize(widthMeasureSpec)
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) MeasureSpec.getSize(heightMeasureSpec) else textHeightPaint
        layout = buildLayout(width)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Handles a layout dropped after the last measure, or a draw before any measure; the
        // rebuilt layout is cached.
        val l = layout ?: buildLayout(width).also { layout = it } ?: return
        canvas.save()
        // offsetY moves only the drawing, not the measured height, so a large value can push text
        // past the bottom edge.
        canvas.translate(paddingLeft.toFloat(), paddingTop + offsetY)
        l.draw(canvas)
        canvas.restore()
    }
}
