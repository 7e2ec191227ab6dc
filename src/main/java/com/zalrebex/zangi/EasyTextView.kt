/*
 * Draws a single line of text straight onto the canvas and sizes itself to the text bounds plus
 * fixed padding of 10 px in width and 25 px in height.
 */
package com.zalrebex.zangi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.view.View
import com.atomcall.atom.R

class EasyTextView constructor(context: Context) : View(context) {

    var text: String? = null
        set(value) {
            // Setting the same text again skips the redraw.
            if (field != value) {
                field = value
                invalidate()
            }
        }
    var textColorRes: Int = R.color.color_black
    var textSize: Int = 17
        set(value) {
            // The value is converted from dp to pixels; this setting and textColorRes only reach
            // the paint if set before the lazy paint is first used.
            field = dpToPx(value)
        }

    val paint by lazy {
        TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            density = resources.displayMetrics.density
            color = ContextCompat.getColor(context, textColorRes)
            textSize = this@EasyTextView.textSize.toFloat()
            drawableState = this@EasyTextView.drawableState
            isFakeBoldText = false
            textSkewX = 0.0f
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val text = this.text ?: return
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        // The baseline centres the glyph bounds vertically: with a height of 60 and bounds from
        // top -20 to bottom 4, the baseline is 18 + 20 = 38, so the glyphs span 18 to 42.
        canvas?.drawText(text, 0f, (height - bounds.height()) / 2f - bounds.top, paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val bounds = Rect()
        paint.getTextBounds(text.orEmpty(), 0, text.orEmpty().length, bounds)
        val h = bounds.height() + 25
        val w = bounds.width() + 10
        super.onMeasure(w, h)
        setMeasuredDimension(w, h)
    }
}
