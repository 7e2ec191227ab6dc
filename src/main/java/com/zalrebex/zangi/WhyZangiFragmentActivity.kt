/*
 * Shows a four-page onboarding pager whose swipes scrub a Lottie animation and switch the previous
 * and next buttons. onCreate builds the UI, starts a short intro animation, wires the adapter,
 * page listener, page indicator and click listener, and then swaps the pager's scroller by
 * reflection. While a page is dragged, onPageScrolled maps position and offset onto
 * ANIMATION_TIMES. When a page settles, onPageSelected sets which buttons show. Each page is an
 * OnboardingPageFragment made from its index, and its learn more button opens a feature link for
 * that index.
 */
package com.zalrebex.zangi

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.Scroller
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.atomcall.atom.R
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.utils.ui.GettingSartedSecondPageUi
import com.zalrebex.zangi.utils.ui.GettingStartedFirstPageUI
import com.zalrebex.zangi.utils.ui.GettingStartedFourthPageUI
import com.zalrebex.zangi.utils.ui.GettingStartedThirdPageUI
import com.zalrebex.zangi.utils.ui.WhyZangiFragmentActivityUI
import com.rd.PageIndicatorView

import java.lang.reflect.Field

class WhyZangiFragmentActivity : AppModeNotifierActivity(), View.OnClickListener {
    /**
     * Five progress marks bound four pages, so page i plays from ANIMATION_TIMES[i] to
     * ANIMATION_TIMES[i + 1].
     */
    private val ANIMATION_TIMES = floatArrayOf(0.2f, 0.4f, 0.6f, 0.8f, 1f)

    private lateinit var mLottieAnimationView: LottieAnimationView

    private lateinit var mViewPager: ViewPager
    private lateinit var mPagerAdapter: OnboardingPagerAdapter
    private lateinit var mPreviousButton: TextView
    private lateinit var mNextButton: TextView
    private lateinit var mCloseButton: ImageView
    private lateinit var mPagerIndicator: PageIndicatorView

    /**
     * Multiplies every pager scroll duration; 1 leaves durations unchanged.
     */
    private val ANIMATION_SPEED_FACTOR = 1

