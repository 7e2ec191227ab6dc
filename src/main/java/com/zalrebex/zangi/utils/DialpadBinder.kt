package com.zalrebex.zangi.utils

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Wires the dialpad keys: each key carries its code as tag (0-9 digits, 10 "*", 11 "#", 13 call,
 * 15 delete) for the shared click listener.
 */
object DialpadBinder {

    /** A digit key: its first text shows the digit, its second the letters (e.g. "ABC"). */
    @JvmStatic
    fun bindDialButton(root: View, id: Int, digit: String, letters: String, tag: Int, listener: View.OnClickListener?) {
        val button = bindButton(root, id, tag, listener) ?: return
        val texts = ArrayList<TextView>()
        collectTexts(button, texts)
        texts.getOrNull(0)?.text = digit
        texts.getOrNull(1)?.text = letters
    }

    @JvmStatic
    fun bindButton(root: View, id: Int, tag: Int, listener: View.OnClickListener?): View? {
        val button = root.findViewById<View>(id) ?: return null
        button.tag = tag
        button.setOnClickListener(listener)
        return button
    }

    private fun collectTexts(view: View, out: MutableList<TextView>) {
        if (view is TextView) out.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }
}
