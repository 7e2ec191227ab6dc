/*
 * Lays out the second getting-started page as a full-size frame holding four full-width, centred
 * text views stacked top to bottom: page title, title, info text and a learn-more label. The
 * constructor creates and adds each view in turn, and onMeasure takes whatever size the parent
 * offers. onLayout places the stack by hand, recomputing the top offset from the current width and
 * height on every pass.
 */
package com.zalrebex.zangi.utils.ui

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v4.widget.TextViewCompat
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx

class GettingSartedSecondPageUi : FrameLayout {

    var infoTextView: TextView? = null
    var pageTitleTextView: TextView? = null
    var titleTextView: TextView? = null
    var learnMoreButton: TextView? = null


    /**
     * Overwritten in every onLayout call, so a value assigned from outside lasts only until the
     * next layout pass.
     */
    var PARENT_TOP_MARGIN: Int = dpToPx(0)


    constructor(context: Context): super(context) {
        createPageTitleTextView()
        createTitleTextView()
        createInfoTextView()
        createLearnMoreBtn()
    }

    fun createPageTitleTextView() {
        pageTitleTextView = TextView(context)
        // Each child gets a resource id so it can be looked up by id from the page that holds this
        // view.
        pageTitleTextView?.let { it.id = R.id.page_title }
        pageTitleTextView?.let { it.gravity = Gravity.CENTER }
        pageTitleTextView?.let { it.typeface = Typeface.DEFAULT_BOLD }

        TextViewCompat.setTextAppearance(pageTitleTextView!!, R.style.GettingStartedTitleSemiBold)

        pageTitleTextView?.let { it.text = context.resources.getString(R.string.getting_started_second_page_title) }

        addView(pageTitleTextView)
    }

    fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.let { it.id = R.id.title_text }
        titleTextView?.let { it.gravity = Gravity.CENTER }
        titleTextView?.let { it.typeface = Typeface.DEFAULT_BOLD }

        TextViewCompat.setTextAppearance(titleTextView!!, R.style.GettingStartedSubtitleSemiBold)

        titleTextView?.let { it.text = context.resources.getString(R.string.getting_started_second_title) }

        addView(titleTextView)
    }

    fun createInfoTextView() {
        infoTextView = TextView(context)
        infoTextView?.let { it.id = R.id.main_text }
        infoTextView?.let { it.gravity = Gravity.CENTER }
        infoTextView?.let { it.text = context.resources.getString(R.string.getting_started_second_text) }
        infoTextView?.let { it.setTextColor(ContextCompat.getColor(context, R.color.color_black)) }
        // Caps the text at four lines; onLayout gives this view a fixed 100dp slot whatever the
        // text length.
        infoTextView?.maxLines = 4
        addView(infoTextView)
    }

    fun createLearnMoreBtn() {
        learnMoreButton = TextView(context)
        learnMoreButton?.let { it.id = R.id.learn_more_button }
        learnMoreButton?.let { it.gravity = Gravity.CENTER }
        learnMoreButton?.let { it.text = context.resources.getString(R.string.learn_more_button) }
        learnMoreButton?.let { it.setTextColor(ContextCompat.getColor(context, R.color.app_main_color)) }

        addView(learnMoreButton)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        val totalWidth: Int = right - left
        val totalHeight: Int = bottom - top

        val horizontalMargin: Int = (totalWidth - dpToPx(256)) / 2

        // The top offset depends on width and orientation; in landscape it is also capped so the
        // 250dp block fits the height. At 3x density, 1080x1920 gives 540 + 150 = 690px;
        // 1920x1080 gives min(960 - 480, 1080 - 750) = 330px.
        if (totalWidth > totalHeight) {
            PARENT_TOP_MARGIN = minOf((totalWidth / 2) - dpToPx(160), totalHeight - dpToPx(250))
        } else {
            PARENT_TOP_MARGIN = (totalWidth / 2) + dpToPx(50)
        }

        // The slots are 50dp, 50dp, 100dp and 50dp, 250dp in all. In landscape the cap above keeps
        // the stack's bottom at or above the bottom edge, for example 330px + 750px = 1080px at
        // 3x. In portrait nothing bounds it.
        pageTitleTextView?.layout(0, PARENT_TOP_MARGIN, totalWidth,
                PARENT_TOP_MARGIN + dpToPx(50))

        titleTextView?.layout(0, PARENT_TOP_MARGIN + dpToPx(50), totalWidth, PARENT_TOP_MARGIN + dpToPx(50) + dpToPx(50))

        infoTextView?.layout(0, PARENT_TOP_MARGIN + dpToPx(50) + dpToPx(50), totalWidth, PARENT_TOP_MARGIN + dpToPx(50) + dpToPx(50) + dpToPx(100))

        learnMoreButton?.layout(0, PARENT_TOP_MARGIN + dpToPx(50) + dpToPx(50) + dpToPx(100), totalWidth, PARENT_TOP_MARGIN + dpToPx(50) + dpToPx(50) + dpToPx(100) + dpToPx(50))

    }

    /**
     * Reports the sizes from both specs whatever their mode, so the view fills what the parent
     * offers; the children get their bounds only from onLayout.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        setMeasuredDimension(width, height)
    }

}
