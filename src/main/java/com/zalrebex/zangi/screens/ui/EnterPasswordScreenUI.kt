/*
 * Builds the enter-password registration screen in code as a FrameLayout. It holds a title, a
 * password field, a show-password checkbox, a forgot-password link, a continue button that starts
 * disabled and a change-number link, each created and added in init. onMeasure gives every child a
 * fixed pixel size and claims the whole size offered. onLayout stacks the children in a centered
 * column 296dp wide, puts the checkbox over one end of the password field according to isRTL, and
 * recomputes heightView from the height left below the content.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.content.res.Configuration
import android.support.v4.content.ContextCompat
import android.support.v4.widget.TextViewCompat
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.textColor

class EnterPasswordScreenUI(context: Context, isRTL: Boolean?) : FrameLayout(context) {

    /**
     * Zero, so the title box starts at the very top edge of this view.
     */
    val PARENT_TOP_MARGIN = dpToPx(0)

    val VIEW_WIDTH = dpToPx(296)

    val VIEW_HEIGHT = dpToPx(50)

    val TOP_MARGIN = dpToPx(15)

    /**
     * Stays zero until the first onLayout, which rewrites it on every pass; it goes negative if
     * the view is shorter than its content.
     */
    var heightView: Int = 0

    var isRTL: Boolean? = false

    var titleText: TextView? = null
    var passwordEditText: EditText? = null
    var forgotPassword: TextView? = null
    var showPasswordCheckBox: CheckBox? = null
    var continueBtn: TextView? = null
    var changeNumber: TextView? = null

    init {
        createTitle()
        createPasswordEditText()
        createShowCheckBox()
        createForgotPassword()
        createContinueBtn()
        createChakNum()
        // The property and the constructor parameter share a name, so this.isRTL is needed.
        // Assigning it after the children are built is enough, because only onLayout reads it.
        this.isRTL = isRTL
    }

    fun createChakNum() {
        changeNumber = TextView(context)
        changeNumber?.id = R.id.change_number_textview
        changeNumber?.textColor = ContextCompat.getColor(context, R.color.app_main_color)
        changeNumber?.textSize = 14f
        changeNumber?.text = context.resources.getString(R.string.change_number)
        changeNumber?.gravity = Gravity.CENTER
        this.addView(changeNumber)
    }

    fun createContinueBtn() {
        continueBtn = TextView(context)
        continueBtn?.id = R.id.continue_btn
        continueBtn?.text = context.resources.getString(R.string.continue_txt)
        continueBtn?.textColor = ContextCompat.getColor(context, R.color.color_white)

        // COMPLEX_UNIT_PX takes the dimension's pixel value as is, so it is not scaled a second
        // time; if the resource chain yields null the size falls back to 0f.
        continueBtn?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.registration_ui_buttons_text_size)?.toFloat() ?: 0f)

        continueBtn?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
        continueBtn?.gravity = Gravity.CENTER
        // Nothing in this class enables the button again.
        continueBtn?.isEnabled = false
        this.addView(continueBtn)
    }

    fun createForgotPassword() {
        forgotPassword = TextView(context)
        forgotPassword?.id = R.id.forgot_password_btn
        forgotPassword?.gravity = Gravity.CENTER
        forgotPassword?.text = context.resources.getString(R.string.forgot_pass)
        forgotPassword?.textColor = ContextCompat.getColor(context, R.color.app_main_color)

        this.addView(forgotPassword)
    }

    fun createPasswordEditText() {
        passwordEditText = EditText(context)
        passwordEditText?.id = R.id.password_edit_text
        passwordEditText?.hint = context.resources.getString(R.string.enter_your_password)
        // The web-password variation masks the typed characters.
        passwordEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        passwordEditText?.maxLines = 1
        passwordEditText?.textSize = 18f
        passwordEditText?.gravity = Gravity.CENTER
        passwordEditText?.ellipsize = TextUtils.TruncateAt.END
        passwordEditText?.textColor = ContextCompat.getColor(context, R.color.color_black_text_color)
        passwordEditText?.hintTextColor = ContextCompat.getColor(context, R.color.reg_edit_text_hint_color)

        this.addView(passwordEditText)
    }

    fun createShowCheckBox() {
        showPasswordCheckBox = CheckBox(context)
        showPasswordCheckBox?.id = R.id.show_password_checkbox
        showPasswordCheckBox?.buttonDrawable = ContextCompat.getDrawable(context, R.drawable.show_password_checkbox)
        showPasswordCheckBox?.isChecked = false
        showPasswordCheckBox?.setTextAppearance(context, R.style.Base_Widget_AppCompat_CompoundButton_CheckBox)
        this.addView(showPasswordCheckBox)
    }

    fun createTitle() {
        titleText = TextView(context)
        titleText?.text = context.resources.getString(R.string.title_enter_password)
        // titleText cannot be null here since it was just assigned. The style is applied first so
        // the color and size set below override it.
        TextViewCompat.setTextAppearance(titleText!!, R.style.registrationTitleStyle)
        titleText?.textColor = ContextCompat.getColor(context, R.color.color_black_text_color)
        titleText?.textSize = 24f
        titleText?.gravity = Gravity.CENTER
        this.addView(titleText)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val h = bottom - top
        val w = right - left
        heightView = 0

        var nominal = dpToPx(5)
        // Centers the column. For example, with w = 1080px at density 3, VIEW_WIDTH is 888 and
        // leftMargin is 96; a width below VIEW_WIDTH makes this negative.
        var leftMargin = (w - VIEW_WIDTH) / 2
        var topMargin = PARENT_TOP_MARGIN

        titleText?.layout(leftMargin, topMargin, (leftMargin + VIEW_WIDTH), topMargin + VIEW_HEIGHT + nominal)

        topMargin += VIEW_HEIGHT + TOP_MARGIN
        var rightMargin = leftMargin + VIEW_WIDTH
        passwordEditText?.layout(leftMargin, topMargin + nominal, rightMargin, topMargin + VIEW_HEIGHT + nominal)

        // The 30dp checkbox sits on the same row as the password field and overlaps its left end
        // in RTL and its right end otherwise.
        if (isRTL == true) {
            showPasswordCheckBox?.layout(leftMargin, topMargin + nominal, dpToPx(30) + leftMargin, topMargin + nominal + VIEW_HEIGHT)
        } else {
            showPasswordCheckBox?.layout(rightMargin - dpToPx(30), topMargin + nominal, rightMargin, topMargin + nominal + VIEW_HEIGHT)
        }

        // Forgot-password follows the password row directly, with no TOP_MARGIN gap.
        topMargin += VIEW_HEIGHT
        rightMargin = leftMargin + VIEW_WIDTH
        forgotPassword?.layout(leftMargin, topMargin + nominal, rightMargin, topMargin + VIEW_HEIGHT + nominal)

        topMargin += VIEW_HEIGHT
        rightMargin = leftMargin + VIEW_WIDTH
        // The continue button is 44dp tall rather than VIEW_HEIGHT, and the step after it adds
        // TOP_MARGIN.
        continueBtn?.layout(leftMargin, topMargin + nominal, rightMargin, topMargin + dpToPx(44) + nominal)

        topMargin += dpToPx(44) + TOP_MARGIN
        rightMargin = leftMargin + VIEW_WIDTH
        changeNumber?.layout(leftMargin, topMargin + nominal, rightMargin, topMargin + VIEW_HEIGHT + nominal)

        // Equals the bottom edge of changeNumber. At density 3 that is 15 + 90 + 600 + 132 =
        // 837px, which matches the running topMargin of 672 plus 150 plus 15.
        heightView = PARENT_TOP_MARGIN + nominal + TOP_MARGIN * 2 + VIEW_HEIGHT * 4 + dpToPx(44)

        // heightView ends up as a share of the height left below the content
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // With h = 1080 in landscape, (1080 - 837) / 10 gives 24. In portrait with h = 1920,
            // (1920 - 837) / 5 gives 216.
            heightView = ( h - heightView) / 10
        } else {
            heightView = ( h - heightView) / 5
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the spec sizes are read, not the modes, so this view claims the full size offered
        // even under AT_MOST.
        val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        titleText?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
        passwordEditText?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
        // The checkbox is measured as a 30dp square, but onLayout gives it VIEW_HEIGHT of height.
        showPasswordCheckBox?.measure(View.MeasureSpec.makeMeasureSpec(dpToPx(30), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpToPx(30), View.MeasureSpec.EXACTLY))
        forgotPassword?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
        continueBtn?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpToPx(44), View.MeasureSpec.EXACTLY))
        changeNumber?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
        this.setMeasuredDimension(maxWidth, maxHeight)
    }

}
