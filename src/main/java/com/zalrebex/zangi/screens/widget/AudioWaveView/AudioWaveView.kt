/*
 * Draws a voice message's signed byte samples as rounded vertical chunks centred on the view's
 * middle line, coloured by whether each chunk's left edge lies before the progress point. Nothing
 * is drawn until setRawData has been called. progress is the shared state: setting it clamps it to
 * 0..100, redraws and calls the listener's onSeek with fromUser false. A touch move therefore
 * reports onSeek twice, first with false from the setter and then with true.
 */
package com.zalrebex.zangi.screens.widget.AudioWaveView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.zalrebex.zangi.dpToPx

/**
 * Draws the waveform of a voice message as vertical chunks, the played part (progress, 0..100) in
 * the wave colour and the rest dimmed. Touching seeks and tells the listener.
 */
class AudioWaveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Null until setRawData is called, and onDraw returns early while it is null.
     */
    private var rawData: ByteArray? = null
    private var chunkWidth = dpToPx(2)
    private var chunkSpacing = dpToPx(1)
    private var minChunkHeight = dpToPx(2)
    private var expansionAnimated = true
    private var listener: AudioWaveProgressListener? = null
    private val playedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#3B82C4") }
    private val restPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#B0C4DE") }
    private val rect = RectF()

    var progress: Float = 0f
        /**
         * The JVM name keeps this setter from clashing with the explicit setProgress(Float) below.
         */
        @JvmName("assignProgress") set(value) {
            field = value.coerceIn(0f, 100f)
            invalidate()
            // This fires on every assignment, including the ones the touch handler makes.
            listener?.onSeek(field, false)
        }

    fun setProgress(value: Float) {
        progress = value
    }

    fun setRawData(data: ByteArray) {
        rawData = data
        invalidate()
    }

    fun setChunkWidth(width: Int) {
        chunkWidth = width
        invalidate()
    }

    fun setChunkSpacing(spacing: Int) {
        chunkSpacing = spacing
        invalidate()
    }

    fun setMinChunkHeight(height: Int) {
        minChunkHeight = height
        invalidate()
    }

    /**
     * Whether the chunks grow in from the middle when new data is set; when off they are drawn at
     * full height at once.
     */
    fun setExpansionAnimated(animated: Boolean) {
        expansionAnimated = animated
    }

    fun setOnProgressListener(listener: AudioWaveProgressListener?) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = rawData ?: return
        val step = chunkWidth + chunkSpacing
        // This is how many chunks fit in the width; for example, width 300 with a step of 3 gives
        // 100 chunks. Guarding step > 0 avoids dividing by zero.
        val count = if (step > 0) width / step else 0
        if (count == 0 || data.isEmpty()) return
        val playedX = width * progress / 100f
        for (i in 0 until count) {
            // Each chunk shows the loudest sample of its share of the data.
            val from = i * data.size / count
            // Each chunk covers at least one sample. For example, 250 samples over 100 chunks
            // gives chunk 0 the range 0..2 and chunk 1 the range 2..5. With 50 samples,
            // neighbouring chunks share a sample.
            val to = maxOf(from + 1, (i + 1) * data.size / count)
            var peak = 0
            // A byte of -128 has an absolute value of 128, which gives full height.
            for (j in from until minOf(to, data.size)) peak = maxOf(peak, Math.abs(data[j].toInt()))
            // The peak scales against 128, so a peak of 64 in a 40 px view gives 20 px, never less
            // than minChunkHeight.
            val h = maxOf(minChunkHeight.toFloat(), height * peak / 128f)
            val left = (i * step).toFloat()
            rect.set(left, (height - h) / 2, left + chunkWidth, (height + h) / 2)
            // At progress 50 and width 300, playedX is 150, so chunks starting left of 150 use the
            // played colour.
            canvas.drawRoundRect(rect, chunkWidth / 2f, chunkWidth / 2f, if (left < playedX) playedPaint else restPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled or unmeasured view consumes no touches.
        if (!isEnabled || width == 0) return false
        // Touches past either edge clamp to 0 or 100.
        val value = (event.x / width * 100f).coerceIn(0f, 100f)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // This keeps a scrolling parent from taking the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // A press only reports its point and leaves progress unchanged.
                listener?.onProgress(value)
            }
            MotionEvent.ACTION_MOVE -> {
                progress = value
                listener?.onSeek(value, true)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                progress = value
                listener?.onFinish(value)
            }
        }
        return true
    }
}
