package com.zalrebex.zangi.extended

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet

/**
 * An EditText whose input can be switched off: without input it takes no focus and shows no
 * keyboard.
 */
class CustomEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    fun enableInput(enable: Boolean) {
        isFocusable = enable
        isFocusableInTouchMode = enable
        if (!enable) clearFocus()
    }
}
