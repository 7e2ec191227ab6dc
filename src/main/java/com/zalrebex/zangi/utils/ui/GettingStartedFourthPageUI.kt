/*
 * Builds the fourth onboarding page with the same four stacked TextViews as the other pages,
 * except that the title row's height follows its wrapped text. onMeasure builds a StaticLayout of
 * the title string at the measured width. onLayout reads that layout's height and adds 15dp, then
 * uses the result in place of a fixed row height both for the top offset and for stacking the
 * rows. Because the StaticLayout is rebuilt only in onMeasure, onLayout depends on a measure pass
 * having run first; without one it falls back to a 50dp title row.
 */
package com.zalrebex.zangi.utils.ui

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v4.widget.TextViewCompat
import android.text.Layout
import android.text.StaticLayout
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import org.jetbrains.anko.textColor
import java.text.Bidi

class GettingStartedFourthPageUI(context: Context) : FrameLayout(context) {

    private var pageTitleTextView: TextView? = null
    private var titleTextView: TextView? = null
    private var infoTextView: TextView? = null
    private var learnMoreButton: TextView? = null
    /**
     * Wrapped title text, used only to read its height; null until the first onMeasure.
     */
    private var pageTitleTextLayout: StaticLayout? = null
    /**
     * Top of the first row in pixels, recomputed on every layout pass.
     */
    private var topMargin = dpToPx(0)
    /**
     * Read once at construction; the title view and the measuring StaticLayout both use this
     * string, so the measured height is for the text the view displays.
     */
    private var pageTitleText: String = context.resources.getString(R.string.getting_started_fourth_page_title)

    init {
        createPageTitleTextView()
        createTitleTextView()
        createInfoTextView()
        createLearnMoreBtn()
    }

    private fun createInfoTextView() {
        infoTextView = TextView(context)
        infoTextView?.id = R.id.main_text
        infoTextView?.gravity = Gravity.CENTER
        infoTextView?.text = context.resources.getString(R.string.getting_started_fourth_text)
        infoTextView?.textColor = ContextCompat.getColor(this.context, R.color.color_black)
        infoTextView?.maxLines = 4

        this.addView(infoTextView)
    }

    private fun createLearnMoreBtn() {
        learnMoreButton = TextView(context)
        learnMoreButton?.id = R.id.learn_more_button
        learnMoreButton?.gravity = Gravity.CENTER
        learnMoreButton?.text = context.resources.getString(R.string.learn_more_button)
        learnMoreButton?.textColor = ContextCompat.getColor(this.context, R.color.app_main_color)

        this.addView(learnMoreButton)
    }

    private fun createPageTitleTextView() {
        pageTitleTextView = TextView(context)
        pageTitleTextView?.id = R.id.page_title
        pageTitleTextView?.gravity = Gravity.CENTER
        pageTitleTextView?.typeface = Typeface.DEFAULT_BOLD
        // The style must be applied before onMeasure, because createTitleTextLayout measures with
        // this view's paint, which carries whatever size and typeface the style sets.
        TextViewCompat.setTextAppearance(pageTitleTextView!!, R.style.GettingStartedTitleSemiBold)
        pageTitleTextView?.text = pageTitleText
        this.addView(pageTitleTextView)
    }

    // Lays out the page title, aligned by the base direction of its text
    private fun createTitleTextLayout(width: Int) {
        val alignment: Layout.Alignment
        // With a left-to-right default, Bidi takes the paragraph direction from the first strong
        // character and falls back to left-to-right if there is none; base level 0 means
        // left-to-right and 1 right-to-left.
        val direction = Bidi(pageTitleText, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        val baseLevel = direction.baseLevel

        // The two branches build the same StaticLayout apart from alignment, and a StaticLayout's
        // height does not depend on alignment, so onLayout gets the same row height either way.
        if (baseLevel == 0) {
            alignment = Layout.Alignment.ALIGN_NORMAL
            // A spacing multiplier of 1.0, no extra spacing and includePad false give a height
            // that is the sum of the wrapped lines' heights, without the font's extra top and
            // bottom padding.
            pageTitleTextLayout = StaticLayout(pageTitleText, 0, pageTitleText.length, pageTitleTextView?.paint, width, alignment, 1.0f, 0.0f, false)
        } else {
            alignment = Layout.Alignment.ALIGN_OPPOSITE
            pageTitleTextLayout = StaticLayout(pageTitleText, 0, pageTitleText.length, pageTitleTextView?.paint, width, alignment, 1.0f, 0.0f, false)
        }
    }


    private fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.id = R.id.title_text
        titleTextView?.gravity = Gravity.CENTER
        titleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(titleTextView!!, R.style.GettingStartedSubtitleSemiBold)
        titleTextView?.text = context.resources.getString(R.string.getting_started_fourth_title)
        this.addView(titleTextView)
    }

    /**
     * Only the width matters for wrapping the title, so the layout is rebuilt on every measure;
     * the height is passed through unchanged.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        createTitleTextLayout(width)
        this.setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        val width = right - left
        val height = bottom - top

        // A missing layout or one of zero height falls back to 50dp; otherwise 15dp is added below
        // the text. At 3x, a two-line title 120px tall gives a row of 120 + 45 = 165.
        var pageTitleTextHeight = pageTitleTextLayout?.height ?: 0
        if (pageTitleTextHeight < 1) {
            pageTitleTextHeight = dpToPx(50)
        } else {
            pageTitleTextHeight = pageTitleTextHeight + dpToPx(15)
        }

        // In landscape the rows start no lower than leaves them all within the height.
        if (width > height) {
            // Here 200dp covers the three fixed rows below the title (50, 100 and 50). At 3x, a
            // 1920 by 1080 view with a 165px title row starts at min(960 - 480, 1080 - 165 - 600)
            // = 315.
            topMargin = minOf(width / 2 - dpToPx(160), height - pageTitleTextHeight - dpToPx(200))
        } else {
            // In portrait the offset ignores the title height, so a taller title pushes the lower
            // rows further down.
            topMargin = width / 2 + dpToPx(50)
        }

        // The rows follow one another with no gaps: the computed title row, then 50dp, 100dp and
        // 50dp, so the last bottom is topMargin plus the title row plus 200dp.
        pageTitleTextView?.layout(0, topMargin, width, topMargin + pageTitleTextHeight)
        titleTextView?.layout(0, topMargin + pageTitleTextHeight, width, topMargin + pageTitleTextHeight + dpToPx(50))
        infoTextView?.layout(0, topMargin + pageTitleTextHeight + dpToPx(50), width, topMargin + pageTitleTextHeight + dpToPx(50) + dpToPx(100))
        learnMoreButton?.layout(0, topMargin + pageTitleTextHeight + dpToPx(50) + dpToPx(100), width, topMargin + pageTitleTextHeight + dpToPx(50) * 2 + dpToPx(100))
    }

}
