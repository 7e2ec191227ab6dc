/*
 * Builds a registration form entirely in code as a FrameLayout that creates its children once in
 * init, sizes them in onMeasure and places them by hand in onLayout. All positions come from dp
 * constants: rows of fixed height are stacked from the top, inside a column VIEW_WIGHT wide that
 * is centred horizontally. The email field, phone button and email button start hidden. At layout
 * time, the visibility of the email field, continue button and email button decides which buttons
 * are placed, and where. Each layout pass also records in heightView a fifth of the vertical space
 * left below the content.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.support.v4.content.ContextCompat.getColor
import android.support.v4.content.ContextCompat.getDrawable
import android.support.v4.widget.TextViewCompat
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.textColor

/**
 * Children get absolute pixel bounds in the overridden onLayout, which never calls super, so
 * FrameLayout gravity and child layout params have no effect here.
 */
class EnterUserIdUI(context: Context) : FrameLayout(context) {

    /**
     * Recomputed on every layout pass, so it only holds a meaningful value after onLayout has run;
     * it can go negative when the content is taller than the view.
     */
    var heightView: Int = 0

    /**
     * Top offset of the first row; every later row's top is measured from it.
     */
    private val VIEW_HEIGHT = dpToPx(0)
    private val TOP_MARGIN = dpToPx(18)
    /**
     * Shared column width: the title, subtitle, country name and email field span all of it, and
     * the buttons span it less a small inset.
     */
    private val VIEW_WIGHT = dpToPx(296)
    /**
     * Shared row height, used both for measuring children and for stepping between rows in
     * onLayout.
     */
    private val WIGET_HEIGHT = dpToPx(50)
    private val SUB_TITLE_HEIGHT = dpToPx(60)

    /**
     * Public and nullable, but init assigns every child below; onMeasure dereferences them with
     * !!, so setting one back to null from outside makes it throw.
     */
    var tvTitle: TextView? = null
    var tvSubTitle: TextView? = null
    var userId: EditText? = null
    var countryCode: EditText? = null
    var countryName: TextView? = null
    var continueBtn: TextView? = null
    var emailBtn: TextView? = null
    var phoneNumberBtn: TextView? = null
    var l: LinearLayout? = null
    var enterUserEmail: EditText? = null

    /**
     * Children are added in this order, so later ones draw above earlier ones wherever their
     * bounds overlap, as the email field does with the country name row.
     */
    init {

        createtitleTextView()
        createSubTitleView()
        createCountryName()
        createCountryCode()
        createUserId()
        createUserEmail()
        createContinueBtn()
        createPhoneNumberBtn()
        createEmailBtn()
    }

    fun createContinueBtn() {
        continueBtn = TextView(context)
        continueBtn?.id = R.id.continue_btn

        continueBtn?.backgroundDrawable = getDrawable(context, R.drawable.reg_continue_btn_shape)
        // Starts disabled, and nothing in this class enables it.
        continueBtn?.isEnabled = false

        continueBtn?.text = context.resources.getString(R.string.continue_txt)
        continueBtn?.textColor = getColor(context, R.color.color_white)

        // The dimension is already in pixels, so the PX unit keeps it from being scaled a second
        // time.
        continueBtn?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelOffset(R.dimen.registration_ui_buttons_text_size).toFloat())
        continueBtn?.gravity = Gravity.CENTER

