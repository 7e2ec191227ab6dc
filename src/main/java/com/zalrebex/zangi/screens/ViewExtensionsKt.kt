/*
 * Extension helpers that use the start/end-aware or attachment APIs on newer Android releases and
 * fall back to right-side or support-library equivalents on older ones.
 */
package com.zalrebex.zangi.screens

import android.os.Build
import android.support.v4.view.ViewCompat
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

fun RelativeLayout.LayoutParams.addRuleEnd() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) addRule(RelativeLayout.ALIGN_PARENT_END) else addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

/**
 * Below API 17 the end margin is written as the right margin, so RTL layouts get no mirroring
 * there.
 */
fun ViewGroup.MarginLayoutParams.setMarginEndCompat(rightMargin: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        setMarginEnd(rightMargin) else this.rightMargin = rightMargin
}

val View.isAttachedToWindowCompat: Boolean
get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) isAttachedToWindow else ViewCompat.isAttachedToWindow(this)
