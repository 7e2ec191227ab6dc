/*
 * Binds one footer value, showing either a size text or a progress bar.
 */
package com.zalrebex.zangi.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import com.zalrebex.zangi.utils.SimpleTextView

class FooterViewHolder(itemView: FooterView) : RecyclerView.ViewHolder(itemView) {
    private val footerText = itemView.footerText
    private val sizeText: SimpleTextView? = itemView.footerSizeText
    private val progressBar: ProgressBar? = itemView.progressBar

    fun bindValue(value: Any) {
        // Only a value equal to the empty string shows the progress bar; anything else, whether a
        // string or not, shows the text.
        if(value==""){
            sizeText?.visibility=View.GONE
            progressBar?.visibility=View.VISIBLE
        }else{
            sizeText?.visibility=View.VISIBLE
            progressBar?.visibility=View.GONE
        }
        sizeText?.setText(value.toString())
    }
}
