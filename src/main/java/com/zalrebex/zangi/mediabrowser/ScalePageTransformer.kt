package com.zalrebex.zangi.mediabrowser

import android.support.v4.view.ViewPager
import android.view.View

class ScalePageTransformer : ViewPager.PageTransformer {

    private val MIN_SCALE = 0.75f

    /**
     * Pages left of centre slide normally. The incoming page fades and shrinks: at position 0.5,
     * alpha is 0.5 and scale 0.875.
     */
    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width

        when {
            position < -1 -> // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.alpha = 0f

            // Reset explicitly because a page view scaled earlier in the (0,1] branch can land
            // here.
            position <= 0 -> { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.alpha = 1f
                view.translationX = 0f
                view.scaleX = 1f
                view.scaleY = 1f

            }

            // At position 1 the scale reaches MIN_SCALE and alpha reaches 0.
            position <= 1 -> { // (0,1]
                // Fade the page out.
                view.alpha = 1 - position

                // Scale the page down (between MIN_SCALE and 1)
                val scaleFactor = (MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position)))
                view.scaleX = scaleFactor
                view.scaleY = scaleFactor
            }

            else -> // (1,+Infinity]
            // This page is way off-screen to the right.
                view.alpha = 0f
        }
    }
}
