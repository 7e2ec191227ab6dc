package com.zalrebex.zangi.extended

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx

/**
 * A count bubble drawn over the top end corner of the tab at tabIndex, in the tab's overlay so
 * the tab's own views stay as they are. Hidden until show is called.
 */
class BadgeView(context: Context, tabLayout: TabLayout, tabIndex: Int) : TextView(context) {

    private val tabView: ViewGroup = (tabLayout.getChildAt(0) as ViewGroup).getChildAt(tabIndex) as ViewGroup

    init {
        background = GradientDrawable().apply {
            cornerRadius = dpToPx(9).toFloat()
            setColor(ContextCompat.getColor(context, R.color.color_white))
        }
        setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        textSize = 11f
        gravity = Gravity.CENTER
        setPadding(dpToPx(5), 0, dpToPx(5), 0)
        visibility = View.GONE
        tabView.overlay.add(this)
        tabView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> place() }
    }

    /** Sizes the bubble to its text and puts it 4dp inside the tab's top end corner. */
    private fun place() {
        val height = dpToPx(18)
        measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        val width = Math.max(measuredWidth, height)
        val top = dpToPx(4)
        if (tabView.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            layout(top, top, top + width, top + height)
        } else {
            val right = tabView.width - top
            layout(right - width, top, right, top + height)
        }
    }

    /**
     * Shows the badge with the current text, playing the first animation and then the second.
     */
    fun show(animation: Animation?, after: Animation?) {
        place()
        val wasVisible = visibility == View.VISIBLE
        visibility = View.VISIBLE
        if (wasVisible || animation == null) return
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(a: Animation?) {}
            override fun onAnimationRepeat(a: Animation?) {}
            override fun onAnimationEnd(a: Animation?) {
                if (after != null) startAnimation(after)
            }
        })
        startAnimation(animation)
    }

    fun hide() {
        clearAnimation()
        visibility = View.GONE
    }
}
