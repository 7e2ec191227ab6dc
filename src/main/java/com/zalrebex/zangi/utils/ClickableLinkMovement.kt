package com.zalrebex.zangi.utils

import android.text.Layout
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import com.zalrebex.zangi.listeners.LinkClickListener
import java.lang.ref.WeakReference

/**
 * Link taps in a message row. The row draws its own text layout, so a touch is mapped into the
 * layout through the offset it is drawn at; a tap released on a link goes to the listener with
 * the link's url and the row's position.
 */
class ClickableLinkMovement private constructor(view: View?, private val position: Int, listener: LinkClickListener?) : LinkMovementMethod() {

    private val viewRef = WeakReference(view)
    private val listenerRef = WeakReference(listener)
    private var pressed: ClickableSpan? = null

    /** True while the touch is on a link. */
    fun handleTouch(left: Int, top: Int, layout: Layout?, text: CharSequence?, event: MotionEvent): Boolean {
        if (layout == null || text !is Spanned) return false
        val x = event.x.toInt() - left
        val y = event.y.toInt() - top
        if (y < 0 || y > layout.height) return false
        val line = layout.getLineForVertical(y)
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return false
        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        val span = text.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> pressed = span
            MotionEvent.ACTION_UP -> {
                val tapped = span != null && span == pressed
                pressed = null
                if (tapped) {
                    val link = (span as? URLSpan)?.url ?: text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString()
                    listenerRef.get()?.onLinkClick(viewRef.get(), link, position)
                }
                return tapped
            }
            MotionEvent.ACTION_CANCEL -> pressed = null
        }
        return span != null
    }

    companion object {
        @JvmStatic
        fun create(view: View?, position: Int, listener: LinkClickListener?): ClickableLinkMovement =
                ClickableLinkMovement(view, position, listener)
    }
}
