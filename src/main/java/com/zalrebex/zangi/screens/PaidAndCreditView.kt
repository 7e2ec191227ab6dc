/*
 * Builds a full-size RelativeLayout placed under the sibling with id appbar_id, holding a
 * ViewPager, two PaindAndCreditPageView pages and a TabLayout with "paid calls" and "credit" tabs.
 * The init block creates the parts in a fixed order: pager, then pages, then the tab layout, which
 * fills in its tabs through initTab.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.RelativeLayout

import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class PaidAndCreditView constructor(context: Context) : RelativeLayout(context) {
    lateinit var viewPager: ViewPager
    lateinit var pagesList: MutableList<PaindAndCreditPageView>
    lateinit var tabLayout: TabLayout
    lateinit var pag1: PaindAndCreditPageView
    lateinit var pag2: PaindAndCreditPageView

    /**
     * Every view field is lateinit, so reading one before its create method has run throws
     * UninitializedPropertyAccessException.
     */
    init {
        // BELOW only takes effect when the parent is a RelativeLayout that holds a view with id
        // appbar_id.
        layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent).apply {
            addRule(RelativeLayout.BELOW, R.id.appbar_id)
        }
        createViewPager()
        createViewPagerPages()
        createTabLayout()
    }

    fun createTabLayout() {
        // Wrapping the context applies the style's attributes to the TabLayout when it is
        // constructed.
        tabLayout = TabLayout(ContextThemeWrapper(context, R.style.SharedMediaTabLayoutStyle))
        tabLayout.layoutParams = Toolbar.LayoutParams(wrapContent, 56.dpToPx()).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        tabLayout.setTabIndicatorFullWidth(true)
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.color_white))
        // The normal and selected text colors are the same, so only the indicator marks the
        // selected tab.
        tabLayout.setTabTextColors(ContextCompat.getColor(context, R.color.color_white), ContextCompat.getColor(context, R.color.color_white))
        initTab()
    }

    fun createViewPager() {
        viewPager = ViewPager(context)
        viewPager.layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
        addView(viewPager)
    }

    fun createViewPagerPages() {
        pagesList = arrayListOf()
        pag1 = PaindAndCreditPageView(context)
        pag2 = PaindAndCreditPageView(context)
        pagesList.add(pag1)
        pagesList.add(pag2)
    }

    /**
     * Paid is added first and credit second, giving tab positions 0 and 1, which match the page
     * numbers used by PaidAndCreditViewModel.filterPage and DataLoadListener.
     */
    fun initTab() {
        var paidTab = tabLayout.newTab()
        paidTab.setText(context.getString(R.string.paid_calls))
        var creditTab = tabLayout.newTab()
        creditTab.setText(context.getString(R.string.credit))
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.addTab(paidTab)
        tabLayout.addTab(creditTab)
    }
}
