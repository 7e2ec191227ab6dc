/*
 * Draws one settings row as a custom FrameLayout that holds an icon, a title, an optional
 * description and a thin separator line. The init block creates the four children, and
 * configureItem later fills in their text, icon, colors and visibilities. onMeasure sizes each
 * child and computes PARENT_VIEW_HEIGHT, making the row taller when the description wraps.
 * onLayout then places the children by hand from that height, using either the mirrored
 * right-to-left placement or the left-to-right one. Because layout reads PARENT_VIEW_HEIGHT and
 * the title's paint metrics, positions are correct only after a measure pass.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Layout
import android.text.StaticLayout
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.pxToDp
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.SimpleTextView

class ScreenTabItem(context: Context?) : FrameLayout(context) {

    var itemLine: View? = null
    var itemIcon: ImageView? = null
    var itemText: SimpleTextView? = null
    var itemDescription: TextView? = null
    /**
     * Fixed pixel sizes are computed once, when the view is constructed.
     */
    val IMAGE_SIZE = dpToPx(36)
    val ITEM_TEXT_HEIGHT = dpToPx(18)
    val ITEM_DESC_HEIGHT = dpToPx(16)
    val LINE_HEIGHT = pxToDp(1)
    val MARGIN_TOP = dpToPx(8)
    val MARGIN_BOTTOM = dpToPx(16)
    /**
     * This is the row height in pixels. onMeasure rewrites it on each pass and both layout methods
     * read it, so a layout must follow a measure to use the current value.
     */
    var PARENT_VIEW_HEIGHT: Int = dpToPx(50)
    var viewHeght: Int = 0
    var isVisiblyItemDesc = true
    /**
     * createLayout builds this, and onMeasure reads it with !! right after the call. Only its
     * height is used, to size a wrapping description.
     */
    private var descriptionLayout: StaticLayout? = null

    init {
        // A null context makes the !! throw before any child exists. The create calls run in this
        // order, so the children are added as icon, title, description, line.
        setBackgroundColor(ContextCompat.getColor(context!!, R.color.background_color))
        createItemIcon()
        createItemText()
        createItemDescription()
        createLine()

    }

    /**
     * Wraps the description text at width w with a line spacing multiplier of 1, no extra spacing
     * and no padding. The result is stored in descriptionLayout, and the method returns true in
     * every case. A null itemDescription makes the !! throw.
     */
    private fun createLayout(w: Int, itemDescription: TextView?) : Boolean {
        descriptionLayout = StaticLayout(itemDescription?.getText(), 0, itemDescription?.getText()!!.length,  itemDescription?.paint,
                w, Layout.Alignment.ALIGN_NORMAL, 1F, 0F, false)
        return true
    }

    /**
     * Measures a throwaway TextView up to deviceWidth with no height limit, which gives the pixel
     * height the text would need once wrapped at textSize pixels.
     */
    private fun getHeight(context : Context,text : String, textSize : Int, deviceWidth : Int) : Int {
        val textView = TextView(context)
        textView.text = text
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST)
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        textView.measure(widthMeasureSpec, heightMeasureSpec)
        return textView.measuredHeight
    }

    /**
     * descriptionVisible and lineVisible are View visibility constants. Passing null for them,
     * iconId or selected throws NullPointerException.
     */
    fun configureItem(text : CharSequence?, description : CharSequence?, iconId : Int?, descriptionVisible : Int?, lineVisible : Int?, selected: Boolean?) {
        itemText?.setText(text)
        itemDescription?.setText(description)
        itemDescription?.visibility = descriptionVisible!!
        // A selected row shows its description in the main app color, and other rows use the
        // sub-text color.
        if (selected!!) {
            itemDescription?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            invalidate()
        } else {
            itemDescription?.setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
        }
        // This replaces the icon drawable and title text that the create methods set at
        // construction.
        itemIcon?.setImageResource(iconId!!)
        itemLine?.visibility = lineVisible!!
    }

    fun createItemDescription() {
        itemDescription = TextView(context)
        itemDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.more_desc_size)?.toFloat() ?: 0F)
        // The description starts GONE, so both layout methods take their title-only branch until
        // configureItem makes it visible.
        itemDescription?.visibility = View.GONE
        addView(itemDescription)
    }

    fun createItemIcon() {
        itemIcon = ImageView(context)
        itemIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_low_data_usage))
        addView(itemIcon)
    }

    fun createItemText() {
        val itemTextContext = context
        itemText = SimpleTextView(itemTextContext)
        itemText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // The size is the stored FONT_SCALE_SIZE (default 1) times 17, truncated to an Int. For
        // example, a scale of 1.3 gives 22.1, which becomes 22.
        itemText?.setTextSize((NotificationHelper.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1F) * 17).toInt())
        itemText?.setElipSizeEnd(false)
        itemText?.text = itemTextContext.resources.getString(R.string.low_bandwidch_mode_title)
        itemText?.gravity = Gravity.TOP
        addView(itemText)
    }

    fun createLine() {
        itemLine = View(context)
        itemLine?.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        addView(itemLine)
    }

    // Lays the children out from the right edge (right-to-left direction)
    fun layoutRtl(changed: Boolean, l : Int, t : Int, r : Int, b: Int) {
        val right = r - l
        if (itemDescription?.visibility == View.GONE) {
            val imageBottom = MARGIN_TOP
            itemIcon?.layout(right - dpToPx(18) - IMAGE_SIZE, imageBottom, right - dpToPx(18), imageBottom+IMAGE_SIZE)
            // The title is centered vertically in the row. For example, a row height of 150 and a
            // text height of 50 give tCenter 50. The title box then extends dpToPx(2) above that
            // point and dpToPx(3) below the text.
            val tCenter = (PARENT_VIEW_HEIGHT - itemText!!.textHeightPaint) / 2
            itemText?.layout((right - dpToPx(72)) - itemText!!.textWidthPaint, (tCenter - dpToPx(2)),  right - dpToPx(72), tCenter + itemText!!.textHeightPaint + dpToPx(3))
        } else {
            val imageBottom = MARGIN_TOP
            itemIcon?.layout(right - dpToPx(18) - IMAGE_SIZE, imageBottom, right - dpToPx(18), imageBottom+IMAGE_SIZE)
            itemText?.layout((right - dpToPx(72)) - itemText!!.textWidthPaint, imageBottom, (right - dpToPx(72)), imageBottom + itemText!!.textHeightPaint + dpToPx(2))
            itemDescription?.gravity = Gravity.END
            itemDescription?.gravity = Gravity.RIGHT
            // The description sits under the title and fills the space from dpToPx(16) to the 72dp
            // inset, down to the bottom of the row.
            itemDescription?.layout(dpToPx(16), imageBottom + itemText!!.textHeightPaint + dpToPx(2), right - dpToPx(72), PARENT_VIEW_HEIGHT)
        }
        // The separator spans from the left edge to the 72dp inset and sits at the bottom of the
        // row.
        itemLine?.layout(0, PARENT_VIEW_HEIGHT - pxToDp(2), right - dpToPx(72),PARENT_VIEW_HEIGHT + LINE_HEIGHT)
    }

    // Lays the children out from the left edge (left-to-right direction)
    fun layoutLtr(changed: Boolean, l : Int, t : Int, r : Int, b: Int) {
        val right = r - l
        if (itemDescription?.visibility == View.GONE) {
            val imageBottom = MARGIN_TOP
            itemIcon?.layout(dpToPx(18), imageBottom, dpToPx(18) + IMAGE_SIZE, imageBottom+IMAGE_SIZE)
            val tCenter = (PARENT_VIEW_HEIGHT - itemText!!.textHeightPaint) / 2
            // The title starts at IMAGE_SIZE plus two 18dp gaps, which is 36 + 36 = 72dp. This
            // matches the 72dp inset that layoutRtl measures from the right edge.
            itemText?.layout((IMAGE_SIZE + dpToPx(18) * 2),tCenter ,(IMAGE_SIZE + dpToPx(18) * 2) + itemText!!.textWidthPaint, tCenter + itemText!!.textHeightPaint + dpToPx(3))
        } else {
            val imageBottom = MARGIN_TOP
            itemIcon?.layout(dpToPx(18), imageBottom, dpToPx(18) + IMAGE_SIZE, imageBottom+IMAGE_SIZE)
            itemText?.layout((IMAGE_SIZE + dpToPx(18) * 2), imageBottom, (IMAGE_SIZE + dpToPx(18) * 2) + itemText!!.textWidthPaint, imageBottom + itemText!!.textHeightPaint + dpToPx(2))
            // The description starts under the title at the same 72dp inset and extends to the
            // right edge of the view.
            itemDescription?.layout((IMAGE_SIZE + dpToPx(18) * 2), imageBottom + itemText!!.textHeightPaint + dpToPx(2), right, PARENT_VIEW_HEIGHT)
        }
        // The separator starts at the 72dp inset and extends one full view width past it.
        itemLine?.layout((IMAGE_SIZE + dpToPx(18) * 2), PARENT_VIEW_HEIGHT - pxToDp(2), (IMAGE_SIZE + dpToPx(18) * 2) + right,PARENT_VIEW_HEIGHT + LINE_HEIGHT)
    }

    override fun onLayout(changed: Boolean, l : Int, t : Int, r : Int, b: Int) {
        // layoutRtl serves right-to-left layouts and layoutLtr serves left-to-right ones.
        if (LayoutDirectionManager.isRtl()) {
            layoutRtl(changed, l, t, r, b)
        } else {
            layoutLtr(changed, l, t, r, b)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        // A zero size, such as one from an UNSPECIFIED spec, falls back to the full screen width.
        if (widthSize <= 0) {
            widthSize = ScreenUtils.getScreenSize().x
        }

        itemIcon?.measure(View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY))

        itemText?.let {
            // The title is measured exactly to its paint width and height, the same values both
            // layout methods use to place it.
            val textWidth = View.MeasureSpec.makeMeasureSpec(it.textWidthPaint, View.MeasureSpec.EXACTLY)
            it.measure(textWidth, View.MeasureSpec.makeMeasureSpec(it.textHeightPaint, View.MeasureSpec.EXACTLY))
        }

        // PARENT_VIEW_HEIGHT is recomputed while the description is visible. Otherwise it is
        // reset to the title-only height, and onLayout positions everything from it.
        itemDescription?.let {
            if (it.visibility == View.VISIBLE) {
                val numberChar = it.text.toString().length
                // This estimates the single-line width as the character count times the text size
                // in pixels. For example, 20 characters at 14px give 280. If widthSize minus
                // dpToPx(72) and dpToPx(16) is 816, the description fits and the row is dpToPx(60)
                // tall. With 70 characters the estimate is 980, so the row takes the wrapped
                // layout's height instead.
                val calculateViewSize = numberChar * it.textSize.toInt()
                createLayout(widthSize- dpToPx(72) - dpToPx(16), it)
                // The item grows with the description when it doesn't fit on one line
                PARENT_VIEW_HEIGHT = if (calculateViewSize < (widthSize- dpToPx(72) -  dpToPx(16))) dpToPx(60) else dpToPx(50) + descriptionLayout!!.height - dpToPx(5)
                // The description is measured at the same width its StaticLayout wrapped to, so
                // its line breaks match the height just computed.
                itemDescription?.measure(View.MeasureSpec.makeMeasureSpec(widthSize- dpToPx(72) - dpToPx(16), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(descriptionLayout!!.height, View.MeasureSpec.AT_MOST))
            } else {
                PARENT_VIEW_HEIGHT = dpToPx(50)
            }
        }
        itemLine?.measure(View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(LINE_HEIGHT, View.MeasureSpec.EXACTLY))
        // The row always fills the measured width, whatever heightMeasureSpec asks for.
        setMeasuredDimension(widthSize, PARENT_VIEW_HEIGHT)
    }
}
