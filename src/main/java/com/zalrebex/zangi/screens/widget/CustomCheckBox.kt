/*
 * A fixed-size square checkbox view that draws one of the shared ChatDrawables bitmaps at its
 * top-left corner. setCheked picks the bitmap and stores the state, then invalidates so onDraw
 * repaints. Nothing is drawn until setCheked has been called once. The size always comes from
 * widthHeight, whatever the parent's constraints are.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.ChatDrawables

open class CustomCheckBox(context: Context?) : View(context) {
    var checkBoxDrawable : Bitmap? = null
    var widthHeight : Int = dpToPx(25)
    var hasBackGround = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var isCheked = false

    fun isCheked(): Boolean {
        return isCheked
    }

    override fun onDraw(canvas: Canvas?) {
        val checkBoxDrawable = this.checkBoxDrawable
        if (checkBoxDrawable != null && canvas != null) {
            canvas.drawBitmap(checkBoxDrawable, 0f, 0f, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(widthHeight, widthHeight)
    }

    fun setCheked(isCheked: Boolean) {
        // With hasBackGround set, the enabled bitmap is shown for both states, and only the stored
        // flag changes.
        if (hasBackGround) {
            checkBoxDrawable = ChatDrawables.checkBoxEnabled

        } else {
            checkBoxDrawable = if (isCheked) ChatDrawables.checkBoxChecked else ChatDrawables.checkBoxUnChecked
        }
        this.isCheked = isCheked
        invalidate()
    }
}
