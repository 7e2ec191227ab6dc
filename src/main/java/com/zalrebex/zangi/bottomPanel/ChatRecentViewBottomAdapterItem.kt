package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

/**
 * The recent stickers page of the bottom panel; a rotation is handed to its listener, which sets
 * the grid's columns again.
 */
class ChatRecentViewBottomAdapterItem(context: Context) : RecyclerView(context) {

    interface RecentItemListener {
        fun onConfigurationChanged()
    }

    private var delegate: RecentItemListener? = null

    init {
        layoutParams = ViewGroup.LayoutParams(-1, -1)
        if (Build.VERSION.SDK_INT >= 21) {
            isNestedScrollingEnabled = true
        }
        if (Build.VERSION.SDK_INT >= 17) {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
    }

    fun setDelegate(delegate: RecentItemListener) {
        this.delegate = delegate
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        delegate?.onConfigurationChanged()
    }
}
