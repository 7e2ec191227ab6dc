/*
 * Keeps a list of amplitudes normalised to 0..1 and draws them as vertical lines centred on the
 * middle, the newest at the right edge. Each line takes twice the line width.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.zalrebex.zangi.dpToPx

/**
 * A level meter for recording: each update adds a bar for the recorder's amplitude (0..32767) at
 * the right end, and older bars scroll left.
 */
class VisualizerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val amplitudes = ArrayList<Float>()
    private val lineWidth = dpToPx(2)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = lineWidth.toFloat()
    }

    /** Starts an empty meter. */
    fun recreate() {
        amplitudes.clear()
        invalidate()
    }

    fun update(amplitude: Int) {
        // For example, 16383 becomes about 0.5.
        amplitudes.add(amplitude.coerceIn(0, 32767) / 32767f)
        // Before layout the width is 0, so nothing is trimmed.
        val max = if (width > 0) width / (lineWidth * 2) else amplitudes.size
        // The oldest bars, at the front, are dropped first.
        while (amplitudes.size > max && amplitudes.isNotEmpty()) amplitudes.removeAt(0)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val middle = height / 2f
        var x = width.toFloat() - lineWidth
        for (i in amplitudes.indices.reversed()) {
            // A half-height of at least 1 px keeps silence visible.
            val half = maxOf(1f, amplitudes[i] * middle)
            canvas.drawLine(x, middle - half, x, middle + half, paint)
            x -= lineWidth * 2
        }
    }
}
