package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.atomcall.atom.R

/**
 * The saved GIFs page of the bottom panel: their grid, or a note when none is saved. The grid
 * starts below the panel's top content, whose height the listener gives.
 */
class ChatSmileViewBottomAdapterGifItem(context: Context) : FrameLayout(context) {

    interface GifItemListener {
        fun getContentPadding(): Int
    }

    private var delegate: GifItemListener? = null
    var recyclerView: RecyclerView? = null
        private set
    var noGifLayout: View? = null
        private set

    init {
        layoutParams = ViewGroup.LayoutParams(-1, -1)
        recyclerView = RecyclerView(context)
        addView(recyclerView, LayoutParams(-1, -1))
        val noGifText = TextView(context)
        noGifText.setText(R.string.no_saved_gifs)
        noGifText.gravity = Gravity.CENTER
        noGifText.visibility = View.GONE
        noGifLayout = noGifText
        addView(noGifText, LayoutParams(-1, -1))
    }

    fun setDelegate(delegate: GifItemListener) {
        this.delegate = delegate
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        recyclerView?.let { it.setPadding(it.paddingLeft, delegate?.getContentPadding() ?: 0, it.paddingRight, it.paddingBottom) }
    }
}
