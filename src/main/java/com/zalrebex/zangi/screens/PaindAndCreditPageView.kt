/*
 * Builds, in code, a full-screen page with three stacked layers: a vertically scrolling list, a
 * centered loading spinner, and a hidden "no data" message with a large title above smaller text.
 * The constructor creates the layers in that order, so each later layer is drawn over the list.
 * The spinner layer starts visible and the message layer starts GONE. Callers switch visibility
 * and fill the list adapter and the texts through the public fields.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.atomcall.atom.R

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class PaindAndCreditPageView(context: Context): RelativeLayout(context) {
    lateinit var recyclearView:RecyclerView
    lateinit var progressLayout: FrameLayout
    lateinit var progressBar: ProgressBar
    lateinit var noDataLayout: RelativeLayout
    lateinit var noDataTextTitle: TextView
    lateinit var noDataTex: TextView
    init {
        layoutParams = (ViewGroup.LayoutParams(matchParent, matchParent))
        // Order matters here. Children added later draw above earlier ones. Each builder also
        // assigns lateinit fields that its helpers read; for example, createProgressBar needs
        // progressLayout to be assigned already, or it throws.
        createRecyclerarView()
        createProgressLayout()
        createNoDataLayout()
    }

    private fun createNoDataLayout() {
        // getDimension returns pixels for the current screen as a float, and toInt truncates, so
        // 20.6 px becomes 20.
        val topMarginTitle = context.resources.getDimension(R.dimen._145sdp).toInt()
        val topMarginText = context.resources.getDimension(R.dimen._7sdp).toInt()

        noDataLayout = RelativeLayout(context)

        var rl_par: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(matchParent,
        matchParent)
        noDataLayout.layoutParams = rl_par
        // GONE takes no layout space, so the message neither covers nor blocks the list until a
        // caller makes it visible.
        noDataLayout.visibility = View.GONE
        
        // Both helpers add into noDataLayout, so it must be assigned above before they run.
        createNoDataTextTitle(topMarginTitle)
        createNoDataText(topMarginText)
        addView(noDataLayout)
    }

    private fun createNoDataText(topMargin: Int) {
        noDataTex = TextView(context)
        var rlp: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(wrapContent,
                wrapContent)
        rlp.topMargin = topMargin
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        // This places the text under whichever sibling carries this id. It works because
        // createNoDataTextTitle gives the title that same id, and topMargin adds the gap below it.
        rlp.addRule(RelativeLayout.BELOW, R.id.no_data_text_title)
        noDataTex.layoutParams = rlp
        noDataTex.gravity = Gravity.CENTER
        noDataTex.textColor = ContextCompat.getColor(context, R.color.color_black_text_color)
        // The 14f here and 30f for the title use setTextSize's default unit, scaled pixels, so
        // they follow the user's font size setting.
        noDataTex.textSize = 14f
        noDataLayout.addView(noDataTex)
    }

    private fun createNoDataTextTitle(topMargin: Int) {
        noDataTextTitle = TextView(context)
        noDataTextTitle.id = R.id.no_data_text_title
        var rlp: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(wrapContent,
                wrapContent)
        rlp.topMargin = topMargin
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        noDataTextTitle.layoutParams = rlp
        noDataTextTitle.gravity = Gravity.CENTER
        noDataTextTitle.textColor = ContextCompat.getColor(context, R.color.color_black_text_color)
        noDataTextTitle.textSize = 30f
        noDataLayout.addView(noDataTextTitle)
    }


    private fun createProgressBar() {
        progressBar = ProgressBar(context)
        var flp: FrameLayout.LayoutParams = FrameLayout.LayoutParams(wrapContent,
                wrapContent)
        // Centers the spinner inside a frame that fills the page, so it sits in the middle of the
        // screen.
        flp.gravity = Gravity.CENTER
        progressBar.layoutParams = flp
        progressLayout.addView(progressBar)
    }

    private fun createProgressLayout() {
        progressLayout = FrameLayout(context)
        var rl_par: LayoutParams = LayoutParams(matchParent,
        matchParent)
        progressLayout.layoutParams = rl_par
        // Assigning progressLayout before this call is required, because createProgressBar adds
        // the bar into it.
        createProgressBar()
        addView(progressLayout)
    }


    private fun createRecyclerarView() {
        recyclearView = RecyclerView(context)
        var rl_par: LayoutParams = LayoutParams(matchParent,
                matchParent)

        recyclearView.layoutParams = rl_par
        var linearLayoutManager: LinearLayoutManager = LinearLayoutManager(context)
        // The vertical LinearLayoutManager lays the adapter's items out top to bottom; without a
        // layout manager RecyclerView shows no items.
        recyclearView.layoutManager = linearLayoutManager
        addView(recyclearView)
    }
}
