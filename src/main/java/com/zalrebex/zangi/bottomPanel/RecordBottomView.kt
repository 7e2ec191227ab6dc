/*
 * Builds, in code, the bottom bar shown while recording: a mic icon, a timer text that starts at
 * 00:00 and a centered cancel label, all inside a RelativeLayout. isLeftHanded chooses which edge
 * the mic sits on and on which side of it the timer goes. The timer's rules refer to the mic's id,
 * and RelativeLayout resolves sibling ids at layout time, so the timer can be added before the
 * mic. Callers use the public view fields to update the timer and handle the mic.
 */
package com.zalrebex.zangi.bottomPanel

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor

/**
 * Suppresses the lint rule that expects a Context and AttributeSet constructor; this view takes an
 * extra flag, so it is built only from code.
 */
@SuppressLint("ViewConstructor")
class RecordBottomView(context: Context, private val isLeftHanded: Boolean) : RelativeLayout(context) {
    private val mContext: Context = context

    /**
     * A full-width container centered in the bar; the cancel text is centered inside it.
     */
    private var recordCancel: RelativeLayout? = null
    var recordCancelText: TextView? = null
    var recordMicIcon: ImageView? = null
    var recordTimerText: TextView? = null

    private val isRtl = LayoutDirectionManager.isRtl()

    init {
        // The fixed id lets other views find this bar or anchor to it.
        id = R.id.bottom_record_layout
        gravity = Gravity.START or Gravity.CENTER
        minimumHeight = dpToPx(40)
        isClickable = true
        // Add order is also drawing order. Left-handed adds the full-width cancel container first,
        // so the mic and timer draw over it; otherwise the container is added last and draws above
        // them.
        if (isLeftHanded) {
            createRecordCancel()
            createRecordTimerText()
            createRecordMicIcon()
        } else {
            createRecordMicIcon()
            createRecordTimerText()
            createRecordCancel()
        }
    }

    private fun createRecordCancel() {
        recordCancel = RelativeLayout(mContext)
        // MATCH_PARENT makes the cancel area span the whole bar and overlap the mic and timer.
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        recordCancel?.layoutParams = params
        createRecordCancelText()
        addView(recordCancel)
    }

    private fun createRecordCancelText() {
        recordCancelText = TextView(mContext)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        recordCancelText?.layoutParams = params
        recordCancelText?.id = R.id.cancel_recording_tv
        recordCancelText?.text = resources.getString(R.string.cancel_recording_text)
        recordCancelText?.textSize = 15f
        recordCancelText?.gravity = Gravity.CENTER
        // The padding applies only to a compound drawable set on this text elsewhere; none is set
        // here.
        recordCancelText?.compoundDrawablePadding = dpToPx(8)
        recordCancelText?.textColor = ContextCompat.getColor(context, R.color.slide_to_cancel_color)
        recordCancel?.addView(recordCancelText)
    }

    private fun createRecordMicIcon() {
        recordMicIcon = ImageView(mContext)
        // The fixed 44dp width, repeated as minimumWidth, keeps the icon's size independent of its
        // drawable.
        val params = LayoutParams(dpToPx(44), LayoutParams.WRAP_CONTENT)
        if (isLeftHanded) {
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            // From API 17, START and END follow the layout direction; older versions fall back to
            // absolute RIGHT and LEFT. Left-handed puts the mic at the end edge.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.ALIGN_PARENT_END)
            } else {
                @Suppress("DEPRECATION")
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }

        } else {
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            // Right-handed places the mic at the start edge.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.ALIGN_PARENT_START)
            } else {
                @Suppress("DEPRECATION")
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
        }

        recordMicIcon?.layoutParams = params
        recordMicIcon?.id = R.id.record_mic_icon
        recordMicIcon?.minimumWidth = dpToPx(44)
        recordMicIcon?.imageResource = R.drawable.mic_icon_active
        recordMicIcon?.isClickable = true
        recordMicIcon?.isEnabled = true
        addView(recordMicIcon)
    }

    @SuppressLint("SetTextI18n")
    private fun createRecordTimerText() {
        recordTimerText = TextView(mContext)
        // The fixed 100dp width is why the text's gravity within the box matters.
        val params = LayoutParams(dpToPx(100), LayoutParams.WRAP_CONTENT)
        // Left-handed mode places the timer on the start side of the mic. Aligning the
        // text to END keeps the digits next to the mic.
        if (isLeftHanded) {
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.START_OF, R.id.record_mic_icon)
            } else {
                @Suppress("DEPRECATION")
                params.addRule(RelativeLayout.LEFT_OF, R.id.record_mic_icon)
            }
            recordTimerText?.gravity = Gravity.END
        } else {
            // Right-handed places the timer after the mic, where the default start gravity already
            // keeps the digits beside it.
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.END_OF, R.id.record_mic_icon)
            } else {
                @Suppress("DEPRECATION")
                params.addRule(RelativeLayout.RIGHT_OF, R.id.record_mic_icon)
            }
        }
        recordTimerText?.layoutParams = params
        recordTimerText?.id = R.id.record_timer_text
        recordTimerText?.textSize = 15f
        // Starting value shown until a caller updates recordTimerText.
        recordTimerText?.text = "00:00"
        recordTimerText?.textColor = ContextCompat.getColor(context, R.color.color_black)
        recordTimerText?.isClickable = true
        recordTimerText?.isEnabled = true
        addView(recordTimerText)
    }
}
