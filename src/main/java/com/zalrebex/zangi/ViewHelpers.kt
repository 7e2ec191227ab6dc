package com.zalrebex.zangi

import android.view.View

import com.zalrebex.zangi.utils.ScreenUtils

/**
 * Extension functions and utilities for common view operations
 */

/**
 * Converts density-independent pixels to actual pixels.
 * 
 * @return The actual pixel value
 */
fun Int.dpToPx(): Int {
    return ScreenUtils.dpToPx(this)
}

/**
 * Converts pixels to density-independent pixels.
 * 
 * @return The density-independent pixel value
 */
fun Int.pxToDp(): Int {
    return ScreenUtils.pxToDp(this)
}

val Int.dpToPx: Int
    get() = ScreenUtils.dpToPx(this)

@JvmName("dpToPxOf")
fun dpToPx(dp: Int): Int = ScreenUtils.dpToPx(dp)

@JvmName("pxToDpOf")
fun pxToDp(px: Int): Int = ScreenUtils.pxToDp(px)

/**
 * Extension function for Float to convert density-independent pixels to actual pixels.
 * 
 * @return The actual pixel value
 */
fun Float.dpToPxFloat(): Float {
    return ScreenUtils.dpToPx(this)
}

/**
 * Extension function for View to show the view.
 * Sets visibility to VISIBLE.
 */
fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Extension function for View to hide the view.
 * Sets visibility to GONE.
 */
fun View.hide() {
    // GONE also frees the view's layout space, unlike INVISIBLE.
    visibility = View.GONE
}

/**
 * Extension function for View to check if view is visible.
 * 
 * @return true if visibility is VISIBLE, false otherwise
 */
fun View.isVisible(): Boolean = visibility == View.VISIBLE

/**
 * Extension function for View to check if view is gone.
 * 
 * @return true if visibility is GONE or INVISIBLE, false otherwise
 */
fun View.isGone(): Boolean = visibility == View.GONE || visibility == View.INVISIBLE

/**
 * Extension function for View to set gone or visible.
 * 
 * @param gone If true, sets visibility to GONE; if false, sets to VISIBLE
 */
fun View.setGoneOrVisible(gone: Boolean) {
    // Only GONE or VISIBLE is set here, never INVISIBLE.
    visibility = if (gone) View.GONE else View.VISIBLE
}

@JvmName("setGoneOrVisibleOf")
fun setGoneOrVisible(view: View, gone: Boolean) = view.setGoneOrVisible(gone)

@JvmName("isVisibleOf")
fun isVisible(view: View): Boolean = view.isVisible()

@JvmName("showOf")
fun show(view: View) = view.show()

@JvmName("hideOf")
fun hide(view: View) = view.hide()

/**
 * Linear interpolation between two values.
 * Formula: start + fraction * (end - start)
 * 
 * @param startValue The start value
 * @param endValue The end value
 * @param fraction The interpolation fraction (0.0 to 1.0)
 * @return The interpolated value
 */
fun lerp(startValue: Float, endValue: Float, fraction: Float): Float {
    // Example: lerp(10f, 20f, 0.25f) = 12.5. A fraction outside 0..1 is not clamped and
    // extrapolates.
    return startValue + fraction * (endValue - startValue)
}
