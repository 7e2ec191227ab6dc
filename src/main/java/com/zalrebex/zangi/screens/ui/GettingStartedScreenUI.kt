/*
 * Builds an onboarding pager screen entirely in code: a ViewPager filling the view, a square
 * Lottie animation over it, and a bottom strip holding a back button, a page indicator and a next
 * button. init adds the children in a fixed order, and because FrameLayout draws later children on
 * top, the pager sits beneath everything else. onMeasure hands each child a fixed or width-derived
 * spec and reports the parent's sizes as given. onLayout then places every child at absolute
 * coordinates, splitting the bottom strip into quarters of the width, with wider side insets when
 * isTablet is set.
 */
package com.zalrebex.zangi.screens.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import com.rd.PageIndicatorView
import com.rd.animation.type.AnimationType
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

/**
 * Suppressed because the only constructor takes an extra Boolean, so this view cannot be inflated
 * from XML and must be built in code.
 */
@SuppressLint("ViewConstructor")
class GettingStartedScreenUI(context: Context, private var isTablet:Boolean) : FrameLayout(context) {

    var viewPager:ViewPager? = null
    var animationView:LottieAnimationView? = null
    var nextBtn:TextView? = null
    var previewBtn:TextView? = null
    var pageIndicator:PageIndicatorView? = null
    /**
     * Side of the square animation in px, shared by onMeasure and onLayout so the measured and
     * placed sizes agree.
     */
    private val animationViewSize = dpToPx(220)

    /**
     * Wrapper that lets the indicator be centred inside the middle half of the bottom strip given
     * to it in onLayout.
     */
    private var pageLiner:LinearLayout? = null

    init {
        createViewPager()
        createAnimationView()
        createPreviewBtn()
        createPageIndicator()
        createNextBtn()
    }


    private fun createAnimationView() {
        animationView = LottieAnimationView(context)
        // Plays the animation once per start rather than repeating.
        animationView?.loop(false)
        addView(animationView)
    }

    private fun createNextBtn() {
        nextBtn = TextView(context)
        nextBtn?.id = R.id.next_button_id
        nextBtn?.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_next,0)
        nextBtn?.maxLines = 1
        nextBtn?.textColor = ContextCompat.getColor(context,R.color.app_main_color)
        nextBtn?.textSize =18f
        nextBtn?.gravity = Gravity.CENTER
        nextBtn?.typeface = Typeface.DEFAULT_BOLD
        addView(nextBtn)
    }

    private fun createPageIndicator() {
       pageLiner = LinearLayout(context)
        val params3 = FrameLayout.LayoutParams(wrapContent, wrapContent)
        params3.gravity = Gravity.CENTER
        pageLiner?.gravity = Gravity.CENTER
        pageIndicator = PageIndicatorView(context)
        pageIndicator?.id = R.id.pager_indicator
        pageIndicator?.setAnimationType(AnimationType.SLIDE)
        pageIndicator?.setDynamicCount(false)
        pageIndicator?.setInteractiveAnimation(true)
        pageIndicator?.setSelectedColor(ContextCompat.getColor(context,R.color.app_main_color))
        pageIndicator?.setUnselectedColor(ContextCompat.getColor(context,R.color.app_gray_4))
        pageIndicator?.setPadding(20)
        // With dynamic count turned off above, the indicator shows a fixed four dots.
        pageIndicator?.setCount(4)
        pageIndicator?.setRadius(3)
        pageLiner?.addView(pageIndicator)
        addView(pageLiner)
    }

    private fun createPreviewBtn() {
        previewBtn = TextView(context)
        previewBtn?.id = R.id.preview_button_id
        previewBtn?.maxLines = 1
        previewBtn?.textColor = ContextCompat.getColor(context,R.color.app_main_color)
        previewBtn?.textSize =18f
        // A GONE view is neither drawn nor clickable, so the back button is absent until something
        // makes it visible.
        previewBtn?.visibility = View.GONE
        previewBtn?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_prev,0,0,0)
        addView(previewBtn)
    }

    private fun createViewPager() {
        viewPager = ViewPager(context)
        viewPager?.id = R.id.view_pager
        addView(viewPager)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left
        // The pager covers the whole view; children added after it are drawn on top of it.
        viewPager?.layout(0,0,width,height)
        var animationTopMarging = 0

        // Only a portrait or square view pushes the animation down; in landscape it stays at the
        // top edge. Example at 3x density with width 1080: the margin is 540 - 300 = 240 px.
        if (width<=height){
            animationTopMarging = width/2 -dpToPx(100)
        }


        // Centres the animation horizontally; at 3x density with width 1080, the 660 px square
        // starts at 210.
        var animationLeftMargin = (width - animationViewSize)/2
        animationView?.layout(animationLeftMargin,animationTopMarging,animationLeftMargin+animationViewSize,animationViewSize + animationTopMarging)
        // All three bottom items share the band from 46dp to 18dp above the bottom edge. Phone
        // example at 3x with width 1080: back 30..270, indicator 270..810, next 810..1050; a
        // tablet uses 60dp side insets instead of 10dp.
        if (isTablet){
            previewBtn?.layout(dpToPx(60), height - dpToPx(46),width/4,height -dpToPx(18))
            nextBtn?.layout(width/4 + width/2, height - dpToPx(46), width - dpToPx(60), height -dpToPx(18))
        }else{
            previewBtn?.layout(dpToPx(10), height - dpToPx(46),width/4,height -dpToPx(18))
            nextBtn?.layout(width/2 + width/4, height - dpToPx(46), width - dpToPx(10), height -dpToPx(18))
        }
        // Set on every layout pass so the next button's text and arrow sit against its right edge.
        nextBtn?.gravity = (Gravity.END or Gravity.CENTER_VERTICAL)
        pageLiner?.layout(width/4, height - dpToPx(46),width/4 + width/2,height -dpToPx(18))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // Height is forced to the full view height, while the width may be anything up to the full
        // width.
        viewPager?.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        animationView?.measure(View.MeasureSpec.makeMeasureSpec(animationViewSize, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(animationViewSize, View.MeasureSpec.EXACTLY))
        previewBtn?.measure(View.MeasureSpec.makeMeasureSpec(dpToPx(30), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(dpToPx(30), View.MeasureSpec.EXACTLY))
        pageLiner?.measure(View.MeasureSpec.makeMeasureSpec(width/2, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpToPx(30), View.MeasureSpec.EXACTLY))
        // Measures width/2 + 30dp (630 px for 1080 at 3x), but the bounds passed to layout in
        // onLayout decide where the button is actually drawn.
        nextBtn?.measure(View.MeasureSpec.makeMeasureSpec(width - ((width/2) - dpToPx(30)), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpToPx(30), View.MeasureSpec.EXACTLY))
        // Takes the offered sizes whatever the spec mode, so under wrap_content the view still
        // fills the space on offer.
        setMeasuredDimension(width, height)
    }
}
