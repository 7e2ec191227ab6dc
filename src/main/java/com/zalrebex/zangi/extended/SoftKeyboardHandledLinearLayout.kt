package com.zalrebex.zangi.extended

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Tells its listener when the soft keyboard opens or closes. `delta` is the keyboard's height,
 * read as how much of the root view the visible window frame hides.
 */
class SoftKeyboardHandledLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface OnSoftKeyboardVisibilityChangeListener {
        fun onKeyboardShown()
        fun onKeyboardHidden()
    }

    @JvmField
    var delta: Int = 0
    private var keyboardShown = false
    private var listener: OnSoftKeyboardVisibilityChangeListener? = null

    fun setOnSoftKeyboardVisibilityChangeListener(listener: OnSoftKeyboardVisibilityChangeListener?) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val frame = Rect()
        getWindowVisibleDisplayFrame(frame)
        val hidden = rootView.height - frame.bottom
        // Less than an eighth of the screen is taken for the navigation bar, not a keyboard.
        val shown = hidden > rootView.height / 8
        if (shown != keyboardShown) {
            keyboardShown = shown
            delta = if (shown) hidden else 0
            if (shown) listener?.onKeyboardShown() else listener?.onKeyboardHidden()
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
