package com.zalrebex.zangi.core.gif

import android.content.res.Resources
import android.graphics.PointF

/**
 * The frame a gif is laid out in: its origin and size, in pixels.
 */
class AnimationSettings(x: Float, y: Float, width: Float, height: Float) {

    class Size(var width: Float, var height: Float)

    val origin = PointF(x, y)
    val size = Size(width, height)

    val width: Float
        get() = size.width

    val right: Float
        get() = origin.x + size.width

    val bottom: Float
        get() = origin.y + size.height

    companion object {
        /**
         * The whole screen.
         */
        @JvmStatic
        fun getDefault(): AnimationSettings {
            val metrics = Resources.getSystem().displayMetrics
            return AnimationSettings(0f, 0f, metrics.widthPixels.toFloat(), metrics.heightPixels.toFloat())
        }

        @JvmStatic
        fun defaults() = getDefault()
    }
}
