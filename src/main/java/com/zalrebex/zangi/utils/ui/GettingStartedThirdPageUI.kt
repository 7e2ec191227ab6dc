/*
 * Builds the third onboarding page: a FrameLayout whose four centered TextViews (page title,
 * subtitle, body and learn-more label) are created in the constructor and stacked by onLayout as
 * full-width rows of 50, 50, 100 and 50 dp. Measuring takes the sizes from the parent's specs as
 * given. The rows' starting offset is kept in PARENT_TOP_MARGIN and recomputed on each layout pass
 * from the width and the view's current height.
 */
package com.zalrebex.zangi.utils.ui

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v4.widget.TextViewCompat
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import org.jetbrains.anko.textColor

class GettingStartedThirdPageUI(context: Context) : FrameLayout(context) {

    /**
     * Written by every onLayout call; a read from outside sees the value from the last pass.
     */
    var PARENT_TOP_MARGIN = dpToPx(0)

    var pageTitleTextView: TextView? = null
    var titleTextView: TextView? = null
    var infoTextView: TextView? = null
    var learnMoreButton: TextView? = null

    /**
     * Building all four children here means they exist before the first layout, where onLayout
     * reaches them through safe calls.
     */
    init {
        createPageTitleTextView()
        createTitleTextView()
        createInfoTextView()
        createLearnMoreBtn()
    }

    fun createInfoTextView() {

        infoTextView = TextView(context)
        infoTextView?.id = R.id.main_text
        infoTextView?.gravity = Gravity.CENTER
        infoTextView?.text = context.resources.getString(R.string.getting_started_third_text)
        infoTextView?.textColor = ContextCompat.getColor(this.context, R.color.color_black)
        // Limits the body to four lines inside its 100dp row.
        infoTextView?.maxLines = 4

        this.addView(infoTextView)
    }

    fun createLearnMoreBtn() {
        learnMoreButton = TextView(context)
        learnMoreButton?.id = R.id.learn_more_button
        learnMoreButton?.gravity = Gravity.CENTER
        learnMoreButton?.text = context.resources.getString(R.string.learn_more_button)
        learnMoreButton?.textColor = ContextCompat.getColor(this.context, R.color.app_main_color)

        this.addView(learnMoreButton)
    }

    fun createPageTitleTextView() {
        pageTitleTextView = TextView(context)
        pageTitleTextView?.id = R.id.page_title
        pageTitleTextView?.gravity = Gravity.CENTER
        pageTitleTextView?.typeface = Typeface.DEFAULT_BOLD
        // The style is applied after the bold typeface, so any typeface it sets replaces that one.
        TextViewCompat.setTextAppearance(pageTitleTextView!!, R.style.GettingStartedTitleSemiBold)
        pageTitleTextView?.text = context.resources.getString(R.string.getting_started_third_page_title)

        this.addView(pageTitleTextView)
    }

    fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.id = R.id.title_text
        titleTextView?.gravity = Gravity.CENTER
        titleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(titleTextView!!, R.style.GettingStartedSubtitleSemiBold)
        titleTextView?.text = context.resources.getString(R.string.getting_started_third_title)

        this.addView(titleTextView)
    }


    /**
     * Takes the spec sizes whatever their mode and leaves the children unmeasured; onLayout
     * positions them directly.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        this.setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        val width = right - left

        val circleViewWidth = dpToPx(256)
        val circleViewLeft = (width - circleViewWidth) / 2

        // this.height already equals bottom - top, since layout sets the frame before calling
        // onLayout. A view wider than tall moves the rows up, far enough for the 250dp of rows to
        // fit: a 1920 by 1080 view at 3x starts at min(960 - 480, 1080 - 750) = 330.
        if (width > this.height) {
            // If the height is under 250dp, the second term is negative and the rows start above
            // the top edge.
            PARENT_TOP_MARGIN = minOf(width / 2 - dpToPx(160), this.height - dpToPx(250))
        } else {
            // At 3x, a 1080-wide portrait view starts at 540 + 150 = 690, and its rows end at 690
            // + 750 = 1440.
            PARENT_TOP_MARGIN = width / 2 + dpToPx(50)
        }

        pageTitleTextView?.layout(0, PARENT_TOP_MARGIN, width, PARENT_TOP_MARGIN + dpToPx(50))
        titleTextView?.layout(0, PARENT_TOP_MARGIN + dpToPx(50), width, PARENT_TOP_MARGIN + dpToPx(50) * 2)
        infoTextView?.layout(0, PARENT_TOP_MARGIN + dpToPx(50) * 2, width, PARENT_TOP_MARGIN + dpToPx(50) * 2 + dpToPx(100))
        // The last row's bottom, offset plus 3 × 50dp plus 100dp, equals the 250dp reserved by the
        // landscape offset, so changing any row height means updating that figure too.
        learnMoreButton?.layout(0, PARENT_TOP_MARGIN + dpToPx(50) * 2 + dpToPx(100), width, PARENT_TOP_MARGIN + dpToPx(50) * 3 + dpToPx(100))
    }
}
