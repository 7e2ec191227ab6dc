/*
 * Feeds a grid of smiley images from a SmileDataProvider, where each item is a pair whose first
 * value is used as a drawable resource id. Each item is a padded, centered ImageView. Tapping it
 * reports the bound position to the listener set through setOnSmileClickListener, and a tap does
 * nothing before a listener is set.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.support.v4.util.Pair
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.SmileDataProvider

class SmileAdapter(private val context: Context, private val smileItemList: SmileDataProvider) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnSmileClickListener {
        fun onSmileClick(position: Int)
    }

    private var clickListener: OnSmileClickListener? = null

    fun getItem(position: Int): Any? {
        return smileItemList.getItem(position)
    }

    override fun getItemCount(): Int {
        return smileItemList.getCount()
    }

    /**
     * Returns -1 when the provider has no item at the position; otherwise the id is the pair's
     * hash code, so equal pairs share an id.
     */
    override fun getItemId(position: Int): Long {
        val pair : Pair<Int, String>? = smileItemList.getItem(position) ?: return -1
        return pair.hashCode().toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val smileViewHolder = holder as SmileViewHolder
        smileViewHolder.imageView.setOnClickListener { clickListener?.onSmileClick(position) }
        // Both the item and its first value must be non-null here, or the !! throws.
        smileViewHolder.imageView.setImageResource(smileItemList.getItem(position)!!.first!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val smile = ImageView(context)
        val itemPadding = ScreenUtils.dpToPx(5)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        smile.setPadding(itemPadding, itemPadding, itemPadding, itemPadding)
        smile.layoutParams = layoutParams
        return SmileViewHolder(smile)
    }

    private inner class SmileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView as ImageView
    }

    fun setOnSmileClickListener(onClick: OnSmileClickListener) {
        clickListener = onClick
    }
}
