/*
 * A RecyclerView page for the chat smile panel that fills its parent, enables nested scrolling on
 * API 21 and up, and forces left-to-right layout on API 17 and up.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

class ChatSmileViewBottomAdapterItem(context: Context) : RecyclerView(context) {
    init {
        layoutParams = ViewGroup.LayoutParams(-1, -1)
        if (Build.VERSION.SDK_INT >= 21) {
            isNestedScrollingEnabled = true
        }
        if (Build.VERSION.SDK_INT >= 17) {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
    }
}
