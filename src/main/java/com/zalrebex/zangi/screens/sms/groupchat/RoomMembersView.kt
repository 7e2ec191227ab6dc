/*
 * Shows a single vertical RecyclerView below a fixed 100 dp top gap, inset 18 dp on each side;
 * RoomMembersModel.setView supplies its adapter.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.dpToPx

class RoomMembersView(context: Context) : ViewGroup(context) {
    var recyclerView: RecyclerView = RecyclerView(context)

    private val leftRightMargin = dpToPx(18)
    private val topM = dpToPx(100)

    init {
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.isNestedScrollingEnabled = false
        addView(recyclerView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The recycler runs from the top gap down to this view's full height.
        recyclerView.layout(leftRightMargin, topM, measuredWidth - leftRightMargin, bottom - top)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The child gets the parent height minus the gap, clamped at zero, with the parent's mode;
        // for example, 1000 px with a 300 px gap measures 700 px.
        val childHeightSpec = View.MeasureSpec.makeMeasureSpec(
                maxOf(0, View.MeasureSpec.getSize(heightMeasureSpec) - topM),
                View.MeasureSpec.getMode(heightMeasureSpec))
        recyclerView.measure(widthMeasureSpec, childHeightSpec)
        // The gap is added back, so a parent without an exact height sizes this view to the list
        // plus the gap.
        setMeasuredDimension(View.getDefaultSize(recyclerView.measuredWidth, widthMeasureSpec),
                View.getDefaultSize(recyclerView.measuredHeight + topM, heightMeasureSpec))
    }
}
