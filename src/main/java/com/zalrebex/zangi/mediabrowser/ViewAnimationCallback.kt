/*
 * Supplies the views, thumbnail bitmap and background and browser controls that ImageZoomAnimator
 * delegates to.
 */
package com.zalrebex.zangi.mediabrowser

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

interface ViewAnimationCallback {
    fun getThumbBitmap() : Bitmap?
    fun setBackgroundAlpha(alpha: Float)
    fun animateBackgroundAlpha(from: Float, to: Float, duration: Long)
    fun setBackgroundVisibility(visibility: Int)
    fun getBrowserOffset() : Int
    fun setBrowserVisibility(visibility: Int)
    /**
     * ImageZoomAnimator feeds this to animateBackgroundAlpha as the fade's starting alpha.
     */
    fun getInitialScale(): Float
    fun getAnimatedImageView(): RoundImageView
    fun getRootView(): View
    fun hideBrowser()
    fun getThumbView2() : ImageView?
}
