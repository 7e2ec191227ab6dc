/*
 * Builds a settings row as a FrameLayout that stacks a description, a thin divider, a tappable
 * disconnect-services text, a second thin line and a sub-description. Text sizes are scaled by
 * FONT_SCALE_SIZE from the configuration service. The children are created and added in init.
 * onMeasure sizes the texts with a StaticLayout that createLayout keeps in descriptionLayout, and
 * onLayout places them top to bottom, inset by PADDING, setting gravity by layout direction. The
 * description text is not set here, while the other two texts come from string resources.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Layout
import android.text.StaticLayout
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.pxToDp

class ServiceItemView(context: Context) : FrameLayout(context) {

    /**
     * The caller supplies the text; this view sets only its size and color.
     */
    var serviceDesctiption: TextView? = null
    var subDescription: TextView? = null

    var divider: View? = null
    var underLine: View? = null

    var leaveService: TextView? = null

    /**
     * Thickness shared by the divider and the underline; at layout time 2.pxToDp() is added to it.
     */
    val LINE_HEIGHT = 1.pxToDp()
    /**
     * Inset on both sides of every child, and also the vertical gap above the description, below
     * it, and around the sub-description.
     */
    val PADDING = 16.dpToPx()

    /**
     * Overwritten by each createLayout call, so onMeasure must read its height right after the
     * matching call.
     */
    private var descriptionLayout: StaticLayout? = null

    init {
        createServiceDescription()
        createdivider()
        createleaveService()
        createUnderLine()
        createsubDescription()
    }

    // Lays out the view's text at the given width so its height can be used for measuring
    private fun createLayout(width: Int, description: TextView?): Boolean {
        val text = description?.text
        descriptionLayout = StaticLayout(text, 0, text!!.length, description!!.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        return true
    }

    private fun createServiceDescription() {
        serviceDesctiption = TextView(context)
        // For example, a FONT_SCALE_SIZE of 1.25 gives 20, while the default of 1.0 gives 16; the
        // value is in sp.
        serviceDesctiption?.textSize = NotificationHelper.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1.0f) * 16
        serviceDesctiption?.setTextColor(ContextCompat.getColor(context, R.color.color_black))

        addView(serviceDesctiption)
    }

    private fun createUnderLine() {
        underLine = View(context)
        underLine?.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        addView(underLine)
    }

    private fun createdivider() {
        divider = View(context)
        divider?.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        addView(divider)
    }

    private fun createleaveService() {
        leaveService = TextView(context)
        leaveService?.textSize = NotificationHelper.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1.0f) * 16
        leaveService?.text = context.resources.getString(R.string.diconnect_services)
        leaveService?.setTextColor((ContextCompat.getColor(context,R.color.contact_info_call_button_color)))
        leaveService?.background=ContextCompat.getDrawable(context,R.drawable.list_item_or_button_click_riple_hover)
        addView(leaveService)
    }

    private fun createsubDescription(){
        subDescription = TextView(context)
        // This uses the same scaling on a base of 14, so the sub-description stays smaller than
        // the other texts.
        subDescription?.textSize = NotificationHelper.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1.0f) * 14
        subDescription?.text = context.resources.getString(R.string.diconnect_services_text)
        addView(subDescription)
    }

    /**
     * left and right are the parent's coordinates, so the width is right minus left, and each
     * child spans from PADDING to that width minus PADDING. Each top follows the bottom of the
     * child above. For example, with PADDING 40, a description measured at 50 and 2.dpToPx() at 5,
     * the description fills 40..95 and the divider starts at 135.
     */
    fun layoutRtl(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var l = PADDING
        var t = PADDING
        var r = right - left - PADDING
        // If the child is missing, a height of 1 keeps the chain of positions going.
        var b = t + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx()
        serviceDesctiption?.layout(l, t, r, b)

        l = PADDING
        r = right - left - PADDING
        t = (b +PADDING)
        b = t + LINE_HEIGHT + 2.pxToDp()
        divider?.layout(l, t, r, b)

        l = PADDING
        r = right - left - PADDING
        // There is no gap under the divider; the height comes from onMeasure, which is the
        // description's text height plus PADDING.
        t = (b )
        b = t + (leaveService?.measuredHeight ?: 1)
        leaveService?.layout(l, t, r, b)

        l = PADDING
        r = right - left - PADDING
        t = (b )
        b = t + LINE_HEIGHT + 2.pxToDp()
        underLine?.layout(l, t, r, b)

        l = PADDING
        r = right - left - PADDING
        t = (b +PADDING)
        // PADDING is added below the text, so these bounds are taller than the measured height.
        b = t + (subDescription?.measuredHeight ?: (PADDING+1)) +PADDING
        subDescription?.layout(l, t, r, b)
    }

    /**
     * Produces exactly the same bounds as layoutRtl.
     */
    fun layoutLtr(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var l = PADDING
        var t = PADDING
        var r = right - left - PADDING
        var b = t + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx()
        serviceDesctiption?.layout(l, t, r, b)

        l = PADDING
        r = right - left - PADDING
        t = (b +PADDING)
        b = t + LINE_HEIGHT + 2.pxToDp()
        divider?.layout(l, t, r, b)

        l = PADDING
        r = right - left - PADDING
        t = (b )
        b = t + (leaveService?.measuredHeight ?: 1)
        leaveService?.layout(l, t, r, b)

        l = PADDING
        r = right - left - PADDING
        t = (b )
        b = t + LINE_HEIGHT + 2.pxToDp()
        underLine?.layout(l, t, r, b)

        l = PADDING
        r = right - left - PADDING
        t = (b +PADDING)
        b = t + (subDescription?.measuredHeight ?: (PADDING+1)) +PADDING
        subDescription?.layout(l, t, r, b)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // RTL uses layoutRtl and LTR uses layoutLtr. Because both give identical bounds, only the
        // gravity set here mirrors the text.
        if (LayoutDirectionManager.isRtl()) {
            serviceDesctiption?.setGravity(Gravity.END)
            subDescription?.setGravity(Gravity.END)
            leaveService?.setGravity(Gravity.END or Gravity.CENTER_VERTICAL)

            layoutRtl(changed, left, top, right, bottom)
        } else {
            serviceDesctiption?.setGravity(Gravity.START)
            subDescription?.setGravity(Gravity.START)
            leaveService?.setGravity(Gravity.START or Gravity.CENTER_VERTICAL)

            layoutLtr(changed, left, top, right, bottom)
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // The description is limited to the height of its own text when wrapped at the inner
        // width.
        createLayout(width - PADDING * 2, serviceDesctiption)
        serviceDesctiption?.measure(View.MeasureSpec.makeMeasureSpec(width - PADDING * 2, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(descriptionLayout?.height ?: 0, View.MeasureSpec.AT_MOST))

        // The layout is rebuilt from the description's text at full width, so the disconnect
        // text's exact height depends on the description, not on its own text.
        createLayout(width, serviceDesctiption)
        leaveService?.measure(View.MeasureSpec.makeMeasureSpec(width - PADDING * 2, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec((descriptionLayout?.height ?: 0) +PADDING, View.MeasureSpec.EXACTLY))

        createLayout(width - PADDING * 2, subDescription)
        // The sub-description is capped by the height of its own text at its measured width.
        subDescription?.measure(View.MeasureSpec.makeMeasureSpec(width - PADDING * 2, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(descriptionLayout?.height ?: 0, View.MeasureSpec.AT_MOST))

        // The divider is measured at full width but laid out narrower, and the underline is never
        // measured here.
        divider?.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(LINE_HEIGHT, View.MeasureSpec.EXACTLY))
        // The height is reported as the parent offered it, not as the height of the content, so
        // the parent must give enough room for the stack.
        setMeasuredDimension(width, height)
    }

}
