/*
 * Draws one attachment option onto a canvas owned by a host view: an icon with a text label
 * beneath it. It also reports taps on it. The host calls measure to lay out the label and find its
 * widest line, then setBounds to place the item and center the label under the icon, then draw on
 * every frame. handleTouch turns a press inside the bounds into a callback carrying the item's
 * AttachmentType. While animating, each draw call moves the icons' alpha by 15, up or down
 * depending on fadingIn, and the label is drawn only while fadingIn is true.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.utils.DialogUtils
import java.lang.ref.WeakReference
import java.text.Bidi

class ImageTextView(
    context: Context,
    text: CharSequence,
    foregroundIcon: Drawable?,
    backgroundIcon: Drawable?,
    tag: AttachmentType,
    delegate: ImageTextViewListener
) {

    /**
     * Tells the listener which option was tapped; handleTouch passes the value given at
     * construction.
     */
    enum class AttachmentType {
        CAMERA, GALLERY, LOCATION, FILE, CONTACT, CANCEL, PREVIEW, ORIGINAL_FILE, SEND
    }

    private var layout: Layout? = null
    private var iconPadding: Int = 0
    private var centered: Boolean = false
    /**
     * Drawable alpha applied to both icons; it starts at 0, so the icons are transparent until
     * setAlpha or a fade-in raises it.
     */
    private var alpha: Int = 0
    private var fadingIn: Boolean = false
    private var textWidth: Int = 0
    /**
     * Shifts only the icons horizontally; the label is positioned from bounds.left instead.
     */
    private var offsetX: Int = 0
    private var textOffset: Int = 0
    private var animating: Boolean = false
    private lateinit var textPaint: TextPaint
    private var fakeBold = false
    private lateinit var bounds: Rect
    /**
     * Held weakly so this item does not keep the listener alive; once it is collected, taps are
     * dropped silently.
     */
    private var listenerRef: WeakReference<ImageTextViewListener>? = null
    private lateinit var text: CharSequence
    private var verticalGap: Int = 0
    private var iconSize: Int = 0

    /**
     * Pixel size whose negative is the floor for textOffset, so a wide label reaches at most
     * margin pixels left of the item.
     */
    private val margin: Int
    private var foregroundIcon: Drawable? = null
    private var backgroundIcon: Drawable? = null
    private var type : AttachmentType? = null

    init {
        textPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
        // Records the right-to-left direction at construction; this is separate from the paint's
        // fake-bold flag set through setFakeBold.
        fakeBold = LayoutDirectionManager.isRtl()
        bounds = Rect()
        this.text = ""
        verticalGap = 10.dpToPx()
        iconSize = context.resources.getDimensionPixelOffset(R.dimen.bottom_sheet_icons_background_size)
        val res: Resources? = context.resources
        margin = res?.getDimension(R.dimen.bottom_sheet_gallery_view_margin)?.toInt() ?: 0

        type = AttachmentType.CAMERA
        this.foregroundIcon = foregroundIcon
        this.backgroundIcon = backgroundIcon

        this.text = text
        this.setTextSize(11)
        this.setTextColor(ContextCompat.getColor(context, R.color.color_black))

        listenerRef = WeakReference(delegate)

        type = tag

    }

    fun getAlpha(): Int {
        return alpha
    }

    fun getIconPadding(): Int {
        return iconPadding
    }

    fun setCentered(isCentered: Boolean) {
        centered = isCentered
    }

    fun setFadingIn(isFadingIn: Boolean) {
        fadingIn = isFadingIn
    }

    fun setVerticalGap(gap: Int) {
        verticalGap = gap
    }

    fun setAlpha(value: Int) {
        alpha = value
    }

    fun setIconPadding(padding: Int) {
        iconPadding = padding
    }

    fun setTextColor(color: Int) {
        textPaint.color = color
    }

    /**
     * Takes a size in dp and stores pixels; the layout is not rebuilt here, so measure must run
     * again before a new size shows.
     */
    fun setTextSize(size: Int) {
        val newSize = size.dpToPx().toFloat()
        if (newSize == textPaint.textSize) {
            return
        }
        textPaint.textSize = newSize
    }

    fun setText(text: CharSequence) {
        this.text = text
    }

    fun setFakeBold(isFakeBold: Boolean) {
        textPaint.isFakeBoldText = isFakeBold
    }

    fun setAnimating(isAnimating: Boolean) {
        animating = isAnimating
    }

    private fun buildLayout(width: Int, alignment: Layout.Alignment) {
        try {
            // The base direction comes from the first strong character, defaulting to left to
            // right when there is none, as with digits only.
            val bidi = Bidi(text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
            // base level 0 means the text runs left to right
            if (bidi.baseLevel == 0) {
                layout = StaticLayout(text, 0, text.length, textPaint, width, alignment, 1.0f, 0.0f, false)
            } else {
                // Right-to-left text gets ALIGN_OPPOSITE whatever alignment was requested, so the
                // centered rebuild in measure does not change it.
                layout = StaticLayout(text, 0, text.length, textPaint, width, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false)
            }
        } catch (e: Exception) {
            layout = null
            textWidth = 0
        }

    }

    fun measure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        buildLayout(width, Layout.Alignment.ALIGN_NORMAL)
        textWidth = 0
        val count = if (layout != null) layout!!.getLineCount() else 0
        // Walks the lines from last to first; the order does not change the maximum.
        for (i in 1..count) {
            // Rounds each line width up so the widest line fits: lines of 40.2 and 55.7 px give
            // textWidth 56.
            textWidth = Math.max(textWidth, Math.ceil(layout!!.getLineWidth(layout!!.lineCount - i).toDouble()).toInt())
            if (i == count) {
                break
            }
        }
        // With several lines the layout is rebuilt exactly textWidth wide and centered, so shorter
        // lines sit centered under the widest; a single line keeps the first layout.
        if ((if (layout != null) layout!!.getLineCount() else 0) > 1) {
            buildLayout(textWidth, Layout.Alignment.ALIGN_CENTER)
        }
    }

    fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        bounds.left = left
        bounds.right = right
        bounds.top = top
        bounds.bottom = bottom
        // Centers the label under the icon using textWidth from measure, so measure must come
        // first. For example, iconSize 48 and textWidth 80 give -16, which becomes -10 when margin
        // is 10.
        textOffset = (iconSize - textWidth) / 2
        if (textOffset < -margin) {
            textOffset = -margin
        }
    }

    fun draw(canvas: Canvas) {
        val left = bounds.left + offsetX
        // Alpha is applied before it is stepped, so each frame shows the value left by the
        // previous one.
        if (animating) {
            if (!fadingIn) {
                backgroundIcon?.setAlpha(alpha)
                foregroundIcon?.setAlpha(alpha)
                alpha -= 15
            } else {
                backgroundIcon?.setAlpha(alpha)
                foregroundIcon?.setAlpha(alpha)
                alpha += 15
            }
        } else {
            backgroundIcon?.setAlpha(alpha)
            foregroundIcon?.setAlpha(alpha)
        }

        backgroundIcon?.setBounds(left, bounds.top, left + iconSize, bounds.bottom)
        backgroundIcon?.draw(canvas)

        // Inset by iconPadding on all four sides, inside the background square.
        foregroundIcon?.setBounds(left + iconPadding, bounds.top + iconPadding, left + iconSize - iconPadding, bounds.bottom - iconPadding)
        foregroundIcon?.draw(canvas)

        // save and restore keep the label's translation from affecting later drawing on this
        // canvas.
        canvas.save()
        // Reads the foreground bounds set just above, so that call must come first; with no
        // foreground icon the label's top is at verticalGap in canvas coordinates.
        if (fadingIn) {
            if (fakeBold && !centered) {
                canvas.translate(bounds.left.toFloat() + textOffset, ((foregroundIcon?.bounds?.bottom?.toFloat() ?: 0f) + verticalGap))
            } else {
                canvas.translate(bounds.left.toFloat() + textOffset, ((foregroundIcon?.bounds?.bottom?.toFloat() ?: 0f) + verticalGap))
            }
            layout?.draw(canvas)
        }
        canvas.restore()
    }

    fun handleTouch(event: MotionEvent?): Boolean {

        if (event?.action == MotionEvent.ACTION_DOWN) {
            // While a dialog from DialogUtils is showing, presses are ignored and not consumed.
            if (DialogUtils.getCurrentDialog() != null) {
                if (DialogUtils.getCurrentDialog()?.isShowing == true) {
                    return false
                }
            }
            val x = event.x
            val y = event.y
            // Comparisons are strict, so a press exactly on an edge misses.
            if (y > bounds.top && y < bounds.bottom && x > bounds.left && x < bounds.right) {
                listenerRef?.get()?.onImageTextViewTap(type!!)
                return true
            }
        }
        return false
    }

}
