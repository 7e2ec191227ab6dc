/*
 * Builds a fixed-height list row with an avatar, an optional group icon, a name, a "clear cache"
 * label, a progress spinner and a bottom divider. The constructor creates every child once and
 * adds it in a fixed order. onMeasure then gives each child fixed or bounded specs and always
 * reports VIEW_HEIGHT as the row's height. onLayout places the children with either a mirrored or
 * a normal layout, chosen by isRTL. Callers toggle groupIcon and cacheSize visibility, and measure
 * and layout read groupIcon's visibility to decide how much width the name gets.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.pxToDp
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.SimpleTextView

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor

/**
 * isRTL is nullable but is dereferenced with !! during construction and in every layout pass, so
 * it must be non-null from the start.
 */
class CacheItemView(var _context: Context, var isRTL: Boolean?) : FrameLayout(_context) {

    /**
     * Sizes are converted to pixels once, when the view is built; at density 1, IMAGE_SIZE is 40
     * px, ICON_SIZE 15 px, MARGIN 16 px and VIEW_HEIGHT 50 px.
     */
    val IMAGE_SIZE = dpToPx(40)
    val ICON_SIZE = dpToPx(15)
    val MARGIN = dpToPx(16)
    val VIEW_HEIGHT = dpToPx(50)
    val LINE_HEIGHT = pxToDp(1)
    var avatar: AvatarImageView? = null
    var groupIcon: AvatarImageView? = null
    var line: View? = null
    var userName: TextView? = null
    var cacheSize: SimpleTextView? = null
    var progress : ProgressBar? = null

    init {
        // The creation order below sets the child order, so the divider is added last and draws on
        // top of the other children.
        backgroundDrawable = ContextCompat.getDrawable(_context, R.drawable.list_item_or_button_click_riple_hover)
        createAvater()
        createGroupIcon()
        createUserNameText()
        createCacheSize()
        createProgressBar()
        createLine()
    }

    fun createAvater() {
        avatar = AvatarImageView(_context).apply { id = R.id.cache_avatar }
        addView(avatar)
    }

