/*
 * Builds a profile-entry screen in code as a FrameLayout: a centered spinner, a title, an avatar
 * overlaid by a round add-photo label, first and last name fields, a description and a continue
 * button. The init block creates every child, and the order of `addView` calls sets drawing order.
 * `onMeasure` forces each child to a fixed size built from dpToPx constants. `onLayout` then
 * places the children at absolute offsets summed from the same constants, inside a column
 * VIEW_WIDTH wide centered horizontally, and stores the spare vertical space in heightView.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v4.widget.TextViewCompat
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor

/**
 * Places all children by hand, so changing any size constant means updating both the `onMeasure`
 * specs and the `onLayout` sums for every child below it.
 */
class AddProfileUi(context: Context): FrameLayout(context) {

    /**
     * Created GONE and never made visible here, yet `onLayout` still gives it a centered 50-unit
     * square.
     */
    var progress: ProgressBar? = null
    val PROGRESS_WIDTH_HEIGHT = dpToPx(50)
    val PARENT_TOP_MARGIN = dpToPx(0)
    val TOP_MARGIN = dpToPx(10)
    /**
     * Height of the avatar-and-names row; each name field gets half of it.
     */
    val EDIT_TEXT_CONTENER_HEIGHT = dpToPx(80)
    val IMAGE_HEIGHT = dpToPx(60)
    val EDIT_TEXT_WIDTH= dpToPx(218)
    val VIEW_WIDTH =  dpToPx(296)
    val DESC_HEIGHT = dpToPx(50)


    var titleText: TextView?=null
    var editFirstName: EditText? = null
    var editLastName: EditText? = null
    var editPhoto: TextView? = null
    var iconImage: ImageView? = null
    var profileDescText: TextView?= null
    var continueBtn: TextView? = null
    /**
     * Written only by `onLayout`, so it reads 0 until the first layout pass; it goes negative when
     * the view is shorter than its content.
     */
    var heightView: Int = 0

    /**
     * editPhoto is added after iconImage and gets identical bounds, so it draws on top of the
     * avatar.
     */
    init {
        createProgressBar()
        createTitleText()
        createIconImage()
        createEditPhoto()
        createEditFirstName()
        createEditLastName()
        crretaeProfileDescText()
        createContinueBtn()
    }

