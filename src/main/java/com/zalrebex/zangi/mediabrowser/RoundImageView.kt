package com.zalrebex.zangi.mediabrowser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

/**
 * An image view drawn inside a rounded rectangle. The top and bottom clips cut that many pixels
 * off the drawn area, as the zoom animation needs while the image grows out of its bubble.
 */
open class RoundImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    private val clipPath = Path()
    private val rect = RectF()
    private var cornerRadius = 0f
    private var topClip = 0f
    private var bottomClip = 0f

    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        invalidate()
    }

    fun setCornerRadius(radius: Int) {
        setCornerRadius(radius.toFloat())
    }

    fun setTopClip(clip: Float) {
        topClip = clip
        invalidate()
    }

    fun setBottomClip(clip: Float) {
        bottomClip = clip
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (cornerRadius <= 0f && topClip <= 0f && bottomClip <= 0f) {
            super.onDraw(canvas)
            return
        }
        rect.set(0f, topClip, width.toFloat(), height - bottomClip)
        clipPath.reset()
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
        val save = canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restoreToCount(save)
    }
}
