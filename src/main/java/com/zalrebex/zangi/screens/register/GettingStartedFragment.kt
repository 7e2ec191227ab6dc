/*
 * Builds the onboarding UI in code, hides the host's toolbar and ties the animation's progress to
 * the pager. The animation first plays from 0 up to the first page's mark. After that, each swipe
 * moves the progress between the marks of the two pages being crossed. The previous and next
 * buttons step the pager, and next on the last page tells the host that getting started has ended.
 */
package com.zalrebex.zangi.screens.register

import android.animation.ValueAnimator
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.WhyZangiFragmentActivity
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ui.GettingStartedScreenUI

/**
 * The first screen of a first start: the onboarding pages, paged with previous and next. Next on
 * the last page ends getting started, and registration goes on to the user id.
 */
class GettingStartedFragment : BaseScreenFragment() {

    private var screenUi: GettingStartedScreenUI? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = context ?: MainApplication.getMainContext()
        // Masks out the size class, so large and extra-large screens both get the large variant of
        // the UI.
        val screenLayout = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        val ui = GettingStartedScreenUI(context, screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE)
        screenUi = ui
        // The nullable cast allows a missing activity. An activity that is not a RegistrationHost
        // throws a ClassCastException here.
        val host = activity as RegistrationHost?
        host?.setToolbarVisibility(false)

        val animationView = ui.animationView!!
        animationView.setAnimation("new_getting_started.json")
        // Plays the intro from 0 to 0.2 over one second, which is where page 0's part begins.
        ValueAnimator.ofFloat(0f, ANIMATION_TIMES[0]).setDuration(1000).apply {
            addUpdateListener { animation -> animationView.progress = animation.animatedValue as Float }
            start()
        }

        val pager = ui.viewPager!!
        pager.adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment = WhyZangiFragmentActivity.OnboardingPageFragment.createPage(position)

            override fun getCount(): Int = PAGE_COUNT
        }
        // Keeps all four pages alive, so swiping never recreates them.
        pager.offscreenPageLimit = PAGE_COUNT
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // With five marks for four pages, this holds for every page from 0 to 3. For
                // example, halfway from page 1 to page 2 (position 1, offset 0.5) gives 0.4 + 0.5
                // × 0.2 = 0.5.
                if (position + 1 < ANIMATION_TIMES.size) {
                    animationView.progress = ANIMATION_TIMES[position] + positionOffset * (ANIMATION_TIMES[position + 1] - ANIMATION_TIMES[position])
                }
            }

            override fun onPageSelected(position: Int) {
                // The previous button is hidden on the first page.
                ui.previewBtn?.visibility = if (position > 0) View.VISIBLE else View.GONE
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        ui.pageIndicator?.setViewPager(pager)

        ui.previewBtn?.setOnClickListener {
            if (pager.currentItem > 0) {
                pager.currentItem = pager.currentItem - 1
            }
        }
        ui.nextBtn?.setOnClickListener {
            // On pages 0 to 2, next advances one page; on page 3 it hands control to the host.
            if (pager.currentItem < PAGE_COUNT - 1) {
                pager.currentItem = pager.currentItem + 1
            } else {
                host?.gettingStartedEnded()
            }
        }
        return ui
    }

    companion object {
        private const val PAGE_COUNT = 4
        /** Where each page's part of the animation starts; the last entry is its end. */
        private val ANIMATION_TIMES = floatArrayOf(0.2f, 0.4f, 0.6f, 0.8f, 1f)
    }
}