    fun createContinueBtn() {
        continueBtn = TextView(context)
        continueBtn?.id = R.id.continue_btn
        continueBtn?.text = context.resources.getString(R.string.skip)
        continueBtn?.textColor = ContextCompat.getColor(context, R.color.color_white)
        // Uses a pixel dimension with COMPLEX_UNIT_PX so it is not scaled again; falls back to 0f
        // if resources are unavailable.
        continueBtn?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.registration_ui_buttons_text_size)?.toFloat() ?: 0f)
        continueBtn?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
        continueBtn?.gravity = Gravity.CENTER
        addView(continueBtn)
    }

    fun createEditFirstName() {
        editFirstName = EditText(context)
        editFirstName?.id = R.id.edit_first_name
        editFirstName?.hint = context.resources.getString(R.string.first_name)
        editFirstName?.textColor = ContextCompat.getColor(context, R.color.app_gray_1)
        editFirstName?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        editFirstName?.textSize = 16f
        editFirstName?.maxLines = 1
        // IME_ACTION_NEXT lets the keyboard's action key move focus on to the next field.
        editFirstName?.imeOptions = EditorInfo.IME_ACTION_NEXT
        editFirstName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        // Caps input at 30 characters, which also truncates pasted text.
        editFirstName?.filters = arrayOf(InputFilter.LengthFilter(30))
        addView(editFirstName)
    }

    fun createEditLastName() {
        editLastName = EditText(context)
        editLastName?.id = R.id.edit_last_name
        editLastName?.hint = context.resources.getString(R.string.last_name)
        editLastName?.textColor = ContextCompat.getColor(context, R.color.app_gray_1)
        editLastName?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        editLastName?.textSize = 16f
        editLastName?.maxLines = 1
        // Uses NEXT as well, so the keyboard moves on from the last name instead of offering a
        // done action.
        editLastName?.imeOptions = EditorInfo.IME_ACTION_NEXT
        editLastName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        editLastName?.filters = arrayOf(InputFilter.LengthFilter(30))
        addView(editLastName)
    }

    fun createEditPhoto() {
        editPhoto = TextView(context)
        editPhoto?.id = R.id.edit_photo
        // getText rather than getString keeps any styling defined in the string resource.
        editPhoto?.text = context.resources.getText(R.string.add_button)
        editPhoto?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.circle_colored_bg)
        editPhoto?.textColor = ContextCompat.getColor(context, R.color.color_white)
        editPhoto?.typeface = Typeface.DEFAULT_BOLD
        editPhoto?.gravity = Gravity.CENTER
        addView(editPhoto)
    }

    fun createIconImage() {
        iconImage = ImageView(context)
        iconImage?.id = R.id.account_icon_id
        // CENTER_CROP fills the square avatar bounds and crops the overflow instead of
        // letterboxing.
        iconImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        iconImage?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_contact_avatar_big))
        addView(iconImage)
    }

    fun createProgressBar() {
        progress = ProgressBar(context)
        progress?.id = R.id.progress_bar_rel
        progress?.backgroundColor = ContextCompat.getColor(context, R.color.background_color)
        progress?.visibility = View.GONE
        addView(progress)
    }

    fun createTitleText() {
        titleText = TextView(context)
        titleText?.text = context.resources.getString(R.string.your_profile)
        titleText?.textColor = ContextCompat.getColor(context, R.color.color_black_text_color)
        // Applying the text appearance after setting the color lets a style color replace it; the
        // textSize set after this call overrides any size in the style.
        TextViewCompat.setTextAppearance(titleText!!, R.style.registrationTitleStyle)
        titleText?.gravity = Gravity.CENTER
        titleText?.textSize = 28f
        addView(titleText)
    }

    fun crretaeProfileDescText() {
        profileDescText = TextView(context)
        profileDescText?.id = R.id.profile_desc_text
        profileDescText?.text = context.resources.getString(R.string.edit_profile)
        profileDescText?.textColor = ContextCompat.getColor(context, R.color.color_black)
        profileDescText?.textSize = 14f
        profileDescText?.gravity = Gravity.CENTER
        addView(profileDescText)
    }

    /**
     * Calls super first, then repositions each child, so the explicit bounds below replace
     * FrameLayout's gravity placement. Taking dpToPx(n) as n: the title spans 0–55 and the row
     * starts at 65. The avatar spans 75–135, the names 65–105 and 105–145. The description spans
     * 155–239 and the button 249–293.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val height = b - t
        val width = r - l

        val topSpacing = dpToPx(5)


        // Centers the spinner in the whole frame, independent of the column below.
        var childLeft = (width - PROGRESS_WIDTH_HEIGHT) / 2
        var childTop = (height - PROGRESS_WIDTH_HEIGHT) / 2
        progress?.layout(childLeft, childTop, PROGRESS_WIDTH_HEIGHT + childLeft, PROGRESS_WIDTH_HEIGHT + childTop)

        // If the view is narrower than VIEW_WIDTH this goes negative and the column is clipped on
        // both sides.
        childLeft = (width - VIEW_WIDTH) / 2
        childTop = PARENT_TOP_MARGIN
        titleText?.layout(childLeft, childTop, VIEW_WIDTH + childLeft, childTop + DESC_HEIGHT + topSpacing)

        childLeft = (width - VIEW_WIDTH) / 2
        // Vertical inset that centers the 60-unit avatar in the 80-unit row: (80 - 60) / 2 = 10.
        childTop = ((EDIT_TEXT_CONTENER_HEIGHT - IMAGE_HEIGHT) / 2)
        iconImage?.layout(childLeft, PARENT_TOP_MARGIN + DESC_HEIGHT + topSpacing + TOP_MARGIN + childTop, childLeft + IMAGE_HEIGHT, PARENT_TOP_MARGIN + DESC_HEIGHT + topSpacing + TOP_MARGIN + childTop + IMAGE_HEIGHT)

        editPhoto?.layout(childLeft, PARENT_TOP_MARGIN + DESC_HEIGHT + topSpacing + TOP_MARGIN + childTop, childLeft + IMAGE_HEIGHT, PARENT_TOP_MARGIN + DESC_HEIGHT + topSpacing + TOP_MARGIN + childTop + IMAGE_HEIGHT)

        // Names start one row height plus 2 units to the right of the column's left edge, so 82
        // units in, past the 60-unit avatar.
        val offset = EDIT_TEXT_CONTENER_HEIGHT + dpToPx(2)
        editFirstName?.layout(childLeft + offset, PARENT_TOP_MARGIN + DESC_HEIGHT + topSpacing + TOP_MARGIN, childLeft + offset + EDIT_TEXT_WIDTH, PARENT_TOP_MARGIN + DESC_HEIGHT + topSpacing + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT / 2)

        editLastName?.layout(childLeft + offset, DESC_HEIGHT + topSpacing + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT / 2, childLeft + offset + EDIT_TEXT_WIDTH, PARENT_TOP_MARGIN + DESC_HEIGHT + topSpacing + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT)

        childLeft = (width - VIEW_WIDTH) / 2
        childTop = PARENT_TOP_MARGIN + DESC_HEIGHT + topSpacing + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + TOP_MARGIN
        // The bottom edge gives the description DESC_HEIGHT plus 34 units, matching its exact
        // height in `onMeasure`.
        profileDescText?.layout(childLeft, childTop, childLeft + VIEW_WIDTH, PARENT_TOP_MARGIN + DESC_HEIGHT + topSpacing + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + DESC_HEIGHT + dpToPx(10) + dpToPx(34))

        childLeft = (width - VIEW_WIDTH) / 2
        childTop = PARENT_TOP_MARGIN + DESC_HEIGHT + topSpacing + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + DESC_HEIGHT + dpToPx(10) + TOP_MARGIN + dpToPx(34)
        // Top and bottom differ by 44 units, the exact height the button is measured with.
        continueBtn?.layout(childLeft, childTop, childLeft + VIEW_WIDTH, PARENT_TOP_MARGIN + DESC_HEIGHT + topSpacing + TOP_MARGIN + dpToPx(34) + EDIT_TEXT_CONTENER_HEIGHT + DESC_HEIGHT + dpToPx(10) + TOP_MARGIN + dpToPx(44))

        // Total content height, then the leftover vertical space split by orientation
        heightView = PARENT_TOP_MARGIN + DESC_HEIGHT + topSpacing + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + DESC_HEIGHT + dpToPx(10) + TOP_MARGIN + dpToPx(44) + dpToPx(34)
        // The same sum as the button's bottom edge, 293 units in the example. With a portrait
        // height of 800 this gives (800 - 293) / 5 = 101; landscape divides by 10 instead.
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            heightView = (height - heightView) / 10
        } else heightView = (height - heightView) / 5


    }


    /**
     * Takes the parent's offered size without checking the spec mode, so under WRAP_CONTENT the
     * view fills whatever maximum the parent passes.
     */
    override fun onMeasure(widthMeasureSpec: Int, heighMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heighMeasureSpec)
        progress?.measure(View.MeasureSpec.makeMeasureSpec(PROGRESS_WIDTH_HEIGHT, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(PROGRESS_WIDTH_HEIGHT, View.MeasureSpec.EXACTLY))
        titleText?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(DESC_HEIGHT, View.MeasureSpec.EXACTLY))

        // AT_MOST lets the image report a narrower width, but `onLayout` still assigns it the full
        // 60-unit square.
        iconImage?.measure(View.MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, View.MeasureSpec.EXACTLY))

        editPhoto?.measure(View.MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, View.MeasureSpec.EXACTLY))

        editFirstName?.measure(View.MeasureSpec.makeMeasureSpec(EDIT_TEXT_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(EDIT_TEXT_CONTENER_HEIGHT / 2, View.MeasureSpec.EXACTLY))

        editLastName?.measure(View.MeasureSpec.makeMeasureSpec(EDIT_TEXT_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(EDIT_TEXT_CONTENER_HEIGHT / 2, View.MeasureSpec.EXACTLY))

        // The height must match the span `onLayout` gives the description, or the text is drawn at
        // a size different from its bounds.
        profileDescText?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(DESC_HEIGHT + dpToPx(34), View.MeasureSpec.EXACTLY))

        continueBtn?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpToPx(44), View.MeasureSpec.EXACTLY))

        setMeasuredDimension(width, height)
    }
}
