/*
 * Builds a paged screen entirely in code: a pager filling the frame, a 220 dp Lottie animation
 * above it, a bottom row holding a previous button, a four-dot page indicator and a next button,
 * and a close icon in the top-right corner. The init block creates each child once, stores it in a
 * public nullable field and adds it to the frame. onMeasure gives each child a fixed size or a
 * share of the width. onLayout then places every child by hand from the frame's width and height,
 * so FrameLayout gravity plays no part in where they end up.
 */
package com.zalrebex.zangi.utils.ui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import com.rd.PageIndicatorView
import com.rd.animation.type.AnimationType

/**
 * isTablet only changes how far the two bottom buttons are inset from the side edges: 60 dp on
 * tablets, 10 dp otherwise.
 */
class WhyZangiFragmentActivityUI(context: Context, var isTablet: Boolean) : FrameLayout(context) {

    var viewPager: ViewPager? = null
    var animationView: LottieAnimationView? = null
    var previewBtn: TextView? = null
    var nextBtn: TextView? = null
    var pageIndicator: PageIndicatorView? = null
    var pageLiner: LinearLayout? = null
    var closeImageView: ImageView? = null

    /**
     * The add order is also the drawing order, since later FrameLayout children draw on top, so
     * the pager added first lies beneath the animation, buttons and close icon.
     */
    init {
        createViewPager()
        createAnimationView()
        createPreviewBtn()
        createPageIndicator()
        createNextBtn()
        createCloseImageView()
    }

    fun createViewPager() {
        viewPager = ViewPager(context)
        viewPager?.id = R.id.view_pager
        addView(viewPager)
    }

    fun createPreviewBtn() {
        previewBtn = TextView(context)
        previewBtn?.id = R.id.preview_button_id
        previewBtn?.maxLines = 1
        previewBtn?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        previewBtn?.textSize = 16f
        previewBtn?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_prev, 0, 0, 0)
        addView(previewBtn)
    }

    fun createNextBtn() {
        nextBtn = TextView(context)
        nextBtn?.id = R.id.next_button_id
        nextBtn?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_next, 0)
        nextBtn?.maxLines = 1
        nextBtn?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        nextBtn?.textSize = 16f
        addView(nextBtn)
    }

    fun createAnimationView() {
        animationView = LottieAnimationView(context)
        animationView?.loop(false)
        addView(animationView)
    }

    fun createPageIndicator() {
        pageLiner = LinearLayout(context)
        val layoutParams = LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        pageLiner?.gravity = Gravity.CENTER
        pageIndicator = PageIndicatorView(context)
        pageIndicator?.id = R.id.pager_indicator
        pageIndicator?.setAnimationType(AnimationType.SLIDE)
        // With dynamic count off, the indicator keeps the fixed count of 4 set below rather than
        // following the pager's adapter.
        pageIndicator?.setDynamicCount(false)
        pageIndicator?.setInteractiveAnimation(true)
        pageIndicator?.setSelectedColor(ContextCompat.getColor(context, R.color.app_main_color))
        pageIndicator?.setUnselectedColor(ContextCompat.getColor(context, R.color.app_gray_4))
        pageIndicator?.setPadding(20)
        pageIndicator?.setCount(4)
        pageIndicator?.setRadius(3)
        // The indicator sits inside a centring LinearLayout, so it stays in the middle of the
        // bottom strip that onLayout gives pageLiner.
        pageLiner?.addView(pageIndicator)
        addView(pageLiner)
    }

    fun createCloseImageView() {
        closeImageView = ImageView(context)
        closeImageView?.id = R.id.close_button
        closeImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.cancel_button))
        addView(closeImageView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val h = bottom - top
        val w = right - left
        viewPager?.layout(0, 0, w, h)
        // The animation is centred horizontally and, on portrait layouts, moved down from the top.
        val uiL = (w - dpToPx(220)) / 2
        var topOffset = 0;
        // Only portrait or square frames get the offset; in landscape the animation stays at the
        // top edge.
        if (w <= h) {
            // Example at 3 px per dp with w = 1080: 540 - 300 = 240 px.
            topOffset = (w / 2 - dpToPx(100));
        }
        animationView?.layout(uiL, topOffset, uiL + dpToPx(220), topOffset + dpToPx(220));
        // Each button gets a quarter of the width, minus the inset on its outer side. Example for
        // a phone at 3 px per dp with w = 1080: previous spans 30 to 270, next spans 810 to 1050,
        // and both run from h - 138 to h - 48.
        if (isTablet) {
            previewBtn?.layout(dpToPx(60), h - dpToPx(46), w / 4, h - dpToPx(16))
            nextBtn?.layout(w / 4 + w / 2, h - dpToPx(46), w / 4 + w / 2 + w / 4 - dpToPx(60), h - dpToPx(16))
        } else {
            previewBtn?.layout(dpToPx(10), h - dpToPx(46), w / 4, h - dpToPx(16))
            nextBtn?.layout(w / 4 + w / 2, h - dpToPx(46), w / 4 + w / 2 + w / 4 - dpToPx(10), h - dpToPx(16))
        }
        // The indicator strip takes the middle half between the buttons, 270 to 810 in the example
        // above, and is 30 dp tall to match the height it is measured with.
        pageLiner?.layout(w / 4, h - dpToPx(46), w / 4 + w / 2, h - dpToPx(16))
        // The close icon is a 25 dp square, 16 dp in from the top and right edges.
        closeImageView?.layout(w - dpToPx(25) - dpToPx(16), dpToPx(16), w - dpToPx(16), dpToPx(16) + dpToPx(25))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // The pager is measured to the full height exactly, matching the full-frame bounds
        // onLayout gives it.
        viewPager?.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY))
        animationView?.measure(MeasureSpec.makeMeasureSpec(dpToPx(220), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(dpToPx(220), MeasureSpec.EXACTLY))
        previewBtn?.measure(MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.EXACTLY))
        pageLiner?.measure(MeasureSpec.makeMeasureSpec(widthSize / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.EXACTLY))
        nextBtn?.measure(MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.EXACTLY))
        closeImageView?.measure(MeasureSpec.makeMeasureSpec(dpToPx(25), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(25), MeasureSpec.EXACTLY))
        // The frame reports the spec sizes whatever the spec modes are, so under wrap_content it
        // still claims all the space offered.
        setMeasuredDimension(widthSize, heightSize)
    }
}