        addView(continueBtn)
    }

    fun createCountryCode() {
        countryCode = EditText(context)
        countryCode?.id = R.id.country_code
        // Takes resource ids: the plus icon goes on the left, and 0 leaves the other three sides
        // empty.
        countryCode?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.plus_icon, 0, 0, 0)
        countryCode?.maxLines = 1
        countryCode?.minWidth = dpToPx(50)
        countryCode?.inputType = InputType.TYPE_CLASS_NUMBER
        countryCode?.hint = context.resources.getString(R.string.code)
        countryCode?.textColor = getColor(context, R.color.color_black_text_color)
        countryCode?.hintTextColor = getColor(context, R.color.reg_edit_text_hint_color)
        countryCode?.textSize = 18f

        addView(countryCode)
    }

    fun createCountryName() {
        val typedValue = TypedValue()
        // Borrows the theme's edit-text background so this plain TextView looks like the input
        // fields beside it.
        context.theme.resolveAttribute(android.R.attr.editTextBackground, typedValue, true)
        countryName = TextView(context)
        countryName?.id = R.id.country_name
        val drawableResId = typedValue.resourceId
        // A resource id of 0 means the attribute held an inline color rather than a drawable
        // reference. If the attribute did not resolve at all, data also stays 0, giving a
        // transparent background.
        if (drawableResId != 0) {
            countryName?.setBackgroundResource(drawableResId)
        } else {
            countryName?.setBackgroundColor(typedValue.data)
        }
        countryName?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right, 0)
        countryName?.maxLines = 1
        countryName?.text = context.resources.getString(R.string.choose_country)
        countryName?.textColor = getColor(context, R.color.color_black_text_color)
        countryName?.hintTextColor = getColor(context, R.color.color_black_sub_text_color)
        countryName?.textSize = 18f

        addView(countryName)
    }

    fun createEmailBtn() {
        emailBtn = TextView(context)
        emailBtn?.id = R.id.btn_email

        emailBtn?.backgroundDrawable = getDrawable(context, R.drawable.email_btn_shape)

        emailBtn?.text = context.resources.getString(R.string.email)
        emailBtn?.textColor = getColor(context, R.color.app_main_color)

        emailBtn?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelOffset(R.dimen.registration_ui_buttons_text_size).toFloat())
        emailBtn?.gravity = Gravity.CENTER

        // Hidden at first; onLayout only positions this button on the path where neither the email
        // field nor the continue button is visible.
        emailBtn?.visibility = View.GONE
        addView(emailBtn)
    }

    fun createPhoneNumberBtn() {
        phoneNumberBtn = TextView(context)
        phoneNumberBtn?.id = R.id.btn_phone

        phoneNumberBtn?.backgroundDrawable = getDrawable(context, R.drawable.reg_continue_btn_shape)

        phoneNumberBtn?.text = context.resources.getString(R.string.phone_number)
        phoneNumberBtn?.textColor = getColor(context, R.color.color_white)

        phoneNumberBtn?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelOffset(R.dimen.registration_ui_buttons_text_size).toFloat())
        phoneNumberBtn?.gravity = Gravity.CENTER

        // Hidden at first, like the email button, and placed only on that same layout path.
        phoneNumberBtn?.visibility = View.GONE
        addView(phoneNumberBtn)
    }

    fun createSubTitleView() {
        tvSubTitle = TextView(context)
        tvSubTitle?.id = R.id.tv_registration_sub_title

        tvSubTitle?.text = context.resources.getString(R.string.confirm_country)
        tvSubTitle?.textColor = getColor(context, R.color.color_black)
        tvSubTitle?.textSize = 14f
        tvSubTitle?.gravity = Gravity.CENTER
        addView(tvSubTitle)
    }

    fun createUserEmail() {
        enterUserEmail = EditText(context)
        enterUserEmail?.id = R.id.et_text_email

        enterUserEmail?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        enterUserEmail?.hint = context.resources.getString(R.string.email)
        enterUserEmail?.textColor = getColor(context, R.color.color_black_text_color)
        enterUserEmail?.hintTextColor = getColor(context, R.color.reg_edit_text_hint_color)
        // Hidden at first; making it visible switches onLayout to the branch that puts it in the
        // country name row.
        enterUserEmail?.visibility = View.GONE
        enterUserEmail?.gravity = Gravity.CENTER_HORIZONTAL
        addView(enterUserEmail)
    }

    fun createUserId() {
        userId = EditText(context)
        userId?.id = R.id.user_id

        userId?.ellipsize = TextUtils.TruncateAt.END
        userId?.maxLines = 1
        userId?.inputType = InputType.TYPE_CLASS_NUMBER
        userId?.hint = context.resources.getString(R.string.enter_phone_number)
        userId?.textColor = getColor(context, R.color.color_black_text_color)
        userId?.hintTextColor = getColor(context, R.color.reg_edit_text_hint_color)
        userId?.textSize = 18f

        addView(userId)
    }

    fun createtitleTextView() {
        tvTitle = TextView(context)
        tvTitle?.id = R.id.tv_registration_title

        tvTitle?.text = context.resources.getString(R.string.your_phone)
        tvTitle?.textColor = getColor(context, R.color.color_black)
        tvTitle?.textSize = 28f
        tvTitle?.gravity = Gravity.CENTER

        // Applied after the explicit color and size, so any text color or size the style defines
        // replaces them.
        TextViewCompat.setTextAppearance(tvTitle!!, R.style.registrationTitleStyle)

        addView(tvTitle)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The l here is the layout parameter, which shadows the field of the same name.
        val height = b - t
        val width = r - l

        val titleViewTopMargin = VIEW_HEIGHT
        // Centres the column, e.g. with a width of 1080 and VIEW_WIGHT of 888 the left edge is
        // (1080 - 888) / 2 = 96.
        val xPointOfTitleView = (width - VIEW_WIGHT) / 2
        tvTitle?.layout(xPointOfTitleView, titleViewTopMargin, xPointOfTitleView + VIEW_WIGHT, titleViewTopMargin + WIGET_HEIGHT)

        val xPointOfSubTitleView = (width - VIEW_WIGHT) / 2
        val topMarginSubTitleView = VIEW_HEIGHT + WIGET_HEIGHT
        tvSubTitle?.layout(xPointOfSubTitleView, topMarginSubTitleView, xPointOfSubTitleView + VIEW_WIGHT, topMarginSubTitleView + SUB_TITLE_HEIGHT)

        // Top of the third row, below the title row and the subtitle; every later row is placed as
        // a multiple of WIGET_HEIGHT below it.
        val rotatedCountryNameHeight = VIEW_HEIGHT + WIGET_HEIGHT + SUB_TITLE_HEIGHT
        countryName?.layout(xPointOfTitleView, rotatedCountryNameHeight, xPointOfTitleView + VIEW_WIGHT, WIGET_HEIGHT + rotatedCountryNameHeight)
        // The code and number fields share the fourth row: the code takes the first 75 dp and the
        // number starts at 95 dp, leaving a 20 dp gap.
        countryCode?.layout(xPointOfTitleView, WIGET_HEIGHT + rotatedCountryNameHeight, xPointOfTitleView + dpToPx(75), WIGET_HEIGHT * 2 + rotatedCountryNameHeight)
        userId?.layout(xPointOfTitleView + dpToPx(95), WIGET_HEIGHT + rotatedCountryNameHeight, xPointOfTitleView + dpToPx(95) + dpToPx(200), WIGET_HEIGHT * 2 + rotatedCountryNameHeight)

        val xPointOfEmailEditText = (width - VIEW_WIGHT) / 2
        // In email mode the email field takes the country name row and the continue button the
        // code/number row, 10 dp lower; both are laid over those views, which are still positioned
        // above.
        if (enterUserEmail != null && enterUserEmail!!.visibility == View.VISIBLE) {
            enterUserEmail?.layout(xPointOfEmailEditText, rotatedCountryNameHeight, xPointOfEmailEditText + VIEW_WIGHT, WIGET_HEIGHT + rotatedCountryNameHeight)

            continueBtn?.layout(xPointOfEmailEditText + dpToPx(2), WIGET_HEIGHT + rotatedCountryNameHeight + dpToPx(10), xPointOfEmailEditText + VIEW_WIGHT - dpToPx(2), WIGET_HEIGHT * 2 + rotatedCountryNameHeight + dpToPx(10))
            heightView = WIGET_HEIGHT * 2 + rotatedCountryNameHeight + dpToPx(10)
        } else {
            // Phone mode: the continue button gets its own fifth row, 10 dp below the number
            // field.
            if (continueBtn != null && continueBtn!!.visibility == View.VISIBLE) {
                continueBtn?.layout(xPointOfEmailEditText + dpToPx(2), WIGET_HEIGHT * 2 + rotatedCountryNameHeight + dpToPx(10), xPointOfEmailEditText + VIEW_WIGHT - dpToPx(2), WIGET_HEIGHT * 3 + rotatedCountryNameHeight + dpToPx(10))
                heightView = WIGET_HEIGHT * 3 + rotatedCountryNameHeight + dpToPx(10)
            } else {

                // With neither mode active, the phone and email buttons take the third and fourth
                // rows with 10 and 20 dp gaps. Children skipped by a branch keep whatever bounds
                // an earlier pass gave them.
                phoneNumberBtn?.layout(xPointOfEmailEditText + dpToPx(2), rotatedCountryNameHeight + dpToPx(10), xPointOfEmailEditText + VIEW_WIGHT - dpToPx(2), WIGET_HEIGHT + rotatedCountryNameHeight + dpToPx(10))
                emailBtn?.layout(xPointOfEmailEditText + dpToPx(2), WIGET_HEIGHT + rotatedCountryNameHeight + dpToPx(20), xPointOfEmailEditText + VIEW_WIGHT - dpToPx(2), WIGET_HEIGHT * 2 + rotatedCountryNameHeight + dpToPx(20))
                heightView = WIGET_HEIGHT * 2 + rotatedCountryNameHeight + dpToPx(20)
            }
        }

        // Overrides the branch results, measuring to the bottom of the fourth row without the
        // extra gap.
        if (emailBtn != null && emailBtn!!.visibility == View.VISIBLE) {
            heightView = rotatedCountryNameHeight + WIGET_HEIGHT * 2
        }

        // Turns the content bottom into a fifth of the remaining height, e.g. height 1600 and
        // bottom 500 give 220; integer division drops any remainder.
        heightView = (height - heightView) / 5
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec mode is ignored, so the view always reports the full offered size, even under
        // wrap_content.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        tvTitle!!.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIGHT, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))

        tvSubTitle!!.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIGHT, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(SUB_TITLE_HEIGHT, View.MeasureSpec.EXACTLY))

        // AT_MOST lets these inputs measure narrower than their slot, but onLayout never reads
        // measured sizes and stretches each one to its full bounds.
        countryName!!.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIGHT, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))

        countryCode!!.measure(View.MeasureSpec.makeMeasureSpec(dpToPx(75), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))

        userId!!.measure(View.MeasureSpec.makeMeasureSpec(dpToPx(200), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))

        enterUserEmail!!.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIGHT, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))

        continueBtn!!.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIGHT - dpToPx(2), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))

        // Children are measured even when GONE, so every field must be non-null on each pass.
        phoneNumberBtn!!.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIGHT - dpToPx(2), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))

        emailBtn!!.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIGHT - dpToPx(2), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))

        setMeasuredDimension(width, height)
    }
}
