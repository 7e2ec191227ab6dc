/*
 * Builds a password-creation form in code as a FrameLayout: a title, a password field, a confirm
 * field, a message text and a continue button. The init block creates each child and adds it to
 * this layout. onMeasure gives every child a fixed exact size, and onLayout stacks them in a
 * horizontally centered column VIEW_WIDTH wide, then stores in heightView a share of the vertical
 * space left below the column. The child fields are public and nullable but are all assigned
 * during init.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.content.res.Configuration
import android.support.v4.content.ContextCompat
import android.support.v4.widget.TextViewCompat
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.textColor

class CreatePasswordScreenUI(context: Context) : FrameLayout(context) {

    /**
     * Sizes are converted from dp to pixels once, at construction; PARENT_TOP_MARGIN is 0, so the
     * column starts at the layout's top edge.
     */
    val PARENT_TOP_MARGIN = dpToPx(0);
    val VIEW_WIDTH = dpToPx(296)
    val VIEW_HEIGHT = dpToPx(50)
    val TOP_MARGIN = dpToPx(15);

    public var titleText: TextView? = null
    public var passwordEditText: EditText? = null
    public var confirmPassword: EditText? = null
    public var continueBtn: TextView? = null
    public var passwordNotCorrect: TextView? = null

    /**
     * Stays 0 until the first layout pass, then is recomputed on every onLayout call.
     */
    public var heightView: Int = 0

    /**
     * The calls below set the order children are added, which is also their drawing order; their
     * positions come only from onLayout.
     */
    init {

        createTitle()
        createPasswordEditText();
        createConfirmPasswordEditText();
        createForgotPassword()
        createContinueBtn()
    }


    /**
     * Uses IME_ACTION_DONE because it is the last input, while the password field uses
     * IME_ACTION_NEXT to move on to it.
     */
    fun createConfirmPasswordEditText() {
        confirmPassword = EditText(context)
        confirmPassword?.id = R.id.password_confirm_edit_text
        confirmPassword?.hint = context.resources.getString(R.string.confirm_password_text_fild)
        // The web-password variation combined with the text class makes the field mask its input.
        confirmPassword?.inputType = InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD or InputType.TYPE_CLASS_TEXT;
        confirmPassword?.imeOptions = EditorInfo.IME_ACTION_DONE
        confirmPassword?.maxLines = 1
        confirmPassword?.textSize = 18f
        confirmPassword?.ellipsize = TextUtils.TruncateAt.END
        confirmPassword?.textColor = ContextCompat.getColor(context, R.color.color_black_text_color)
        confirmPassword?.hintTextColor = ContextCompat.getColor(context, R.color.reg_edit_text_hint_color)
        confirmPassword?.gravity = Gravity.CENTER

        addView(confirmPassword)
    }

    fun createPasswordEditText() {
        passwordEditText = EditText(context)
        passwordEditText?.id = R.id.password_edit_text
        passwordEditText?.hint = context.resources.getString(R.string.enter_your_password)
        passwordEditText?.inputType = InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD or InputType.TYPE_CLASS_TEXT;
        passwordEditText?.imeOptions = EditorInfo.IME_ACTION_NEXT
        passwordEditText?.maxLines = 1
        passwordEditText?.textSize = 18f
        passwordEditText?.ellipsize = TextUtils.TruncateAt.END
        passwordEditText?.textColor = ContextCompat.getColor(context, R.color.color_black_text_color)
        passwordEditText?.hintTextColor = ContextCompat.getColor(context, R.color.reg_edit_text_hint_color)
        passwordEditText?.gravity = Gravity.CENTER

        addView(passwordEditText)
    }

    fun createForgotPassword() {
        passwordNotCorrect = TextView(context)
        passwordNotCorrect?.gravity = Gravity.CENTER
        passwordNotCorrect?.text = context.resources.getString(R.string.password_not_correct)
        passwordNotCorrect?.textColor = ContextCompat.getColor(context, R.color.color_black)
        addView(passwordNotCorrect)
    }

    fun createContinueBtn() {
        continueBtn = TextView(context)
        continueBtn?.id = R.id.continue_btn
        continueBtn?.text = context.resources.getString(R.string.continue_txt)
        continueBtn?.textColor = ContextCompat.getColor(context, R.color.color_white)
        continueBtn?.textSize = 14f
        continueBtn?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape);
        continueBtn?.gravity = Gravity.CENTER;
        // The button starts disabled, and nothing in this class enables it.
        continueBtn?.isEnabled = false;

        addView(continueBtn)
    }


    fun createTitle() {
        titleText = TextView(context)
        titleText?.text = context.resources.getString(R.string.set_password)
        titleText?.textColor = ContextCompat.getColor(context, R.color.color_black_text_color)
        titleText?.textSize = 24f
        titleText?.gravity = Gravity.CENTER
        // Applied after the color and size set above, so any text color or size defined in the
        // style replaces those values.
        TextViewCompat.setTextAppearance(titleText!!, R.style.registrationTitleStyle);

        addView(titleText)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        this.heightView = 0

        val height = bottom - top
        val width = right - left

        val INTERVAL = dpToPx(5)
        // Centers the column; if the layout is narrower than VIEW_WIDTH this goes negative and the
        // column is cut off on both sides.
        val start = (width - VIEW_WIDTH) / 2

        titleText?.layout(start, PARENT_TOP_MARGIN, start + VIEW_WIDTH, PARENT_TOP_MARGIN + INTERVAL + VIEW_HEIGHT * 2)

        // With INTERVAL 5dp and TOP_MARGIN 15dp this row spans 70dp to 120dp from the top, and
        // each following row starts where the previous one ends.
        passwordEditText?.layout(start, PARENT_TOP_MARGIN + INTERVAL + TOP_MARGIN + VIEW_HEIGHT, start + VIEW_WIDTH, PARENT_TOP_MARGIN + INTERVAL + TOP_MARGIN + VIEW_HEIGHT * 2)
        confirmPassword?.layout(start, PARENT_TOP_MARGIN + INTERVAL + TOP_MARGIN + VIEW_HEIGHT * 2, start + VIEW_WIDTH, PARENT_TOP_MARGIN + INTERVAL + TOP_MARGIN + VIEW_HEIGHT * 3)

        passwordNotCorrect?.layout(start, PARENT_TOP_MARGIN + INTERVAL + TOP_MARGIN + VIEW_HEIGHT * 3, start + VIEW_WIDTH, PARENT_TOP_MARGIN + INTERVAL + TOP_MARGIN + VIEW_HEIGHT * 3 + dpToPx(50))
        // The button sits a further TOP_MARGIN below the 50dp message row, spanning 235dp to
        // 279dp.
        continueBtn?.layout(start, PARENT_TOP_MARGIN + INTERVAL + TOP_MARGIN * 2 + VIEW_HEIGHT * 3 + dpToPx(50), start + VIEW_WIDTH, PARENT_TOP_MARGIN + INTERVAL + TOP_MARGIN * 2 + VIEW_HEIGHT * 3 + dpToPx(50) + dpToPx(44))

        // Total column height is 279dp in pixels, the same bottom edge as the button.
        this.heightView = PARENT_TOP_MARGIN +  INTERVAL + TOP_MARGIN * 2 + VIEW_HEIGHT * 3 + dpToPx(50) + dpToPx(44);
        // Divides the leftover height by 10 in landscape and 7 in portrait; for example a
        // 699dp-tall portrait layout gives (699 - 279) / 7 = 60dp. It is negative when the layout
        // is shorter than 279dp.
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            this.heightView =  (height - this.heightView) / 10
        else
            this.heightView =  (height - this.heightView) / 7
    }

    /**
     * Takes the offered sizes without checking the measure mode, so under wrap_content this view
     * still fills the parent's maximum size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        titleText?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
        passwordEditText?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
        confirmPassword?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY))

        // The message and button heights here match the 50dp and 44dp spans that onLayout gives
        // them.
        passwordNotCorrect?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpToPx(50), View.MeasureSpec.EXACTLY))
        continueBtn?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpToPx(44), View.MeasureSpec.EXACTLY))

        setMeasuredDimension(width, height)
    }
}
