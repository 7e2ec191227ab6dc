/*
 * Builds a full-width bar in code that shows the unread-messages string, centred and in white, on
 * the color_black_trans_3 background.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx

/**
 * The bar above the first message that arrived while the chat was not looked at.
 */
class UnreadInfoItem(context: Context) : TextView(context) {
    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        gravity = Gravity.CENTER
        setPadding(0, dpToPx(4), 0, dpToPx(4))
        // The text size is in pixels from the same dimension as a chat row's day label, so both
        // read alike.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelOffset(R.dimen.group_layout_text_size).toFloat())
        setTextColor(ContextCompat.getColor(context, R.color.color_white))
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_black_trans_3))
        setText(R.string.unread_messages)
    }
}
