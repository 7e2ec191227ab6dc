package com.zalrebex.zangi.listeners

import android.view.View

/**
 * Row taps of a list: a tap and a long press on the row at position.
 */
interface ItemClickListener {
    fun onItemClick(view: View?, position: Int)

    fun onItemLongClick(view: View?, position: Int)
}
