/*
 * Hosts the owner-selection list: a vertical RecyclerView placed 80dp below the top with 18dp side
 * margins, and a horizontally centered "no results" label 120dp down. The label is built only the
 * first time it must be shown. setAdapterVisibility switches between the two, hiding whichever is
 * not needed.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.widget.RelativeLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class SelectOwnerView(context: Context): RelativeLayout(context) {
    lateinit var recyclerView: RecyclerView
    private val  leftRightMargin = dpToPx(18)
    private var _tvNoResult: TextView? = null

    /**
     * The getter builds and attaches the label on first access.
     */
    private val tvNoResult: TextView
        get() {
            if (_tvNoResult == null) createTvNoResult()
            return _tvNoResult!!
        }

    init {
        layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        // Being clickable, this view consumes touches that land on its empty areas.
        isClickable = true
        createRecyclerView()
    }

    private fun createRecyclerView() {
        recyclerView = RecyclerView(context)
        val linearLayoutManager = LinearLayoutManager(context)
        val lp = RelativeLayout.LayoutParams(matchParent, wrapContent)
        lp.topMargin = dpToPx(80)
        lp.rightMargin = leftRightMargin
        lp.leftMargin = leftRightMargin

        recyclerView.layoutParams = lp
        recyclerView.layoutManager = linearLayoutManager
        // With nested scrolling off, the list does not pass scroll deltas to a scrolling parent.
        recyclerView.isNestedScrollingEnabled = false
        addView(recyclerView)
    }

    private fun createTvNoResult() {
        _tvNoResult = TextView(context)
        val lp = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        lp.topMargin = dpToPx(120)
        lp.rightMargin = leftRightMargin
        lp.leftMargin = leftRightMargin
        _tvNoResult?.layoutParams = lp
        _tvNoResult?.gravity = Gravity.CENTER_HORIZONTAL
        _tvNoResult?.text = context?.getString(R.string.no_found_results)
        _tvNoResult?.textSize = 24F
        _tvNoResult?.setTextColor(ContextCompat.getColor(context, R.color.bef_text_color_trans_6))
        _tvNoResult?.let { addView(it) }
    }

    fun setAdapterVisibility(isEmptyContact: Boolean) {
        if (isEmptyContact) {
            tvNoResult.visibility = VISIBLE
            recyclerView.visibility = GONE
            return
        }
        // Uses the backing field so that a label never shown is not created just to be hidden.
        _tvNoResult?.visibility = GONE
        recyclerView.visibility = VISIBLE
    }

}
