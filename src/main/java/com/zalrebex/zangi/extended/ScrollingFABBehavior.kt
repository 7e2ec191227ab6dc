package com.zalrebex.zangi.extended

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Slides the floating button out below the screen while the content scrolls down, and back when it
 * scrolls up.
 */
class ScrollingFABBehavior @JvmOverloads constructor(context: Context? = null, attrs: AttributeSet? = null) :
        CoordinatorLayout.Behavior<FloatingActionButton>(context, attrs) {

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: FloatingActionButton, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL
    }

    override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: FloatingActionButton, target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        if (dyConsumed > 0) {
            val margin = (child.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
            child.animate().translationY((child.height + margin).toFloat()).setDuration(200).start()
        } else if (dyConsumed < 0) {
            resetPosition(child, 200)
        }
    }

    companion object {
        /**
         * Brings the button back to its resting place; a negative duration does it at once.
         */
        @JvmStatic
        fun resetPosition(button: View?, duration: Long) {
            button ?: return
            button.animate().cancel()
            if (duration < 0) {
                button.translationY = 0f
            } else {
                button.animate().translationY(0f).setDuration(duration).start()
            }
        }
    }
}
