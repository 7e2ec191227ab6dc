/*
 * Builds a contact-permission prompt in code: a title, an image, a description and a continue
 * button stacked top to bottom in a 296dp column centred horizontally. onMeasure gives each child
 * an exact size taken from the dp constants, and onLayout stacks them downward from
 * PARENT_TOP_MARGIN using those same constants. Text for the title, description and button comes
 * from string resources, while the image view is created without a drawable. Each layout pass also
 * stores in heightView half of the vertical space left below the stack.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.widget.TextViewCompat
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor

class RegistrationPermissionFragmentUI(context: Context) : FrameLayout(context) {

    /**
     * Pixel sizes derived once at construction from dp values; VIEW_HEIGHT is the row unit that
     * the title, description and stack offsets are built from.
     */
    val PARENT_TOP_MARGIN = dpToPx(0)
    val VIEW_WIDTH = dpToPx(296)
    val VIEW_HEIGHT = dpToPx(50)
    val TOP_MARGIN = dpToPx(15)

    var titleTextView:TextView? = null
    var imageView:ImageView? = null
    var permissionDesc:TextView? = null
    var continueBtn:TextView? = null
    val IMAGE_SIZE = dpToPx(150)
    /**
     * Zero until the first layout, then (view height − stack bottom) / 2; negative whenever the
     * view is shorter than the stack.
     */
    var heightView = 0
    init {
        createTitleTextView()
        createImageView()
        createPermissionDesc()
        createContinueBtn()
    }

    fun createContinueBtn() {
        continueBtn = TextView(context)
        continueBtn?.id = R.id.continue_btn
        continueBtn?.text = context.resources.getString(R.string.continue_txt)
        continueBtn?.textColor = ContextCompat.getColor(context,R.color.color_white)
        // The single-argument setTextSize uses sp, so this text scales with the user's font-size
        // setting.
        continueBtn?.setTextSize(14f)
        continueBtn?.backgroundDrawable = ContextCompat.getDrawable(context,R.drawable.reg_continue_btn_shape)
        continueBtn?.gravity = Gravity.CENTER
        addView(continueBtn)
    }

    fun createImageView(){
        imageView = ImageView(context)
        imageView?.id = R.id.permission_image
        addView(imageView)
    }

    fun createPermissionDesc() {
        permissionDesc = TextView(context)
        permissionDesc?.id = R.id.permission_desc
        permissionDesc?.text = context.resources.getString(R.string.permission_contact)
        permissionDesc?.textColor = ContextCompat.getColor(context,R.color.color_black_text_color)
        permissionDesc?.setTextSize(14f)
        permissionDesc?.gravity = Gravity.CENTER
        addView(permissionDesc)
    }

    fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.id = R.id.header_tv
        titleTextView?.text = context.resources.getString(R.string.permission_contact_title)
        titleTextView?.textColor = ContextCompat.getColor(context,R.color.color_black_text_color)
        titleTextView?.setTextSize(28f)
        titleTextView?.gravity = Gravity.CENTER
        // The `!!` cannot fail because the field was assigned just above. Any text colour or size
        // that the style defines replaces the values set earlier, because it is applied last.
        TextViewCompat.setTextAppearance(this.titleTextView!!, R.style.registrationTitleStyle)
        addView(titleTextView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var height = bottom - top
        var width = right - left

        heightView = 0
        // If the width is below 296dp this goes negative, and the column then extends past both
        // side edges.
        var leftTextV = (width - VIEW_WIDTH) / 2
        // Stack at 3x density with a zero top margin: title 0..240, image 240..690, description
        // 690..990, button 990..1122.
        titleTextView?.layout(leftTextV, PARENT_TOP_MARGIN,leftTextV + VIEW_WIDTH,PARENT_TOP_MARGIN + VIEW_HEIGHT + dpToPx(30))
        var leftMarginImg = (width - IMAGE_SIZE)/2
        imageView?.layout(leftMarginImg,PARENT_TOP_MARGIN + VIEW_HEIGHT + dpToPx(30),leftMarginImg + IMAGE_SIZE, PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + dpToPx(30))
        leftTextV = (width - VIEW_WIDTH)/2
        permissionDesc?.layout(leftTextV,PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + dpToPx(30),leftTextV + VIEW_WIDTH, PARENT_TOP_MARGIN + VIEW_HEIGHT*3 + IMAGE_SIZE + dpToPx(30))
        continueBtn?.layout(leftTextV,PARENT_TOP_MARGIN + VIEW_HEIGHT*3 + IMAGE_SIZE + dpToPx(30),leftTextV + VIEW_WIDTH, PARENT_TOP_MARGIN + VIEW_HEIGHT*3 + IMAGE_SIZE + dpToPx(30) + dpToPx(44))
        heightView = PARENT_TOP_MARGIN + VIEW_HEIGHT*3 + IMAGE_SIZE + dpToPx(30) + dpToPx(44)
        // Example at 3x with a height of 1920: (1920 − 1122) / 2 = 399.
        heightView = (height - heightView)/2
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        titleTextView?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
        imageView?.measure(View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY))
        // Two rows tall, which matches the gap onLayout leaves between the image bottom and the
        // button top.
        permissionDesc?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT*2, View.MeasureSpec.EXACTLY))
        continueBtn?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dpToPx(44), View.MeasureSpec.EXACTLY))
        // Reports the offered sizes unchanged; the children are laid out against the full width
        // and height.
        setMeasuredDimension(width, height)
    }
}
