/*
 * Builds a PIN entry screen in code: a title, a four-character numeric field, an info line, a
 * round timer, two optional buttons, a change-number link and a too-many-attempts message, all
 * direct children of one FrameLayout. The init block creates and adds every child once. onMeasure
 * then gives each child a fixed dp-based size, and onLayout places each one at absolute
 * coordinates without calling FrameLayout's own layout. The arrangement onLayout picks depends on
 * the current visibility of the timer, the two buttons and the message, and onLayout also leaves a
 * spacing value in heightView.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.content.res.Configuration
import android.support.v4.content.ContextCompat
import android.support.v4.widget.TextViewCompat
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx

import org.jetbrains.anko.textColor

class EnterPinUI(context: Context) : FrameLayout(context) {

    /**
     * Every child is created in init, so these fields are set before any measure or layout call;
     * the ?. calls would still skip a child that was left null.
     */
    var titleText: TextView? = null
    var infoText: TextView? = null
    var enterPinCode: EditText? = null
    var sendEmailBtn: TextView? = null
    var audioPinBtn: TextView? = null
    var changeNumber: TextView? = null
    var timerText: TextView? = null
    var manyAtters: TextView? = null
    /**
     * Reset to 0 at the start of each onLayout. It first holds the bottom of the laid-out content,
     * then the free-space share computed at the end, so it is only meaningful after a layout pass.
     */
    var heightView: Int = 0

    /**
     * Pixel sizes from dpToPx, computed per instance. onMeasure and onLayout both use them, so
     * changing one resizes and moves children consistently. VIEW_HEIGHT is the info box height and
     * the PIN field width; half of it is the PIN field height.
     */
    val PARENT_TOP_MARGIN = dpToPx(0)
    val TORMARGIN = dpToPx(15)
    val WIGET_WIDTH = dpToPx(296)
    val WIGET_HEIGHT = dpToPx(44)
    val TIMER_TEXT_WIDTH_HEIGHT = dpToPx(40)
    val VIEW_HEIGHT = dpToPx(110)


    /**
     * Creation order is also addView order, which sets drawing order. manyAtters is added last, so
     * it is drawn over the rows it overlaps when shown.
     */
    init {
        createTitle()
        createEnterCodeEditText()
        createInfoNumberText()
        createTimerText()
        createSendEmailBtn()
        createCreatePinAudio()
        createChakNum()
        createToManyAttems()
    }

    /**
     * No visibility is set here, and both branches of onLayout give the link a row.
     */
    fun createChakNum() {
        changeNumber = TextView(context)
        changeNumber?.id = R.id.change_number_textview
        changeNumber?.textColor = ContextCompat.getColor(context, R.color.app_main_color)
        changeNumber?.setTextSize(14F)
        changeNumber?.text = context.resources.getString(R.string.change_number)
        changeNumber?.gravity = Gravity.CENTER
        addView(changeNumber)
    }

    /**
     * Starts GONE, like the email button; onLayout reads both visibilities to pick one of four
     * button stacks.
     */
    fun createCreatePinAudio() {
        audioPinBtn = TextView(context)
        audioPinBtn?.id = R.id.send_audio_pin_btn
        audioPinBtn?.background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
        audioPinBtn?.text = context.resources.getString(R.string.verify_number_txt)
        audioPinBtn?.textColor = ContextCompat.getColor(context, R.color.color_white)
        audioPinBtn?.setTextSize(14F)
        audioPinBtn?.gravity = Gravity.CENTER
        audioPinBtn?.visibility = View.GONE
        addView(audioPinBtn)
    }

    fun createEnterCodeEditText() {
        enterPinCode = EditText(context)
        enterPinCode?.id = R.id.pin_code
        enterPinCode?.gravity = Gravity.CENTER
        enterPinCode?.inputType = InputType.TYPE_CLASS_NUMBER
        // LengthFilter(4) drops any character past the fourth, and the number input type asks for
        // a numeric keyboard.
        enterPinCode?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
        enterPinCode?.setTextSize(24F)
        addView(enterPinCode)
    }

    fun createInfoNumberText() {
        infoText = TextView(context)
        infoText?.id = R.id.info_text
        infoText?.gravity = Gravity.CENTER
        infoText?.textColor = ContextCompat.getColor(context, R.color.color_black)
        infoText?.setTextSize(14F)
        addView(infoText)
    }

    fun createSendEmailBtn() {
        sendEmailBtn = TextView(context)
        sendEmailBtn?.id = R.id.send_email_btn
        sendEmailBtn?.background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
        sendEmailBtn?.text = context.resources.getString(R.string.email_sign_in)
        sendEmailBtn?.textColor = ContextCompat.getColor(context, R.color.color_white)
        sendEmailBtn?.setTextSize(14F)
        sendEmailBtn?.gravity = Gravity.CENTER
        sendEmailBtn?.visibility = View.GONE
        addView(sendEmailBtn)
    }

    /**
     * Starts hidden. Its visibility alone decides whether onLayout reserves a
     * TIMER_TEXT_WIDTH_HEIGHT row above the buttons.
     */
    fun createTimerText() {
        timerText = TextView(context)
        timerText?.id = R.id.timer_text
        timerText?.textColor = ContextCompat.getColor(context, R.color.color_white)
        timerText?.gravity = Gravity.CENTER
        timerText?.visibility = View.GONE
        timerText?.background = ContextCompat.getDrawable(context, R.drawable.circle_timer_bg)
        addView(timerText)
    }

    fun createTitle() {
        titleText = TextView(context)
        titleText?.id = R.id.tit
        titleText?.text = context.resources.getString(R.string.title_enter_pin)
        titleText?.textColor = ContextCompat.getColor(context, R.color.color_black)
        titleText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)

        // setTextAppearance applies the style after the color and 28sp size set above, so any size
        // or color the style defines replaces them. The !! cannot fail because titleText was
        // assigned just above.
        TextViewCompat.setTextAppearance(titleText!!, R.style.registrationTitleStyle)
        titleText?.gravity = Gravity.CENTER_HORIZONTAL
        addView(titleText)
    }

    /**
     * Starts hidden. When shown, onLayout places it over the PIN area and bases heightView on it
     * alone.
     */
    fun createToManyAttems() {
        manyAtters = TextView(context)
        manyAtters?.id = R.id.to_manyAttemps_textView
        manyAtters?.text = context.resources.getString(R.string.audio_pin_limit_message)
        manyAtters?.visibility = View.GONE
        manyAtters?.textColor = ContextCompat.getColor(context, R.color.color_black)
        manyAtters?.setTextSize(14F)
        manyAtters?.gravity = Gravity.CENTER
        addView(manyAtters)
    }

    /**
     * Vertical positions are fixed offsets from the top edge; only horizontal centering uses the
     * parent width. A parent narrower than WIGET_WIDTH therefore gives negative left coordinates.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        heightView = 0
        var leftCoord: Int
        var topCoord: Int
        var rightCoord: Int
        var bottomCoord: Int
        // Top of the button area below the info text (and below the timer when it is shown)
        val buttonsTop: Int


        val parentHeight = (bottom - top)
        val parentWidth = (right - left)

        leftCoord = (parentWidth - WIGET_WIDTH ) / 2
        topCoord = 0
        rightCoord = leftCoord + WIGET_WIDTH
        // The title box is 5dp taller than the WIGET_HEIGHT it was measured with, spanning 0 to 49
        // dp.
        bottomCoord = topCoord + WIGET_HEIGHT + dpToPx(5)
        titleText?.layout(leftCoord, topCoord, rightCoord, bottomCoord)

        // The PIN field is VIEW_HEIGHT wide and half as tall, centered; in dp it spans 59 to 114
        // from the top.
        leftCoord = (parentWidth - VIEW_HEIGHT ) / 2
        topCoord = WIGET_HEIGHT + TORMARGIN
        rightCoord = leftCoord + VIEW_HEIGHT
        bottomCoord = topCoord + VIEW_HEIGHT / 2
        enterPinCode?.layout(leftCoord, topCoord, rightCoord, bottomCoord)

        leftCoord = (parentWidth - WIGET_WIDTH ) / 2
        // The info text starts where the PIN field ends (114 dp) and ends at 224 dp.
        topCoord = WIGET_HEIGHT + TORMARGIN + VIEW_HEIGHT / 2
        rightCoord = leftCoord + WIGET_WIDTH
        bottomCoord = topCoord + VIEW_HEIGHT
        infoText?.layout(leftCoord, topCoord, rightCoord, bottomCoord)

        leftCoord = (parentWidth - TIMER_TEXT_WIDTH_HEIGHT ) / 2
        // The timer always gets its slot at 224 to 264 dp, even when GONE; only the rows below
        // depend on its visibility.
        topCoord = WIGET_HEIGHT + VIEW_HEIGHT * 3 / 2 + TORMARGIN
        rightCoord = leftCoord + TIMER_TEXT_WIDTH_HEIGHT
        bottomCoord = topCoord + TIMER_TEXT_WIDTH_HEIGHT
        timerText?.layout(leftCoord, topCoord, rightCoord, bottomCoord)


        // buttonsTop is 264 dp with the timer shown and 224 dp without it. The four blocks below
        // overwrite these placements whenever each button is either VISIBLE or GONE. With an
        // INVISIBLE button none of those blocks match, so these positions stand.
        if (timerText?.visibility == View.VISIBLE) {
            leftCoord = (parentWidth - WIGET_WIDTH ) / 2
            topCoord = WIGET_HEIGHT + VIEW_HEIGHT * 3 / 2 + TIMER_TEXT_WIDTH_HEIGHT + TORMARGIN
            buttonsTop = topCoord
            rightCoord = leftCoord + WIGET_WIDTH
            bottomCoord = topCoord + WIGET_HEIGHT
            // With the timer shown, the link comes above the audio button; the else branch puts
            // the audio button first.
            changeNumber?.layout(leftCoord, topCoord, rightCoord, bottomCoord)

            leftCoord = (parentWidth - WIGET_WIDTH ) / 2
            topCoord = WIGET_HEIGHT + VIEW_HEIGHT * 3 / 2 + TIMER_TEXT_WIDTH_HEIGHT + WIGET_HEIGHT + TORMARGIN
            rightCoord = leftCoord + WIGET_WIDTH
            bottomCoord = topCoord + WIGET_HEIGHT
            audioPinBtn?.layout(leftCoord, topCoord, rightCoord, bottomCoord)

            heightView = WIGET_HEIGHT + VIEW_HEIGHT * 3 / 2 + TIMER_TEXT_WIDTH_HEIGHT + WIGET_HEIGHT * 2 + TORMARGIN

        } else {
            timerText?.visibility
            leftCoord = (parentWidth - WIGET_WIDTH ) / 2
            topCoord = WIGET_HEIGHT + VIEW_HEIGHT * 3 / 2 + + TORMARGIN
            buttonsTop = topCoord
            rightCoord = leftCoord + WIGET_WIDTH
            bottomCoord = topCoord + WIGET_HEIGHT
            audioPinBtn?.layout(leftCoord, topCoord, rightCoord, bottomCoord)

            leftCoord = (parentWidth - WIGET_WIDTH ) / 2
            topCoord = WIGET_HEIGHT + VIEW_HEIGHT * 3 / 2 + WIGET_HEIGHT + + TORMARGIN
            rightCoord = leftCoord + WIGET_WIDTH
            bottomCoord = topCoord + WIGET_HEIGHT
            changeNumber?.layout(leftCoord, topCoord, rightCoord, bottomCoord)

            heightView = WIGET_HEIGHT + VIEW_HEIGHT * 3 / 2 + WIGET_HEIGHT * 2 + TORMARGIN
        }

        // With both buttons shown, audio, email and the link are stacked 5dp apart. heightView
        // becomes the link's bottom, for example 224 + 3×44 + 10 = 366 dp without the timer.
        if (audioPinBtn?.visibility == View.VISIBLE && sendEmailBtn?.visibility == View.VISIBLE) {

            leftCoord = (parentWidth - WIGET_WIDTH ) / 2
            topCoord = buttonsTop
            rightCoord = leftCoord + WIGET_WIDTH
            bottomCoord = topCoord + WIGET_HEIGHT
            audioPinBtn?.layout(leftCoord, topCoord, rightCoord, bottomCoord)


            leftCoord = (parentWidth - WIGET_WIDTH ) / 2
            topCoord = buttonsTop + WIGET_HEIGHT + dpToPx(5)
            rightCoord = leftCoord + WIGET_WIDTH
            bottomCoord = topCoord + WIGET_HEIGHT
            sendEmailBtn?.layout(leftCoord, topCoord, rightCoord, bottomCoord )


            leftCoord = (parentWidth - WIGET_WIDTH ) / 2
            topCoord = buttonsTop + WIGET_HEIGHT * 2 + dpToPx(10)
            rightCoord = leftCoord + WIGET_WIDTH
            bottomCoord = topCoord + WIGET_HEIGHT
            changeNumber?.layout(leftCoord, topCoord, rightCoord, bottomCoord )

            heightView = buttonsTop + WIGET_HEIGHT * 3 + dpToPx(10)

        }

        // With only the audio button shown, it takes buttonsTop and the link sits 5dp below;
        // heightView = buttonsTop + 93 dp.
        if (audioPinBtn?.visibility == View.VISIBLE && sendEmailBtn?.visibility == View.GONE) {

            leftCoord = (parentWidth - WIGET_WIDTH ) / 2
            topCoord = buttonsTop
            rightCoord = leftCoord + WIGET_WIDTH
            bottomCoord = topCoord + WIGET_HEIGHT
            audioPinBtn?.layout(leftCoord, topCoord, rightCoord, bottomCoord)

            leftCoord = (parentWidth - WIGET_WIDTH ) / 2
            topCoord = buttonsTop + WIGET_HEIGHT + dpToPx(5)
            rightCoord = leftCoord + WIGET_WIDTH
            bottomCoord = topCoord + WIGET_HEIGHT
            changeNumber?.layout(leftCoord, topCoord, rightCoord, bottomCoord )

            heightView = buttonsTop + WIGET_HEIGHT * 2 + dpToPx(5)

        }

        // Mirror of the case above, with the email button in the audio button's slot.
        if (audioPinBtn?.visibility == View.GONE && sendEmailBtn?.visibility == View.VISIBLE) {

            leftCoord = (parentWidth - WIGET_WIDTH ) / 2
            topCoord = buttonsTop
            rightCoord = leftCoord + WIGET_WIDTH
            bottomCoord = topCoord + WIGET_HEIGHT
            sendEmailBtn?.layout(leftCoord, topCoord, rightCoord, bottomCoord)

            leftCoord = (parentWidth - WIGET_WIDTH ) / 2
            topCoord = buttonsTop + WIGET_HEIGHT + dpToPx(5)
            rightCoord = leftCoord + WIGET_WIDTH
            bottomCoord = topCoord + WIGET_HEIGHT
            changeNumber?.layout(leftCoord, topCoord, rightCoord, bottomCoord )

            heightView = buttonsTop + WIGET_HEIGHT * 2 + dpToPx(5)

        }

        // With neither button shown, the link is placed alone at buttonsTop; without the timer,
        // heightView is 224 + 44 = 268 dp. Earlier placements of the GONE buttons stay but are not
        // drawn.
        if (audioPinBtn?.visibility == View.GONE && sendEmailBtn?.visibility == View.GONE) {

            leftCoord = (parentWidth - WIGET_WIDTH ) / 2
            topCoord = buttonsTop
            rightCoord = leftCoord + WIGET_WIDTH
            bottomCoord = topCoord + WIGET_HEIGHT
            changeNumber?.layout(leftCoord, topCoord, rightCoord, bottomCoord)

            heightView = buttonsTop + WIGET_HEIGHT

        }

        // The message spans 70 to 290 dp, overlapping the rows below the title. heightView is
        // reset to its bottom, so the button stacks placed above no longer count toward spacing.
        if (manyAtters?.visibility == View.VISIBLE) {
            leftCoord = (parentWidth - WIGET_WIDTH ) / 2
            topCoord = TORMARGIN + VIEW_HEIGHT / 2
            rightCoord = leftCoord + WIGET_WIDTH
            bottomCoord = topCoord + VIEW_HEIGHT * 2
            manyAtters!!.layout(leftCoord, topCoord, rightCoord, bottomCoord)
            heightView = TORMARGIN + VIEW_HEIGHT / 2 + VIEW_HEIGHT * 2
        }

        // The remaining free height is split into a spacing unit, smaller in landscape
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // For example, a 600 dp portrait parent with 268 dp of content gives (600 − 268) / 5 =
            // 66 dp, after integer division. If the content is taller than the parent, the result
            // is negative.
            heightView = (parentHeight - heightView) / 8
        } else {
            heightView = (parentHeight - heightView) / 5
        }

    }

    /**
     * Each child gets an EXACTLY size matching its box in onLayout, except the PIN field's width
     * (AT_MOST) and the title, which is laid out 5dp taller. This view reports the sizes in the
     * parent's specs whatever their mode, so it never sizes itself to its children.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val messageWidth = MeasureSpec.getSize(widthMeasureSpec)
        val messageHeight = MeasureSpec.getSize(heightMeasureSpec)

        titleText?.measure(View.MeasureSpec.makeMeasureSpec(WIGET_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))

        enterPinCode?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT / 2, View.MeasureSpec.EXACTLY))

        infoText?.measure(View.MeasureSpec.makeMeasureSpec(WIGET_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY))

        timerText?.measure(View.MeasureSpec.makeMeasureSpec(TIMER_TEXT_WIDTH_HEIGHT, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(TIMER_TEXT_WIDTH_HEIGHT, View.MeasureSpec.EXACTLY))

        sendEmailBtn?.measure(View.MeasureSpec.makeMeasureSpec(WIGET_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))

        audioPinBtn?.measure(View.MeasureSpec.makeMeasureSpec(WIGET_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))

        changeNumber?.measure(View.MeasureSpec.makeMeasureSpec(WIGET_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))

        manyAtters?.measure(View.MeasureSpec.makeMeasureSpec(WIGET_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT * 2, View.MeasureSpec.EXACTLY))


        setMeasuredDimension(messageWidth, messageHeight)
    }
}
