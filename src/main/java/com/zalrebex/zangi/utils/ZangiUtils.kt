/*
 * Turns a bitmap into a round avatar. It draws an opaque circle on a new square bitmap, then
 * paints the source's centre square over it so that only the pixels inside the circle remain.
 */
package com.zalrebex.zangi.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect

/**
 * Bitmap helpers for avatars.
 */
object ZangiUtils {

    /** The bitmap's centre square cut to a circle, transparent outside. */
    @JvmStatic
    fun getCroppedBitmap(bitmap: Bitmap): Bitmap {
        val side = Math.min(bitmap.width, bitmap.height)
        val output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint)
        // SRC_IN keeps the source only where the circle already put alpha, so the circle must be
        // drawn first.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // For a 200x100 bitmap, side is 100, left is 50 and top is 0, so the middle 100x100 square
        // is copied.
        val left = (bitmap.width - side) / 2
        val top = (bitmap.height - side) / 2
        canvas.drawBitmap(bitmap, Rect(left, top, left + side, top + side), Rect(0, 0, side, side), paint)
        return output
    }
}
