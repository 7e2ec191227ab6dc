package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import java.util.Locale

/**
 * Letter avatars: the initials in white on a colour picked from the contact's id, so one contact
 * always gets the same colour. round draws a circle, otherwise a square.
 */
class ContactAvatarLoader(context: Context?, private val round: Boolean) {

    private val resources = (context ?: MainApplication.getContext()).resources

    /** The colour for an id, one of a fixed palette. */
    fun getColorForId(id: Long): Int = COLORS[((id % COLORS.size + COLORS.size) % COLORS.size).toInt()]

    fun createLetterBitmap(letters: String?, id: Long, textSize: Int, size: Int): Bitmap =
            drawLetters(letters, getColorForId(id), textSize.toFloat(), size)

    /** The first letter of text on the given background colour. */
    fun createLetterBitmap(text: String?, color: Int, size: Int): Bitmap =
            drawLetters(text?.trim()?.take(1), color, size * 0.45f, size)

    fun createAvatar(initials: String?, id: Long?, size: Int): Bitmap =
            drawLetters(initials, getColorForId(id ?: 0L), size * 0.4f, size)

    /** The initials of the two names, e.g. "Anna" and "Lee" give "AL". */
    fun createAvatar(firstName: String?, lastName: String?, id: Long): Drawable {
        val initials = listOfNotNull(firstName, lastName).mapNotNull { it.trim().firstOrNull()?.toString() }.joinToString("")
        return BitmapDrawable(resources, createAvatar(initials, id, dpToPx(40)))
    }

    private fun drawLetters(letters: String?, color: Int, textSize: Float, size: Int): Bitmap {
        val side = Math.max(size, 1)
        val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        if (round) canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint) else canvas.drawRect(0f, 0f, side.toFloat(), side.toFloat(), paint)
        val text = letters?.toUpperCase(Locale.getDefault()) ?: ""
        if (text.isNotEmpty()) {
            paint.color = Color.WHITE
            paint.textSize = textSize
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(text, side / 2f, side / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        }
        return bitmap
    }

    companion object {
        private val COLORS = intArrayOf(
                Color.parseColor("#E57373"), Color.parseColor("#F06292"), Color.parseColor("#BA68C8"),
                Color.parseColor("#7986CB"), Color.parseColor("#4FC3F7"), Color.parseColor("#4DB6AC"),
                Color.parseColor("#81C784"), Color.parseColor("#FFB74D"), Color.parseColor("#A1887F"),
                Color.parseColor("#90A4AE"))
    }
}
