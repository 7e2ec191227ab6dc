/*
 * Draws one short text line as a custom View, optionally over a background drawable and between
 * left and right bitmaps. Changing the text rebuilds a StaticLayout at once at the measured width
 * if the view has been laid out, otherwise it requests layout so onMeasure builds it. wasLayout
 * links these steps: onLayout sets it and detaching clears it. onDraw chooses the text offset and
 * bitmap positions from which bitmaps are set and whether the background is shown.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.ChatDrawables
import java.text.Bidi

class StatusView(context: Context) : View(context), Drawable.Callback {
    private val textPaint : TextPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var gravity = Gravity.TOP or Gravity.END

    /**
     * True from onLayout until the view is detached.
     */
    private var wasLayout: Boolean = false

    var text: CharSequence? = null
        /**
         * The JVM name keeps this setter from clashing with the setText(CharSequence?) method; an
         * equal value skips the rebuild.
         */
        @JvmName("assignText") set(text) {
            if (field == text) {
                return
            }
            field = text
            recreateLayoutMaybe()
        }

    private var layout: Layout? = null
    /**
     * createLayout only resets textWidth and textHeight to zero, when the text is null; onMeasure
     * uses textHeight as the height unless the height spec is exact.
     */
    var textWidth: Int = 0

    var textHeight: Int = 0


    var isElipSizeEnd = true

    /**
     * Ellipsizes to widthSize when isElipSizeEnd is set, but gives the layout widthSize plus
     * dpToPx(8); an exception keeps the previous layout. It always returns true and invalidates.
     */
    private fun createLayout(widthSize: Int): Boolean {
        if (text != null) {
            try {
                val string = if (isElipSizeEnd) TextUtils.ellipsize(text, textPaint, widthSize.toFloat(), TextUtils.TruncateAt.END) else text!!
                // Right-to-left text is aligned to the opposite side
                val b = Bidi(text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
                // Direction is taken from the full text rather than the ellipsized copy; text with
                // no strong direction counts as left-to-right, base level 0.
                if (b.getBaseLevel() == 0) {
                    layout = StaticLayout(string, 0, string!!.length, textPaint, dpToPx(8) + widthSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
                } else {
                    layout = StaticLayout(string, 0, string!!.length, textPaint, dpToPx(8) + widthSize, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false)
                }
            } catch (ignore: Exception) {}
        } else {
            layout = null
            textHeight = 0
            textWidth = 0
        }
        invalidate()
        return true
    }

    /**
     * Before the first layout, measuredWidth is not usable, so the rebuild is left to onMeasure.
     */
    private fun recreateLayoutMaybe(): Boolean {
        if (wasLayout) {
            return  createLayout(measuredWidth)
        } else {
            requestLayout()
        }
        return  true
    }

    /**
     * The setter only stores the drawable without invalidating, so a change shows at the next
     * draw.
     */
    var statusViewBackground: Drawable? = ChatDrawables.statusViewBackground
    set(status) {
        field = status
    }

    var canShowBackground = false
    /**
     * onDraw reassigns these three paddings on every draw, so their values here matter only before
     * the first draw.
     */
    private var backgroundDrawableLeftPadding = dpToPx(6)
    private var backgroundDrawableRightPadding = dpToPx(4)
    private var backgroundDrawableTopBottomPadding = dpToPx(2)
    private val rightBitmapPadding = dpToPx(2)
    private val leftBitmapPadding = dpToPx(4)
    private val padding = dpToPx(10)
    private val onePadding = dpToPx(1);

    /**
     * Uses the tight glyph bounds plus the padding of the View's own background, not
     * statusViewBackground; null or empty text gives 0.
     */
    fun getTextHeightPaint(): Int {
        if (text != null && text != "") {
            val r = Rect()
            val string: String = text.toString()
            val textPaint = this.textPaint
            textPaint.getTextBounds(string, 0, string.length, r)
            val p = this.background
            return if (p != null) {
                val backgroundPaddings = Rect()
                p.getPadding(backgroundPaddings)
                r.height() + backgroundPaddings.top + backgroundPaddings.bottom
            } else {
                r.height()
            }
        }
        return 0
    }

    /**
     * Example: text measuring 50 px, a 20 px left bitmap and no background gives 50 + 20 +
     * leftBitmapPadding.
     */
    fun getTextWidthPaint(): Int {
        if (text != null && text != "") {
            var extraSize = 0
            leftBitmap?.let { extraSize += (it.width + leftBitmapPadding) }
            rightBitmap?.let { extraSize += (it.width + rightBitmapPadding) }

            val p = this.background
            return if (p != null) {
                val backgroundPaddings = Rect()
                p.getPadding(backgroundPaddings)
                textPaint.measureText(text.toString()).toInt() + backgroundPaddings.left + backgroundPaddings.right + extraSize
            } else {
                textPaint.measureText(text.toString()).toInt() + extraSize
            }
        }
        return 0
    }

    var typeface: Typeface
        get() = textPaint.typeface
        set(value) {
            textPaint.typeface = value
        }

    var isBold: Boolean
        get() = textPaint.isFakeBoldText
        set(bold) {
            textPaint.isFakeBoldText = bold
        }

    var textColor: Int
        get() = textPaint.color
        @JvmName("assignTextColor") set(color) {
            textPaint.color = color
        }

    fun setTextColor(color: Int) {
        textColor = color
    }

    fun setText(value: CharSequence?) {
        text = value
    }

    val textWidthPaint: Int
        @JvmName("textWidthPaintValue") get() = getTextWidthPaint()

    val textHeightPaint: Int
        @JvmName("textHeightPaintValue") get() = getTextHeightPaint()

    /**
     * The setter takes dp and stores pixels, while the getter returns truncated pixels, so reading
     * and writing back the value changes it unless one dp is one pixel.
     */
    var textSize: Int
        get() = textPaint.textSize.toInt()
        set(size) {
            val newSize = dpToPx(size).toFloat()
            if (newSize == textPaint.textSize) {
                return
            }
            textPaint.textSize = newSize
        }

    /**
     * Assigning a bitmap directly does not invalidate; setCompoundDrawablesWithIntrinsicBounds
     * does.
     */
    var rightBitmap: Bitmap? = null

    var leftBitmap: Bitmap? = null

    private var offsetX: Int = 0

    /**
     * The view has no children, so layout only records that a measured width now exists.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        wasLayout = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        wasLayout = false
    }

    /**
     * With no layout nothing is drawn, not even the background.
     */
    override fun onDraw(canvas: Canvas) {
        layout?.let {
            if (canShowBackground) {
                statusViewBackground?.setBounds(0, 0, width, height)
                statusViewBackground?.draw(canvas)
                backgroundDrawableLeftPadding = dpToPx(6)
                backgroundDrawableRightPadding = dpToPx(4)
                backgroundDrawableTopBottomPadding = dpToPx(2)
            } else {
                backgroundDrawableLeftPadding = 0
                backgroundDrawableRightPadding = 0
                backgroundDrawableTopBottomPadding = 0
            }

            var rightDrawableX = 0f

            // Horizontal text offset and right bitmap position depend on which bitmaps are set
            val leftBitmap = leftBitmap
            val rightBitmap = rightBitmap
            // Right bitmap only: it is placed flush with the right edge inside the background
            // paddings, measured on the already translated canvas.
            if (rightBitmap != null && leftBitmap == null) {
                offsetX = backgroundDrawableLeftPadding
                rightDrawableX = (measuredWidth - rightBitmap.width - backgroundDrawableLeftPadding - backgroundDrawableRightPadding).toFloat()
            } else if (rightBitmap != null && leftBitmap != null) {
                offsetX = leftBitmapPadding + padding
                // Example: measuredWidth 200, both bitmaps 20 px wide and leftBitmapPadding 8 px
                // give rightDrawableX 152, shifted further right by offsetX through the
                // translation.
                rightDrawableX = (measuredWidth - rightBitmap.width - leftBitmap.width - leftBitmapPadding).toFloat()
            } else if (rightBitmap == null && leftBitmap != null) {
                offsetX = leftBitmapPadding + padding
                rightDrawableX = (measuredWidth - leftBitmap.width - leftBitmapPadding).toFloat()
            } else {
                if (canShowBackground) {
                    // Without bitmaps the background case uses a 5 dp left inset instead of 6 dp.
                    backgroundDrawableLeftPadding = dpToPx(5)
                }
                offsetX = backgroundDrawableLeftPadding
            }

            // The top padding is applied only together with the horizontal translation, so it is
            // skipped whenever offsetX is zero.
            if (offsetX != 0) {
                canvas.save()
                canvas.translate(offsetX.toFloat(), backgroundDrawableTopBottomPadding.toFloat())
            }

            leftBitmap?.let {
                // The negative x cancels the translation, putting the left bitmap at the canvas's
                // left edge, 1 dp from the top.
                canvas.drawBitmap(it, -(leftBitmapPadding + padding).toFloat(), onePadding.toFloat(), paint)
            }

            rightBitmap?.let {
                canvas.drawBitmap(it, rightDrawableX, rightBitmapPadding.toFloat(), paint)
            }

            it.draw(canvas)

            if (offsetX != 0) {
                canvas.restore()
            }
        }
    }

    /**
     * Returning false lets the framework apply view alpha without an offscreen buffer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        createLayout(width)
        // The width is always the spec size, whatever its mode; the height is the spec size only
        // for EXACTLY.
        setMeasuredDimension(width, if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) height else textHeight)
    }

    /**
     * It only invalidates, so the measured size stays as it was until the next layout pass.
     */
    fun setCompoundDrawablesWithIntrinsicBounds(leftBitmap: Bitmap?,  rightBitmap: Bitmap?) {
        this.leftBitmap = leftBitmap
        this.rightBitmap = rightBitmap
        invalidate()
    }
}
