/*
 * Builds the recent-conversations tab entirely in code as one RelativeLayout holding a thin
 * divider, an empty-state block with title and message, a full-size RecyclerView and a full-size
 * progress overlay. No positioning rules are set, so every child is placed from the top-left and
 * later children draw over earlier ones. The empty-state block and the overlay both start GONE, so
 * only the divider and list show until their visibility is changed.
 */
package com.zalrebex.zangi.screens.recent

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.widget.TextViewCompat
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.atomcall.atom.R

import com.zalrebex.zangi.dpToPx

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class ScreenTabRecentView(context: Context)
    : RelativeLayout(context) {
    /**
     * All seven lateinit fields are assigned during init, so reading them after construction does
     * not throw.
     */
    lateinit var recyclerView: RecyclerView
    lateinit var progressLayout: LinearLayout
    lateinit var progressBar: ProgressBar
    lateinit var noRecentTitle: TextView
    lateinit var noRecentText: TextView
    lateinit var noRecentLayout: LinearLayout
    lateinit var divider: View

    /**
     * The call order sets the z-order: each child added later is drawn above the earlier ones, so
     * the progress overlay, added last, lies over the list, and the list lies over the empty-state
     * block and the divider.
     */
    init {
        id = R.id.screenTabRecentRootLayout
        setBackgroundResource(R.color.background_color)
        layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
        createDividerView()
        createNoRecentLayout()
        createRecyclerViewRecent()
        createProgressLayout()
    }

    fun createDividerView() {
        divider = View(context)
        divider.setBackgroundResource(R.color.tab_stroce_color)
        val layoutParams = RelativeLayout.LayoutParams(matchParent, context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height))
        divider.layoutParams = layoutParams
        addView(divider)
    }

    fun createNoRecentLayout() {
        noRecentLayout = LinearLayout(context)
        with(noRecentLayout) {
            id = R.id.no_recent_layout
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        val layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
        noRecentLayout.layoutParams = layoutParams
        // These two need noRecentLayout assigned first, because they add into it; the title goes
        // in before the message, so it sits above it in the vertical layout.
        createRecentTitle()
        createNoRecentText()
        addView(noRecentLayout)
    }

    fun createNoRecentText() {
        noRecentText = TextView(context)
        with(noRecentText) {
            id = R.id.no_recent_text
            gravity = Gravity.CENTER
            text = this@ScreenTabRecentView.context.getString(R.string.no_recent_text)
            textColor = ContextCompat.getColor(this@ScreenTabRecentView.context, R.color.color_black_text_color)
            // A plain float here sets the size in sp, so this is 14sp.
            textSize = 14f
        }
        val lp = LinearLayout.LayoutParams(matchParent, wrapContent)
        // Each side gets dpToPx(40), while the top margin comes from the _38sdp dimension and
        // spaces the message below the title.
        lp.leftMargin = dpToPx(40)
        lp.rightMargin = dpToPx(40)
        lp.topMargin = context.resources.getDimensionPixelOffset(R.dimen._38sdp)
        noRecentText.layoutParams = lp
        noRecentLayout.addView(noRecentText)
    }

    /**
     * Needs progressLayout to be assigned already, since the bar is added into it;
     * createProgressLayout calls this only after that assignment.
     */
    fun createProgressBar() {
        progressBar = ProgressBar(context)
        // Square of dpToPx(50) on each side; the parent's CENTER gravity keeps it in the middle of
        // the overlay.
        val lp = LinearLayout.LayoutParams(dpToPx(50), dpToPx(50))
        progressBar.layoutParams = lp
        progressLayout.addView(progressBar)
    }

    fun createProgressLayout() {
        progressLayout = LinearLayout(context)
        with(progressLayout) {
            id = R.id.progress_layout
            // Consumes touches so the list below can't be used while loading
            isClickable = true
            setBackgroundResource(R.color.recent_progress_layout_color)
            gravity = Gravity.CENTER
            // Hidden at first; once shown, it is a full-size layer with its own background drawn
            // over the list.
            visibility = View.GONE
        }
        val layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
        progressLayout.layoutParams = layoutParams
        createProgressBar()
        addView(progressLayout)
    }

    fun createRecentTitle() {
        noRecentTitle = TextView(context)
        with(noRecentTitle) {
            id = R.id.no_recent_title
            gravity = Gravity.CENTER
            // The style is applied before textColor and textSize, so those explicit values
            // override whatever the style sets.
            TextViewCompat.setTextAppearance(this, R.style.LightStyleWithoutParams)
            text = this@ScreenTabRecentView.context.getString(R.string.no_recent_title)
            textColor = ContextCompat.getColor(this@ScreenTabRecentView.context, R.color.color_black_text_color)
            textSize = 30f
        }
        val layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        layoutParams.topMargin = context.resources.getDimensionPixelOffset(R.dimen._145sdp)
        noRecentTitle.layoutParams = layoutParams
        noRecentLayout.addView(noRecentTitle)
    }

    fun createRecyclerViewRecent() {
        recyclerView = RecyclerView(context)
        recyclerView.id = R.id.recycler_view_tab_recent
        val layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
        recyclerView.layoutParams = layoutParams
        addView(recyclerView)
    }
}
