package com.zalrebex.zangi.utils

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.enums.FileExtensionType

/**
 * Small view helpers shared by the screens: animators, text styling, button colours and the file
 * type icon.
 */
object ViewUtils {

    @JvmStatic
    fun animateScale(view: View, from: Float, to: Float, duration: Long): ObjectAnimator =
            ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, from, to),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to)).setDuration(duration)

    @JvmStatic
    fun animateAlpha(view: View, from: Float, to: Float, duration: Long): ObjectAnimator =
            ObjectAnimator.ofFloat(view, View.ALPHA, from, to).setDuration(duration)

    @JvmStatic
    fun animateTranslationX(view: View, from: Float, to: Float, duration: Long): ObjectAnimator =
            ObjectAnimator.ofFloat(view, View.TRANSLATION_X, from, to).setDuration(duration)

    /** A voice message's text is its length in seconds; it is shown as "m:ss", e.g. 75 as "1:15". */
    @JvmStatic
    fun setDurationText(seconds: String?, textView: TextView?) {
        val total = seconds?.trim()?.toLongOrNull() ?: 0L
        textView?.text = String.format("%d:%02d", total / 60, total % 60)
    }

    /** One line that scrolls when the text is too long. */
    @JvmStatic
    fun enableMarquee(textView: TextView?) {
        textView ?: return
        textView.setSingleLine(true)
        textView.ellipsize = TextUtils.TruncateAt.MARQUEE
        textView.marqueeRepeatLimit = -1
        textView.isSelected = true
    }

    /** The text without the given character at its end, e.g. "hi\n\n" gives "hi". */
    @JvmStatic
    fun trimEnd(text: String?, c: Char): String = text?.trimEnd(c) ?: ""

    /**
     * The button's background tint: colorRes when enabled, disabledColorRes when not.
     */
    @JvmStatic
    fun setButtonColors(button: View?, context: Context?, colorRes: Int, disabledColorRes: Int) {
        if (button == null || context == null) return
        val colors = ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(ContextCompat.getColor(context, disabledColorRes), ContextCompat.getColor(context, colorRes)))
        ViewCompat.setBackgroundTintList(button, colors)
    }

    /** The width in pixels of text drawn at textSize pixels, the widest line for several lines. */
    @JvmStatic
    fun measureTextWidth(text: CharSequence?, textSize: Float, context: Context?): Float {
        if (text.isNullOrEmpty()) return 0f
        val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
        paint.textSize = textSize
        paint.density = (context ?: MainApplication.getContext()).resources.displayMetrics.density
        return StaticLayout.getDesiredWidth(text, paint)
    }

    @JvmStatic
    fun getFileTypeIcon(type: FileExtensionType?): Int = when (type) {
        FileExtensionType.AUDIO -> R.drawable.music_play
        FileExtensionType.UNKNOWN, FileExtensionType.UNSUPPORTED_DOCUMENT, null -> R.drawable.file_not_found
        else -> R.drawable.file_background
    }

    @JvmStatic
    fun setFileIcon(context: Context?, imageView: ImageView?, type: FileExtensionType?) {
        imageView?.setImageResource(getFileTypeIcon(type))
    }

    /** Password fields keep the normal font; the password input type would switch it to monospace. */
    @JvmStatic
    fun prepareEditText(editText: EditText?) {
        editText ?: return
        editText.typeface = Typeface.DEFAULT
        editText.setSingleLine(true)
    }

    @JvmStatic
    fun resetEditText(editText: EditText?) {
        editText ?: return
        editText.setText("")
        editText.error = null
    }

    /** Whether the field offers its long-press menu (copy, paste); it stays editable either way. */
    @JvmStatic
    fun setEditTextEnabled(editText: EditText?, enabled: Boolean) {
        editText ?: return
        editText.isLongClickable = enabled
    }

    /** Shows or masks the password, keeping the cursor at the end. */
    @JvmStatic
    fun setPasswordVisible(editText: EditText?, visible: Boolean) {
        editText ?: return
        editText.transformationMethod = if (visible) null else PasswordTransformationMethod.getInstance()
        editText.typeface = Typeface.DEFAULT
        editText.setSelection(editText.text?.length ?: 0)
    }

    @JvmStatic
    fun getContactImageSize(activity: Activity?): Int =
            (activity ?: MainApplication.getContext()).resources.getDimensionPixelSize(R.dimen.letter_tile_size)
}
