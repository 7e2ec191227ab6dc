/*
 * Draws one row of a service list: a single-line name and a thin divider inside a FrameLayout with
 * a ripple background. onMeasure sizes the name to its own painted text, stretches the divider
 * across the full width and gives the row a fixed height. On every layout pass, onLayout asks
 * LayoutDirectionManager whether to put the name against the right or the left edge, and the
 * divider sits at the bottom either way.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.FrameLayout

import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.pxToDp
import com.zalrebex.zangi.utils.SimpleTextView

import org.jetbrains.anko.backgroundColor

internal class ServiceAdapterItemView(context: Context) : FrameLayout(context) {
    var serviceName: SimpleTextView? = null
    var divider: View? = null
    /**
     * onMeasure sets this height whatever the parent offers, and the name is centred vertically
     * inside it.
     */
    var PARENT_VIEW_HEIGHT = dpToPx(50)
    val LINE_HEIGHT = pxToDp(1)

    init {
        background = ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)
        createServiceName()
        createDivider()
    }

    private fun createDivider() {
        divider = View(context)
        divider?.backgroundColor = ContextCompat.getColor(context, R.color.menu_separator_thin_gray)
        addView(divider)
    }

    private fun createServiceName() {
        val context = context
        serviceName = SimpleTextView(context).apply {
            // The base size of 16 is multiplied by the configured FONT_SCALE_SIZE (1.0 when unset)
            // and truncated to Int, so a scale of 1.1 gives 17.
            setTextSize((16 * ZangiEngine.getInstance().configurationService.getFloat("FONT_SCALE_SIZE", 1.0f)).toInt())
        }
        addView(serviceName)
    }


    // Right-to-left layout: the service name is aligned to the right edge.
    fun layoutRtl(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left

        // With width 400 and a text width of 120, x is 280 and the name spans 280 to 400. With
        // height 50 and text height 20, the name runs from 15 to 35.
        val x = width - (serviceName?.textWidthPaint?:1)
        val y = height / 2 - (serviceName?.textHeightPaint?:1)/2
        val y1 = y + (serviceName?.textHeightPaint?:1)

        serviceName?.let {
            it.layout(x, y, width, y1)
        }
        divider?.let {
            // The divider starts pxToDp(2) above the bottom and extends LINE_HEIGHT past it.
            it.layout(0, height - pxToDp(2), width, height + LINE_HEIGHT)
        }
    }

    // Left-to-right layout: the service name is aligned to the left edge.
    fun layoutLtr(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left

        val y = height / 2 - (serviceName?.textHeightPaint?:1)/2
        // The name starts at 0, so its painted text width becomes its right edge.
        val x = serviceName?.textWidthPaint?:1
        val y1 = y + (serviceName?.textHeightPaint?:1)

        serviceName?.let {
            it.layout(0, y, x, y1)
        }
        divider?.let {
            it.layout(0, height - pxToDp(2), width, height + LINE_HEIGHT)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (LayoutDirectionManager.isRtl()) {
            layoutRtl(changed, left, top, right, bottom)
        } else {
            layoutLtr(changed, left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)

        serviceName?.let {
            val widthsp = makeMeasureSpec(it.textWidthPaint, MeasureSpec.AT_MOST)
            val heightsp = makeMeasureSpec(it.textHeightPaint, MeasureSpec.AT_MOST)

            it.measure(widthsp, heightsp)
        }

        divider?.let {
            // The divider is measured at exactly the row width and LINE_HEIGHT.
            val widthsp = makeMeasureSpec(width, MeasureSpec.EXACTLY)
            val heightsp = makeMeasureSpec(LINE_HEIGHT, MeasureSpec.EXACTLY)
            it.measure(widthsp, heightsp)
        }
        setMeasuredDimension(width, PARENT_VIEW_HEIGHT)
    }
}
