/*
 * Shows a two-tab screen whose tab strip sits inside the toolbar and whose pager pages, list
 * adapters and filtering all come from a PaidAndCreditViewModel. The balance string from the
 * arguments is read in onCreate and handed to the model in initViews, which onCreateView runs only
 * when a context is available. The model reports each finished page load through onPageLoaded,
 * which hides that page's spinner and shows a no-data message when the list is empty. Search text
 * filters only the visible page, and leaving a tab clears that tab's filter.
 */
package com.zalrebex.zangi.screens

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.atomcall.atom.R
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import java.lang.ref.WeakReference

class PaidAndCreditFragment : SearchableAppBarFragment(), PaidAndCreditViewModel.DataLoadListener {

    lateinit var model: PaidAndCreditViewModel

    /**
     * Read from the "balance" argument; it stays null when no arguments were supplied and is
     * passed to the model as is.
     */
    private var balance: String? = null
    lateinit var viewPager: ViewPager
    private lateinit var view: PaidAndCreditView
    lateinit var tabLayout: TabLayout
    lateinit var progressLayoutPage1: FrameLayout
    lateinit var progressLayoutPage2: FrameLayout

    private val typedValue = TypedValue()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        bundle?.let {
            balance = bundle.getString("balance")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        setSwipeEnabled(true)
        setSearchMenuEnabled(true)
        toolBar.setTitle("")


        context?.let {
            view = PaidAndCreditView(it)
            initViews(view)
        }

        return mainView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun initViews(view: PaidAndCreditView) {
        mainView.addView(view)
        viewPager = view.viewPager
        tabLayout = view.tabLayout

        // Matching the toolbar's minimum height keeps the tab strip, added below as a toolbar
        // child, the same height as the bar.
        tabLayout.minimumHeight = toolBar.minimumHeight
        toolBar.addView(tabLayout)
        tabLayout.setupWithViewPager(viewPager)

        model = ViewModelProviders.of(this).get(PaidAndCreditViewModel::class.java)
        // The host activity must be an AppModeNotifierActivity, or this cast throws; the model
        // gets only a weak reference, so it does not keep the activity alive.
        model.setActivityReference(WeakReference(activity as AppModeNotifierActivity))
        model.initialize(context, balance)
        model.listener = this


        progressLayoutPage1 = view.pag1.progressLayout
        progressLayoutPage2 = view.pag2.progressLayout

        model.pagerAdapter.setPages(view.pagesList)
        viewPager.adapter = model.pagerAdapter


        view.pag1.recyclearView.adapter = model.recyclerAdapterPag1
        view.pag2.recyclearView.adapter = model.recyclerAdapterPag2


        this.tabLayout.addOnTabSelectedListener(object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                Logger.log(TAG, "onTabSelected")
               searchMenuItem?.let {
                    it.collapseActionView()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.let {
                    // Clearing the filter of the page being left means that returning to it shows
                    // its full list again.
                    model.filterPage(it.getPosition(), "")
                }
                Logger.log(TAG, "onTabUnselected")
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })

    }


    override fun onPageLoaded(page: Int) {
        // Load results can arrive after the fragment has been detached, when getString below would
        // throw, so they are dropped in that case.
        if (!isAdded) return
        // Example: page 0 finishing with three items hides its spinner and returns, while
        // finishing with a null or empty list also shows the no-data layout with the paid-call
        // texts. Positions other than 0 and 1 are ignored.
        when (page) {
            0 -> {
                progressLayoutPage1.visibility = View.GONE
                if (model.recyclerAdapterPag1.getItems() != null && model.recyclerAdapterPag1.getItems()!!.isNotEmpty()) return
                view.pag1.noDataLayout.visibility = View.VISIBLE

                view.pag1.noDataTextTitle.text = getString(R.string.no_paid_call_title)
                view.pag1.noDataTex.text = getString(R.string.no_paid_call_text)
            }
            1 -> {
                progressLayoutPage2.visibility = View.GONE
                if (model.recyclerAdapterPag2.items != null && model.recyclerAdapterPag2.items!!.isNotEmpty()) return
                view.pag2.noDataLayout.visibility = View.VISIBLE
                view.pag2.noDataTextTitle.text = getString(R.string.no_credit_tite)
                view.pag2.noDataTex.text = getString(R.string.no_credit_tex)
            }
        }
    }


    override fun onSearchTextChanged(searchString: String) {
        model.filterPage(viewPager.currentItem, searchString)
    }

    companion object {
        val TAG = "PaidAndCreditFragment"
    }

}
