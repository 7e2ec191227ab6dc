/*
 * ViewPager adapter over page views the caller supplies. The pager adds a page to its container
 * when it comes into range and removes it when it leaves, so the same view instances are reused.
 * isViewFromObject can then match a page by identity. Titles are fixed by position, so pages must
 * come in order: paid calls first, then credit.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import com.atomcall.atom.R
import com.zalrebex.zangi.screens.PaindAndCreditPageView

class PaidAndCreditPagerAdapter(private val context: Context) : PagerAdapter() {

    private var pages: List<PaindAndCreditPageView> = ArrayList()

    /**
     * Does not notify the pager, so call this before the adapter is attached or call
     * notifyDataSetChanged afterwards.
     */
    fun setPages(pages: List<PaindAndCreditPageView>) {
        this.pages = pages
    }

    override fun getPageTitle(position: Int): CharSequence {
        when (position) {
            0 -> {
               return context.getString(R.string.paid_calls)
            }

            1 -> {
                return context.getString(R.string.credit)
            }

            else -> return ""
        }

    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Refreshes the page's list each time it is re-attached, so data that changed while the
        // page was out of range shows up.
        pages[position].recyclearView.adapter?.notifyDataSetChanged()
        container.addView(pages[position])
        return pages[position]
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The object returned by instantiateItem is the page view itself, so reference equality
        // identifies it.
        return view == `object`
    }

    override fun getCount(): Int {
        return pages.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

}
