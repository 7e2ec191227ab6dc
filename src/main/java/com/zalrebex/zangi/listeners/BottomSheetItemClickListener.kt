package com.zalrebex.zangi.listeners

/**
 * A tap on the row at index `which` of a bottom sheet.
 */
fun interface BottomSheetItemClickListener {
    fun onItemClick(which: Int)
}
