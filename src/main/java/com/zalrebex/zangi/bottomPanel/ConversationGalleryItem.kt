/*
 * Draws one square, selectable thumbnail cell of the chat gallery picker. configureItem stores the
 * media entry, starts a thumbnail load and sets the duration label and the 1-based selection
 * number. The loader reports back through bitmapResult, which stores the bitmap and redraws.
 * onLayout computes a checkbox square in the top-right corner. onDraw then paints the
 * rounded-clipped thumbnail, its overlay, the checkbox icons and any duration text. setSelected
 * swaps the selected drawable in or out and shows or hides the lazily created count label.
 */
package com.zalrebex.zangi.bottomPanel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.view.View
import android.widget.FrameLayout
import com.zalrebex.zangi.core.enums.MediaType
import com.zalrebex.zangi.core.utils.MediaEntry
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.ChatDrawables
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.SimpleTextView
import java.lang.ref.WeakReference

class ConversationGalleryItem(context: Context, thisWithHeight:Int):FrameLayout(context),
        GalleryThumbnailLoader.BitmapResultListener {
    var source: MediaEntry? = null
    /**
     * Side length in pixels that onMeasure uses for both width and height, whatever measure specs
     * the parent passes.
     */
    var thisWithHeight = thisWithHeight
    private var loader: GalleryThumbnailLoader? = null
    private var bitmap: Bitmap? = null
    private var selectedBackground: Drawable? = null
    private var itemForgroundTranspatent: Drawable? = null
    private var unSelectedIcon: BitmapDrawable? = null
    /**
     * Pixel edge where the thumbnail clip ends (105dp); the clip runs from bitmapPadding to this
     * value on both axes.
     */
    private var bitmapWidthHeight: Int = 0
    private var bitmapPadding: Int = 0

    private var radius = 0f
    private var clipPath: Path? = null
    /**
     * Checkbox square in view coordinates, recomputed in onLayout and read by onDraw and when
     * placing the count label.
     */
    private var selectedIconLeft = 0
    private var selectedIconTop = 0
    private var selectedIconRight = 0
    private var selectedIconBottom = 0
    private var checkBoxesSize: Int = 0

    private var _tvTextCount: SimpleTextView? = null
    /**
     * Reading this property creates the label and adds it as a child on first access. onLayout and
     * onMeasure test _tvTextCount first so that a simple check never creates it.
     */
    val tvTextCount: SimpleTextView
        get() {
            if (_tvTextCount == null) {
                _tvTextCount = SimpleTextView(context)
                _tvTextCount?.setTextColor(Color.WHITE)
                _tvTextCount?.setTextSize(14)
                _tvTextCount?.visibility = View.GONE
                _tvTextCount?.typeface = Typeface.DEFAULT_BOLD
                addView(_tvTextCount)
            }
            return _tvTextCount!!
        }
    /**
     * Selection number shown in the count label; configureItem sets it before isSelected so that
     * setSelected displays the new value.
     */
    var count: String = "0"

    private lateinit var durationTextPaint: Paint
    private var durationText: String? = null

    init {
        setWillNotDraw(false)
        loader = GalleryThumbnailLoader(context)
        // Held through a WeakReference, so the loader's reference alone does not keep this view
        // reachable.
        loader?.listener = WeakReference(this)
        selectedBackground = ChatDrawables.selectedStateBackground
        itemForgroundTranspatent = ChatDrawables.itemForgroundTranspatent
        unSelectedIcon = BitmapDrawable(resources, ChatDrawables.chatGalleryUnSelectedIcon)
        bitmapWidthHeight = ScreenUtils.dpToPx(105)
        bitmapPadding = ScreenUtils.dpToPx(4)
        radius = 10f
        clipPath = Path()
        checkBoxesSize = dpToPx(42)

        count= "0"

        durationTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        durationTextPaint.color = Color.WHITE
        durationTextPaint.style = Paint.Style.FILL
        durationTextPaint.textSize = ScreenUtils.dpToPx(15).toFloat()
        durationTextPaint.typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Callback from the thumbnail loader; a null result clears the bitmap, so onDraw paints no
     * thumbnail.
     */
    override fun bitmapResult(result: Bitmap?) {
        bitmap = result
        invalidate()
    }

    fun configureItem(source: MediaEntry, selected: Boolean, index:Int) {
        this.source = source
        // The bitmap is delivered later through bitmapResult rather than returned here.
        loader?.loadThumbnail(source, context)
        // Media types other than photo and video leave durationText as the previous configureItem
        // call set it.
        when(source.type) {
            MediaType.PHOTO_ENTRY -> {
                durationText = null
            }
            MediaType.VIDEO_ENTRY -> {
                // Assumes every VIDEO_ENTRY source is a VideoEntry; a source of any other class
                // throws ClassCastException here.
                durationText = MediaUtils.formatDuration((source as VideoEntry).duration)
            }
            else -> {
            }
        }
        // The index is zero-based, so position 0 is shown as "1".
        count = (index + 1).toString()
        // Goes through the setSelected override, which updates the drawable and the count label.
        isSelected = selected
    }

    /**
     * Fills the caller's Rect with the text bounds and returns that same Rect, so no new object is
     * created.
     */
    fun getTextBounds(text: String, textPaint: TextPaint, bounds: Rect): Rect {
        textPaint.getTextBounds(text, 0, text.length, bounds)
        return bounds
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas ?: return
        // Clip square runs from bitmapPadding to bitmapWidthHeight with a 10px corner radius; at
        // density 3, for example, that is 12px to 315px.
        val rRect = RectF(bitmapPadding.toFloat(), bitmapPadding.toFloat(), bitmapWidthHeight.toFloat(), bitmapWidthHeight.toFloat())
        clipPath!!.addRoundRect(rRect, radius, radius, Path.Direction.CW)
        canvas.clipPath(clipPath)
        // No thumbnail is drawn until bitmapResult supplies a bitmap.
        bitmap?.let {
            canvas.drawBitmap(it, bitmapPadding.toFloat(), bitmapPadding.toFloat(), null)
        }

        itemForgroundTranspatent?.let {
            it.setBounds(bitmapPadding, bitmapPadding, bitmapWidthHeight, bitmapWidthHeight)
            it.draw(canvas)
        }
        // When selected, the unselected ring is drawn at full size, then the selected drawable is
        // inset 8dp on each side within it. When selectedBackground is null, only the ring is
        // drawn.
        selectedBackground?.let {
            unSelectedIcon?.setBounds(selectedIconLeft, selectedIconTop, selectedIconRight, selectedIconBottom)
            unSelectedIcon?.draw(canvas)
            val margin = dpToPx(8)
            selectedBackground?.setBounds(selectedIconLeft + margin, selectedIconTop + margin, selectedIconRight - margin, selectedIconBottom - margin)
            selectedBackground?.draw(canvas)
        } ?: run {
            unSelectedIcon?.setBounds(selectedIconLeft, selectedIconTop, selectedIconRight, selectedIconBottom)
            unSelectedIcon?.draw(canvas)
        }
        selectedBackground?.draw(canvas)

        durationText?.let {
            // Text baseline sits 16dp from the left and 30dp from the top, inside the clipped
            // thumbnail area.
            canvas.drawText(it,0,it.length, dpToPx(16).toFloat(),dpToPx(30).toFloat(), durationTextPaint)
        }

    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The checkbox hugs the right edge at the top padding. For example, width 330px,
        // checkBoxesSize 126px and bitmapPadding 12px give left 204, top 12, right 330 and bottom
        // 138.
        selectedIconLeft = right - left - checkBoxesSize
        selectedIconTop = bitmapPadding
        selectedIconRight = selectedIconLeft + checkBoxesSize
        selectedIconBottom = selectedIconTop + checkBoxesSize

        if (_tvTextCount != null && tvTextCount?.visibility == View.VISIBLE) {
            // Centers the label in the checkbox square using the label's text width and height
            // from its paint.
            val x = selectedIconLeft + (checkBoxesSize - tvTextCount.textWidthPaint) / 2
            val y = selectedIconTop + (checkBoxesSize - tvTextCount.textHeightPaint) / 2
            tvTextCount.layout(x,y, selectedIconRight, selectedIconBottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (_tvTextCount != null && tvTextCount?.visibility == View.VISIBLE) {
            // Only the count label is measured; the cell itself always takes the fixed square
            // size.
            tvTextCount.measure(dpToPx(20), dpToPx(20))
        }
        setMeasuredDimension(thisWithHeight, thisWithHeight)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        if (selected) {
            // Reloads the shared selected drawable, because the unselected branch sets it to null
            // and onDraw treats null as unselected.
            selectedBackground = ChatDrawables.selectedStateBackground
            tvTextCount.visibility = View.VISIBLE
            tvTextCount.text = count

        } else {
            // Uses the backing field, so deselecting never creates the label.
            _tvTextCount?.visibility = View.GONE
            selectedBackground = null
        }
    }
}
