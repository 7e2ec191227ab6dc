/*
 * Holds the single SimpleTextView of a SubView, which must be non-null, and sets its text.
 */
package com.zalrebex.zangi.adapter

import android.support.v7.widget.RecyclerView

import com.zalrebex.zangi.utils.SimpleTextView

class SubTextViewHolder(itemView: SubView): RecyclerView.ViewHolder(itemView) {
    private val subTextView: SimpleTextView = itemView.subText!!

    fun setText(text: String) {
        subTextView.setText(text)
    }
}