    /**
     * Replaces ViewPager's private mScroller with a Scroller that uses the pager's own static
     * interpolator but scales durations; if either field is missing or inaccessible, the default
     * scroller stays.
     */
    private fun setViewPagerScroller() {
        try {
            val mScrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            mScrollerField.isAccessible = true
            val mInterpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
            mInterpolatorField.isAccessible = true
            // Passing null works because sInterpolator is static.
            val interpolator = mInterpolatorField.get(null) as Interpolator
            val scroller: Scroller = object : Scroller(this@WhyZangiFragmentActivity, interpolator) {
                override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                    super.startScroll(startX, startY, dx, dy, duration * ANIMATION_SPEED_FACTOR)
                }
            }
            mScrollerField.set(mViewPager, scroller)
        } catch (e: NoSuchFieldException) {
            // keep the ViewPager's default scroller
        } catch (e: IllegalAccessException) {
            // keep the ViewPager's default scroller
        }

    }

    /**
     * Example: position 1 at offset 0.5 gives an interval of 0.6 - 0.4 = 0.2 and progress 0.5 *
     * 0.2 + 0.4 = 0.5. The last page reports position 3, so index 4 is still in range.
     */
    private fun setAnimationProgress(position: Int, positionOffset: Float) {
        val progressInterval = ANIMATION_TIMES[position + 1] - ANIMATION_TIMES[position]
        val adjustProgress = positionOffset * progressInterval + ANIMATION_TIMES[position]
        mLottieAnimationView.setProgress(adjustProgress)
    }

    /**
     * Both buttons are hidden first, so each page shows only its own set: page 0 shows next, pages
     * 1 and 2 show both, and page 3 shows previous. Any other position leaves both hidden.
     */
    private fun updateButtonState(position: Int) {
        mPreviousButton.visibility = View.GONE
        mNextButton.visibility = View.GONE
        when (position) {
            0 -> mNextButton.visibility = View.VISIBLE
            1, 2 -> {
                mNextButton.visibility = View.VISIBLE

                mPreviousButton.visibility = View.VISIBLE
            }
            3 -> {
                mPreviousButton.visibility = View.VISIBLE

            }
        }
    }

    /**
     * Masks the screen size class and accepts the value 4 or SCREENLAYOUT_SIZE_LARGE; a null
     * context throws at the !!.
     */
    fun isTablet(context: Context?): Boolean {
        val xlarge = context!!.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == 4
        val large = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_LARGE
        return xlarge || large
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.preview_button_id -> if (mViewPager.currentItem > 0) {
                mViewPager.currentItem = mViewPager.currentItem - 1
            }
            R.id.next_button_id -> if (mViewPager.currentItem < mPagerAdapter.count) {
                mViewPager.currentItem = mViewPager.currentItem + 1
            }
            R.id.close_button -> finish()
        }
    }

    /**
     * setViewPagerScroller comes last because it needs mViewPager, which is lateinit and must
     * already be assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tablet = isTablet(this)
        val ui = WhyZangiFragmentActivityUI(this, tablet)
        setContentView(ui)
        mLottieAnimationView = ui.animationView!!
        mLottieAnimationView.setAnimation("new_getting_started.json")

        // Plays the first segment from 0 to 0.2 over one second, ending where page 0 rests in
        // ANIMATION_TIMES.
        ValueAnimator.ofFloat(0f, 0.2f).setDuration(1000).apply {
            addUpdateListener { animation -> mLottieAnimationView.progress = animation.animatedValue as Float }
            start()
        }

        mPagerAdapter = OnboardingPagerAdapter(supportFragmentManager)

        mViewPager = ui.viewPager!!
        mViewPager.adapter = mPagerAdapter
        // All four pages stay alive, so swiping never recreates a fragment.
        mViewPager.offscreenPageLimit = PAGE_COUNT
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                setAnimationProgress(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                updateButtonState(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        mPagerIndicator = ui.pageIndicator!!
        mPagerIndicator.count = PAGE_COUNT
        mPagerIndicator.selection = 0
        mPagerIndicator.setViewPager(mViewPager)

        mCloseButton = ui.closeImageView!!
        mPreviousButton = ui.previewBtn!!
        mNextButton = ui.nextBtn!!

        mCloseButton.setOnClickListener(this)
        mPreviousButton.setOnClickListener(this)
        mNextButton.setOnClickListener(this)

        setViewPagerScroller()
    }

    /**
     * pageIndex is set only by createPage and is held in the arguments, so an instance the system
     * recreates keeps its page.
     */
    class OnboardingPageFragment : Fragment() {
        /**
         * Reads the index from arguments and falls back to 0 when none were set.
         */
        private val pageIndex: Int
            get() = arguments?.getInt("page_index") ?: 0
        private var packageManager: PackageManager? = null
        private lateinit var learnMoreButton: TextView

        /**
         * Stores the index in a new arguments Bundle. Fragment.setArguments must run before the
         * fragment is added, which is why createPage calls it right after construction.
         */
        private fun setPageIndex(pageIndex: Int) {
            arguments = Bundle().apply { putInt("page_index", pageIndex) }
        }

        /**
         * Builds the page view from pageIndex. An index outside 0 to 3 leaves pageView null, and
         * the !! below then throws.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            packageManager = context?.packageManager
            val pageView: View?
            when (pageIndex) {
                0 -> pageView = GettingStartedFirstPageUI(context!!)
                1 -> pageView = GettingSartedSecondPageUi(context!!)
                2 -> pageView = GettingStartedThirdPageUI(context!!)
                3 -> pageView = GettingStartedFourthPageUI(context!!)
                else -> pageView = null
            }

            learnMoreButton = pageView!!.findViewById(R.id.learn_more_button)
            learnMoreButton.run { setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The link is the application_link string plus a feature path chosen by the
                    // same pageIndex.
                    val url = getString(R.string.application_link)
                    var uri: Uri? = null
                    when (pageIndex) {
                        0 -> uri = Uri.parse(url + "/features/security")
                        1 -> uri = Uri.parse(url + "/features/bandwidth-usage")
                        2 -> uri = Uri.parse(url + "/features/free-voice-and-video-chat")
                        3 -> uri = Uri.parse(url + "/features/messaging")
                    }
                    val intent = Intent("android.intent.action.VIEW", uri)
                    var list: List<ResolveInfo>? = null
                    // The intent starts only when at least one activity resolves it, so a device
                    // with no browser does nothing instead of throwing ActivityNotFoundException.
                    list = packageManager?.queryIntentActivities(intent, 0)
                    if (list != null && list.size > 0) {
                        startActivity(intent)
                    }
                }
            })
            }
            return pageView
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        companion object PageFragmentFactory {
            /**
             * This is the only place the index is set, and the fragment is returned with its
             * arguments ready.
             */
            fun createPage(index: Int): OnboardingPageFragment {

                val fragment = OnboardingPageFragment()
                fragment.setPageIndex(index)
                return fragment
            }
        }
    }

    inner class OnboardingPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * FragmentPagerAdapter calls this only for positions with no fragment yet, so each page is
         * created once per adapter.
         */
        override fun getItem(position: Int): Fragment {
            return OnboardingPageFragment.createPage(position)
        }

        override fun getCount(): Int {
            return PAGE_COUNT
        }
    }

    companion object {
        /**
         * Used for the adapter count, the offscreen limit and the indicator count, so all three
         * always match.
         */
        private const val PAGE_COUNT = 4
    }
}
