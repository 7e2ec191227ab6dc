/*
 * Draws one row of a room settings list as a hand-laid-out view group: a single-line title and a
 * single-line description on opposite sides, an optional looping loading animation next to the
 * description, and a 1px divider along the bottom. An adapter binds data through configureItem,
 * which stores the position and source and starts or stops the animation. onMeasure then sizes the
 * children inside a fixed 52dp row, and onLayout positions them, mirrored when the layout
 * direction is right-to-left. Taps are forwarded to the delegate together with the row itself, so
 * the listener can read position and source.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.setGoneOrVisible
import com.zalrebex.zangi.utils.TextMeasureUtils

class RoomSettingsAdapterItem(context: Context, private val delegate: ItemClickListener) 
    : ViewGroup(context), ItemClickListener {

    var position = 0
    /**
     * Set by configureItem; because it is lateinit, reading it before the first call throws.
     */
    lateinit var source: RoomSettingsItemData

    private val textView = TextView(context)
    private val descTextView = TextView(context)
    private val dividerView = View(context)
    private val itemHeight = dpToPx(52)
    /**
     * Read once at construction, so a row keeps the direction it was created with even if the
     * manager later reports another.
     */
    private val isRtl = LayoutDirectionManager.isRtl()

    // Progress bar
    private var _progressBar: LottieAnimationView? = null
    /**
     * Pixel size of the animation; it is measured exactly this wide and this tall.
     */
    private val progressBarWidth = dpToPx(30)
    private val progressBarLeftMargin = dpToPx(10)

    init {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        textView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        textView.setMaxLines(1)
        textView.setSingleLine(true)
        textView.ellipsize = TextUtils.TruncateAt.END
        addView(textView)

        descTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_property_text_size))
        descTextView.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        descTextView.setMaxLines(1)
        descTextView.setSingleLine(true)
        descTextView.ellipsize = TextUtils.TruncateAt.END
        addView(descTextView)

        dividerView.setBackgroundColor(ContextCompat.getColor(context, R.color.contact_info_divider_color))
        addView(dividerView)

        // Rows disabled in configureItem do not reach this listener, since Android skips click
        // handling on disabled views.
        setOnClickListener { onItemClicked(this) }

        val outValue = TypedValue()
        // Resolves the theme's selectable background so the row shows the platform's press
        // feedback.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }

    /**
     * Creates and attaches the animation on the first call only; later calls return the same
     * instance. Measure and layout check the backing field instead of calling this, so a row that
     * never showed a pending item carries no extra child.
     */
    private fun getProgressBar(): LottieAnimationView {
        if (_progressBar == null) {
            _progressBar = LottieAnimationView(context)
            _progressBar!!.setAnimation("blue_loading_animation.json")
            addView(_progressBar)
        }
        return _progressBar!!
    }

    fun configureItem(position: Int, item: RoomSettingsItemData) {
        this.position = position
        this.source = item

        textView.text = item.title
        descTextView.text = item.description

        // A pending item forces creation of the animation and loops it. A non-pending item stops
        // it only if it already exists, because a recycled row may still hold one from an earlier
        // pending item.
        if (item.isPending) {
            setGoneOrVisible(getProgressBar(), false)
            getProgressBar().loop(true)
            getProgressBar().playAnimation()
        } else {
            // Only manage progress bar if it's already been created
            if (_progressBar != null) {
                setGoneOrVisible(getProgressBar(), true)
                getProgressBar().loop(false)
                getProgressBar().cancelAnimation()
            }
        }

        setEnabled(item.isEnabled)
    }

    override fun onLayout(b: Boolean, i: Int, i1: Int, i2: Int, i3: Int) {
        var left: Int
        var top: Int
        var right: Int
        var bottom: Int
        // The title is vertically centered: at density 1 the row is 52px, so a title measured 25px
        // tall starts at (52-25)/2 = 13.
        val textViewTop = (measuredHeight - textView.measuredHeight) / 2

        // Right-to-left: description at the left edge, animation 10dp to its right, title flush
        // with the right edge.
        if (isRtl) {
            top = (measuredHeight - descTextView.measuredHeight) / 2
            descTextView.layout(0, top, descTextView.measuredWidth, top + descTextView.measuredHeight)

            // Place the progress bar beside the description, vertically centered
            if (_progressBar != null) {
                val progressTop = (measuredHeight - getProgressBar().measuredHeight) / 2
                val progressLeft = descTextView.measuredWidth + progressBarLeftMargin
                getProgressBar().layout(progressLeft, progressTop, progressLeft + getProgressBar().measuredWidth, progressTop + getProgressBar().measuredHeight)
            }

            left = measuredWidth - textView.measuredWidth
            top = textViewTop
            right = left + textView.measuredWidth
            bottom = top + textView.measuredHeight
            textView.layout(left, top, right, bottom)
        } else {
            left = 0
            top = textViewTop
            right = left + textView.measuredWidth
            bottom = top + textView.measuredHeight
            textView.layout(left, top, right, bottom)

            // Place the progress bar beside the description, vertically centered
            if (_progressBar != null) {
                val progressTop = (measuredHeight - getProgressBar().measuredHeight) / 2
                // Puts the animation left of the description, with two margins subtracted. At
                // density 1, width 300, description 120 and animation 30 give 300-120-30-20 = 130.
                val progressLeft = measuredWidth - descTextView.measuredWidth - getProgressBar().measuredWidth - progressBarLeftMargin * 2
                getProgressBar().layout(progressLeft, progressTop, progressLeft + getProgressBar().measuredWidth, progressTop + getProgressBar().measuredHeight)
            }

            top = (measuredHeight - descTextView.measuredHeight) / 2
            left = measuredWidth - descTextView.measuredWidth
            // If the description would start inside the title, it is pushed to 10dp past the
            // title's end, even when that runs past the right edge. With width 300, title 200 and
            // description 120, left 180 is under 200, so left becomes 210 and right 330.
            if (left < textView.measuredWidth) {
                left = textView.measuredWidth + dpToPx(10)
            }
            right = left + descTextView.measuredWidth
            bottom = top + descTextView.measuredHeight
            descTextView.layout(left, top, right, bottom)
        }

        // The divider sits on the bottom edge, spanning the width it was measured to.
        top = measuredHeight - dividerView.measuredHeight
        dividerView.layout(0, top, dividerView.measuredWidth, top + dividerView.measuredHeight)
    }

    /**
     * Both text heights are exact: measured text height plus 5dp. Widths are only capped.
     */
    override fun onMeasure(width: Int, i1: Int) {
        textView.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(
                TextMeasureUtils.measureTextHeight(textView.text.toString(), textView.paint) + (dpToPx(5)),
                MeasureSpec.EXACTLY
            )
        )
        // The description's cap is the incoming width value less the title's text width and 2dp.
        val measureTextWidth = TextMeasureUtils.measureTextWidth(textView.text.toString(), textView.paint)

        descTextView.measure(
            MeasureSpec.makeMeasureSpec(width - measureTextWidth - (dpToPx(2)), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(
                TextMeasureUtils.measureTextHeight(descTextView.text.toString(), descTextView.paint) + (dpToPx(5)),
                MeasureSpec.EXACTLY
            )
        )
        if (_progressBar != null) {
            getProgressBar().measure(
                MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY)
            )
        }
        dividerView.measure(width, MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY))
        // Row height is always 52dp, whatever the text size.
        setMeasuredDimension(width, itemHeight)
    }

    /**
     * Forwards the click unchanged to the delegate given at construction.
     */
    override fun onItemClicked(item: RoomSettingsAdapterItem) {
        delegate.onItemClicked(item)
    }
}
