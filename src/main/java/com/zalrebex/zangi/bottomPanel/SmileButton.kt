/*
 * A canvas-drawn button for the chat bottom panel whose icon follows a PanelButtonType mode. The
 * owner sets bounds, calls draw and forwards touches to handleTouch, which reports the current
 * mode to a weakly held listener.
 */
package com.zalrebex.zangi.bottomPanel

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.ChatDrawables
import java.lang.ref.WeakReference

class SmileButton {
    private var icon: Drawable? = ChatDrawables.bottomSheetEmotionsButtonDrawable
    private val bounds = Rect()
    private var mode: PanelButtonType = PanelButtonType.SMILE
    /**
     * Leftward shift in pixels applied only when drawing the icon; the touch area stays at bounds.
     */
    private var offset = 0
    var listener: WeakReference<SmileButtonListener>? = null

    private val padding = dpToPx(10)

    fun setMode(value: PanelButtonType) {
        mode = value

        icon = when (value) {
            PanelButtonType.SMILE -> {
                offset = 0
                ChatDrawables.bottomSheetEmotionsButtonDrawable
            }
            PanelButtonType.KEYBOARD -> {
                offset = dpToPx(5)
                ChatDrawables.openKeyBoardDrawable
            }
            PanelButtonType.CLEAR -> {
                offset = 0
                ChatDrawables.clearGifButton
            }
            else -> {
                // NONE gives no icon, so draw paints nothing, though touches inside bounds still
                // report the mode.
                offset = 0
                null
            }
        }
    }

    fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        bounds.left = left
        bounds.right = right
        bounds.top = top
        bounds.bottom = bottom
    }

    fun draw(canvas: Canvas) {
        icon?.let {
            it.setBounds(bounds.left - offset, bounds.top, bounds.right - offset, bounds.bottom)
        }
        icon?.draw(canvas)
    }

    fun handleTouch(event: MotionEvent?) : Boolean {
        // Only ACTION_DOWN inside bounds counts, edges included; e.g. with bounds 0..48, x = 48 is
        // accepted. Returning true consumes the event.
        if (event != null && event.action == MotionEvent.ACTION_DOWN &&
                bounds.left <= event.x && bounds.right >= event.x &&
                bounds.top <= event.y && bounds.bottom >= event.y) {

            listener?.get()?.onSmileButtonClick(mode)

            return true
        }
        return false
    }
}
