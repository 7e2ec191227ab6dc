/*
 * An EditText that passes paste, pre-IME key and long-press-cancel events to one optional
 * CutCopyPasteListener, set through editTextPasteListenerHelper. Each hook tells the listener and
 * still runs the superclass behaviour.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.view.KeyEvent
import android.widget.EditText

class PasteEditText(context: Context) : EditText(context) {
    private var count = 0
    private var mOnCutCopyPasteListener: CutCopyPasteListener? = null

    private fun onPaste() {
        if (mOnCutCopyPasteListener != null) {
            mOnCutCopyPasteListener!!.onPaste2()
        }
    }

    override fun cancelLongPress() {
        // The first call only arms count. Every later call notifies the listener, because count is
        // reset to 0 and then set straight back to 1.
        if (count == 1 && mOnCutCopyPasteListener != null) {
            mOnCutCopyPasteListener!!.onCancelLongPress()
            count = 0
        }
        count = 1
        super.cancelLongPress()
    }

    fun editTextPasteListenerHelper(listener: CutCopyPasteListener) {
        mOnCutCopyPasteListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        if (mOnCutCopyPasteListener != null) {
            mOnCutCopyPasteListener!!.onKeyPreIme2(keyCode, event)
        }
        return super.onKeyPreIme(keyCode, event)
    }

    public override fun onTextContextMenuItem(id: Int): Boolean {
        // The superclass performs the paste before the listener is told, so onPaste2 already sees
        // the pasted text.
        val ret = super.onTextContextMenuItem(id)
        when (id) {
            android.R.id.paste -> onPaste()
        }
        return ret
    }

    interface CutCopyPasteListener {
        fun onPaste2()
        fun onKeyPreIme2(keyCode: Int, event: KeyEvent?)
        fun onCancelLongPress()
    }

}