    fun createCacheSize() {
        cacheSize = SimpleTextView(_context).apply {
            id = R.id.cache_size
            text = _context.resources.getString(R.string.clear_cache)
            setTextColor(ContextCompat.getColor(_context, R.color.app_main_color))
            // The label starts hidden. It is still measured, and its text width is still
            // subtracted from the name's space whether or not it is visible.
            visibility = View.GONE
            setElipSizeEnd(false)
            // The stored font scale defaults to 1.0 when unset. The size is truncated to an Int,
            // so a scale of 1.1 gives 17, not 17.6.
            val scalePrefer = NotificationHelper.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1.0f)
            textSize = (16 * scalePrefer).toInt()
            setTypeface(Typeface.SANS_SERIF)
        }
        addView(cacheSize)
    }

    fun createGroupIcon() {

            groupIcon = AvatarImageView(_context).apply {
                id = R.id.cache_group_icon
                // Hidden by default. While it is GONE, measure and layout give its ICON_SIZE width
                // back to the name.
                visibility = View.GONE
                setImageResource(R.drawable.group_icon)
            }
            addView(groupIcon)

    }

    fun createLine() {
        line = View(_context).apply {
            backgroundColor = ContextCompat.getColor(_context, R.color.divider_color)
        }
        addView(line)
    }

    fun createProgressBar() {
        progress = ProgressBar(_context).apply {
            id = R.id.cache_progress_adapter
        }
        addView(progress)
    }

    fun createUserNameText() {
        userName = TextView(_context).apply {
            id = R.id.cache_name
            gravity = Gravity.CENTER_VERTICAL
            textColor = ContextCompat.getColor(_context, R.color.primary_text_color_in_settings_page)
            val scalePrefer = NotificationHelper.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1.0f)
            // Unlike cacheSize, this keeps the fractional size: a scale of 1.25 gives 20.0.
            textSize = (16 * scalePrefer)
            typeface = Typeface.SANS_SERIF
            singleLine = true
            setIncludeFontPadding(false)
            ellipsize = TextUtils.TruncateAt.END
            maxWidth = dpToPx(400)
            // Each setGravity call replaces the whole gravity, so the final value is RIGHT or LEFT
            // alone, not combined with the CENTER_VERTICAL set above.
            if (isRTL!!) {
                setGravity(Gravity.END)
                setGravity(Gravity.RIGHT)
            } else {
                setGravity(Gravity.START)
                setGravity(Gravity.LEFT)
            }
        }
        addView(userName)
    }

    fun layoutRtl(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Coordinates are relative to this view, so only the width matters. Example: at width 400
        // px, the avatar spans 344..384 and the group icon spans 313..328.
        val widthNotClipped = right - left
        if (avatar != null) {
            val top = (VIEW_HEIGHT - IMAGE_SIZE) / 2
            avatar!!.layout(widthNotClipped - MARGIN - IMAGE_SIZE, top, widthNotClipped - MARGIN, top + IMAGE_SIZE)
        }
        if (groupIcon != null) {
            val top = (VIEW_HEIGHT - ICON_SIZE) / 2
            groupIcon!!.layout(widthNotClipped - 2 * MARGIN - IMAGE_SIZE - ICON_SIZE, top, widthNotClipped - 2 * MARGIN - IMAGE_SIZE, top + ICON_SIZE)
        }
        // Centres the label's text height in the row. With a 20 px text height, topPos is (50 -
        // 20) / 2 = 15.
        val topPos = (VIEW_HEIGHT - (cacheSize?.getTextHeightPaint() ?: 0)) / 2
        if (groupIcon != null && groupIcon!!.visibility == View.GONE) {
            // The name starts just past the label on the left and stops one margin short of the
            // avatar; when the icon is shown, it also leaves out ICON_SIZE.
            userName?.layout(2 * MARGIN + cacheSize!!.getTextWidthPaint(), topPos - dpToPx(2), widthNotClipped - (2 * MARGIN + IMAGE_SIZE), topPos + cacheSize!!.getTextHeightPaint() + dpToPx(6))
        } else {
            userName?.layout(2 * MARGIN + cacheSize!!.getTextWidthPaint(), topPos - dpToPx(2), widthNotClipped - (2 * MARGIN + IMAGE_SIZE) - ICON_SIZE, topPos + cacheSize!!.getTextHeightPaint() + dpToPx(6))
        }
        cacheSize?.layout(MARGIN, topPos, MARGIN + cacheSize!!.getTextWidthPaint(), topPos + cacheSize!!.getTextHeightPaint() + dpToPx(2))
        // The spinner is a VIEW_HEIGHT square placed over the label's area at the left.
        progress?.layout(MARGIN, 0, MARGIN +  VIEW_HEIGHT, VIEW_HEIGHT)
        // The divider spans the full width at the bottom edge of the row.
        line?.layout(0, VIEW_HEIGHT - pxToDp(2), widthNotClipped, VIEW_HEIGHT + LINE_HEIGHT)
    }

    fun layoutLtr(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val widthNotClipped = right - left
        if (avatar != null) {
            // Vertically centres the avatar: (50 - 40) / 2 = 5 px at density 1. The icon uses the
            // same formula: (50 - 15) / 2 = 17 after integer division.
            val top = (VIEW_HEIGHT - IMAGE_SIZE) / 2
            avatar!!.layout(MARGIN, top, MARGIN + IMAGE_SIZE, top + IMAGE_SIZE)
        }
        if (groupIcon != null) {
            val top = (VIEW_HEIGHT - ICON_SIZE) / 2
            groupIcon!!.layout(2 * MARGIN + IMAGE_SIZE, top, 2 * MARGIN + IMAGE_SIZE + ICON_SIZE, top + ICON_SIZE)
        }
        // Unlike layoutRtl, this line dereferences cacheSize with !!, so cacheSize must be set before
        // layout.
        val topPos = (VIEW_HEIGHT - cacheSize!!.getTextHeightPaint()) / 2
        if (groupIcon != null && groupIcon!!.visibility == View.GONE) {
            userName?.layout(2 * MARGIN + IMAGE_SIZE, topPos - dpToPx(2), widthNotClipped - 2 * MARGIN + IMAGE_SIZE - cacheSize?.getTextWidthPaint()!! - dpToPx(30), topPos + cacheSize!!.getTextHeightPaint() + dpToPx(6))
        } else {
            // With the icon shown, the name starts past the icon plus a 5 dp gap, and its right
            // edge is reduced by the icon, 10 dp and the label's width.
            userName?.layout(2 * MARGIN + IMAGE_SIZE + ICON_SIZE + dpToPx(5), topPos - dpToPx(2)
                    ,widthNotClipped - 2 * MARGIN + IMAGE_SIZE - ICON_SIZE - dpToPx(10) - cacheSize?.getTextWidthPaint()!!, topPos + cacheSize!!.getTextHeightPaint() + dpToPx(6))
        }
        // Because MARGIN equals 16 dp, the label is exactly its text width wide and sits one
        // margin from the right edge.
        cacheSize?.layout(widthNotClipped - dpToPx(16) - cacheSize!!.getTextWidthPaint(), topPos, widthNotClipped - MARGIN, topPos + cacheSize!!.getTextHeightPaint() + dpToPx(2) )
        // In this layout the spinner is right-aligned, mirroring the layout in layoutRtl.
        progress?.layout(widthNotClipped - MARGIN - VIEW_HEIGHT, 0, widthNotClipped - MARGIN, VIEW_HEIGHT)
        line?.layout(0, VIEW_HEIGHT - pxToDp(2), widthNotClipped, VIEW_HEIGHT + LINE_HEIGHT)
    }

    /**
     * isRTL must be non-null here. When it is true, layoutRtl mirrors the row: the avatar goes to the
     * right edge, and the cache label and progress go to the left.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (isRTL!!) {
            layoutRtl(changed, left, top, right, bottom)
        } else {
            layoutLtr(changed, left, top, right, bottom)
        }
    }

    /**
     * Only the width spec is read. The height spec is ignored and the row always reports
     * VIEW_HEIGHT.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthNotClipped = View.MeasureSpec.getSize(widthMeasureSpec)

        if (avatar != null) {
            avatar!!.measure(View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY))
        }
        if (groupIcon != null) {
            groupIcon!!.measure(View.MeasureSpec.makeMeasureSpec(ICON_SIZE, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(ICON_SIZE, View.MeasureSpec.EXACTLY))
        }
        // The label's size is capped by its own painted text size, so it never takes more room
        // than its current text needs.
        cacheSize?.measure(View.MeasureSpec.makeMeasureSpec(cacheSize!!.getTextWidthPaint(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(cacheSize!!.getTextHeightPaint(), View.MeasureSpec.AT_MOST))
        if (groupIcon != null && groupIcon!!.visibility == View.GONE) {
            // The name's width budget is the width minus four margins, the avatar and the label.
            // Example: 400 - (64 + 40) - 80 = 216 px, or 201 px when the icon is shown. Its height
            // is capped at the label's text height.
            userName?.measure(View.MeasureSpec.makeMeasureSpec(widthNotClipped - (4 * MARGIN + IMAGE_SIZE) - (cacheSize?.getTextWidthPaint() ?: 0), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(cacheSize!!.getTextHeightPaint(), View.MeasureSpec.AT_MOST))

        } else {
            userName?.measure(View.MeasureSpec.makeMeasureSpec(widthNotClipped - (4 * MARGIN + IMAGE_SIZE) - (cacheSize?.getTextWidthPaint() ?: 0) - ICON_SIZE,
                    View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(cacheSize!!.getTextHeightPaint(), View.MeasureSpec.AT_MOST))
        }
        // The spinner is measured as a VIEW_HEIGHT square so that it matches the area it is given
        // in both layouts.
        progress?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
        line?.measure(View.MeasureSpec.makeMeasureSpec(widthNotClipped, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(LINE_HEIGHT, View.MeasureSpec.EXACTLY))

        setMeasuredDimension(widthNotClipped, VIEW_HEIGHT)
    }
}
