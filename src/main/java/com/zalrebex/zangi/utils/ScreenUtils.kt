package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.ContactUtils
import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Screen sizes and dp/px conversion from the display metrics, and the small text and number
 * formatting that lists and dialogs share.
 */
object ScreenUtils {

    private var metrics: DisplayMetrics? = null

    /** Colour span for the part of a keypad result that matches the typed digits. */
    @JvmField
    val highlightTextSpankeyPad: Any = ForegroundColorSpan(Color.parseColor("#2A9BD8"))

    /**
     * Takes the display metrics of the given context; until then the application's are used.
     */
    @JvmStatic
    fun getInstance(context: Context?): ScreenUtils {
        context?.let { metrics = it.resources.displayMetrics }
        return this
    }

    private fun displayMetrics(): DisplayMetrics =
            metrics ?: MainApplication.getContext().resources.displayMetrics.also { metrics = it }

    @JvmStatic
    fun dpToPx(dp: Int): Int = Math.round(dp * displayMetrics().density)

    @JvmStatic
    fun dpToPx(dp: Float): Float = dp * displayMetrics().density

    @JvmStatic
    fun pxToDp(px: Int): Int = Math.round(px / displayMetrics().density)

    /** Width and height of the display in pixels. */
    @JvmStatic
    fun getScreenSize(context: Context?): IntArray {
        val point = screenSize(context ?: MainApplication.getContext())
        return intArrayOf(point.x, point.y)
    }

    @JvmStatic
    fun getScreenSize(): Point = screenSize(MainApplication.getContext())

    private fun screenSize(context: Context): Point {
        val point = Point()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        if (wm != null) {
            wm.defaultDisplay.getSize(point)
        } else {
            point.set(context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels)
        }
        return point
    }

    /** The most items the gallery lets one pick at a time. */
    @JvmStatic
    fun getMaxCount(): Int = 10

    @JvmStatic
    fun msToSeconds(ms: Long): Int = (ms / 1000).toInt()

    /**
     * The text with the first case-insensitive match of key coloured, e.g. "Anna" with "nn";
     * null for null text, so the caller keeps what it shows.
     */
    @JvmStatic
    fun toSpannable(text: CharSequence?, key: String?): Spannable? {
        val spannable = SpannableString(text ?: return null)
        if (!key.isNullOrEmpty()) {
            val start = spannable.toString().toLowerCase(Locale.getDefault()).indexOf(key.toLowerCase(Locale.getDefault()))
            if (start >= 0) {
                spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(MainApplication.getContext(), R.color.app_main_color)),
                        start, start + key.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return spannable
    }

    @JvmStatic
    fun highlightText(textView: TextView?, text: CharSequence?, key: String?, bufferType: TextView.BufferType) {
        textView?.setText(toSpannable(text, key), bufferType)
    }

    /**
     * A number (or a jid's number) as digits alone, e.g. "+374 55-123456" gives "37455123456";
     * a value with letters, such as an email, is returned as is.
     */
    @JvmStatic
    fun formatNumber(number: String?): String {
        if (number == null) return ""
        val user = number.substringBefore('@').trim()
        return if (user.any { it.isLetter() }) number else user.filter { it in '0'..'9' }
    }

    /** A dial code as shown before a number, e.g. "374" gives "+374". */
    @JvmStatic
    fun formatCountryCode(code: String?): String = "+" + formatNumber(code)

    @JvmStatic
    fun formatName(name: String?): String = name?.trim()?.replace(Regex("\\s+"), " ") ?: ""

    /** Names longer than 20 characters are cut with an ellipsis. */
    @JvmStatic
    fun getShortName(name: String?): String {
        val trimmed = formatName(name)
        return if (trimmed.length > 20) trimmed.substring(0, 20) + "\u2026" else trimmed
    }

    /** The jid's user part: "37455123456@host" gives "37455123456". */
    @JvmStatic
    fun extractNumber(jid: String?): String = jid?.substringBefore('@') ?: ""

    /** Digits of any script become 0-9, so "٣٧٤" gives "374"; other characters stay. */
    @JvmStatic
    fun localizeDigits(text: String?): String {
        if (text == null) return ""
        val sb = StringBuilder(text.length)
        for (c in text) sb.append(if (Character.isDigit(c)) ('0' + Character.getNumericValue(c)) else c)
        return sb.toString()
    }

    /** Only the digits, with a leading "+" kept when keepPlus. */
    @JvmStatic
    fun cleanPhoneNumber(number: String?, keepPlus: Boolean): String {
        if (number == null) return ""
        val digits = localizeDigits(number).filter { it in '0'..'9' }
        return if (keepPlus && number.trim().startsWith("+")) "+$digits" else digits
    }

    @JvmStatic
    fun isValidNumber(number: String?): Boolean = cleanPhoneNumber(number, false).length in 4..15

    @JvmStatic
    fun hasNoSpaces(text: String?): Boolean = text != null && text.none { it.isWhitespace() }

    /** At least 6 characters and no spaces. */
    @JvmStatic
    fun isValidPassword(password: String?): Boolean = password != null && password.length >= 6 && hasNoSpaces(password)

    /** The label of a phone number; an empty one is the mobile label. */
    @JvmStatic
    fun getLabelText(label: String?, context: Context?): String {
        val ctx = context ?: MainApplication.getContext()
        return if (label.isNullOrEmpty()) ctx.getString(R.string.title_mobile) else label
    }

    @JvmStatic
    fun getNumberTypeTitle(type: String?, context: Context?): String {
        val ctx = context ?: MainApplication.getContext()
        return when (type?.toLowerCase(Locale.ENGLISH)) {
            null, "", "mobile" -> ctx.getString(R.string.title_mobile)
            "home" -> ctx.getString(R.string.title_home)
            else -> type.substring(0, 1).toUpperCase(Locale.getDefault()) + type.substring(1).toLowerCase(Locale.getDefault())
        }
    }

    /** The id of the phone contact with this number, or -1. */
    @JvmStatic
    fun getContactExtIdByNumber(number: String?, context: Context?): Long {
        if (number.isNullOrEmpty() || context == null) return -1
        return ContactUtils.getContactIdByNumber(context.contentResolver, number)
    }

    @JvmStatic
    fun toBitmap(drawable: Drawable?): Bitmap? {
        if (drawable == null) return null
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else dpToPx(40)
        val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else dpToPx(40)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(canvas)
        return bitmap
    }

    @JvmStatic
    fun toBitmap(resId: Int): Bitmap? = toBitmap(ContextCompat.getDrawable(MainApplication.getContext(), resId))

    /** The bitmap scaled by percent of its size, e.g. 10 gives a tenth. */
    @JvmStatic
    fun scaleBitmap(bitmap: Bitmap, percent: Int): Bitmap {
        val w = Math.max(1, bitmap.width * percent / 100)
        val h = Math.max(1, bitmap.height * percent / 100)
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }

    /**
     * The country's flag for its ISO code ("am"), drawn from the regional indicator letters.
     */
    @JvmStatic
    fun loadBitmap(iso: String?): Bitmap? {
        if (iso == null || iso.length != 2 || !iso.all { it.isLetter() }) return null
        val upper = iso.toUpperCase(Locale.ENGLISH)
        val flag = String(Character.toChars(0x1F1E6 + (upper[0] - 'A'))) + String(Character.toChars(0x1F1E6 + (upper[1] - 'A')))
        val size = dpToPx(24)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size * 0.8f; textAlign = Paint.Align.CENTER }
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawText(flag, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        return bitmap
    }

    /** Decodes quoted-printable bytes, e.g. "=D0=90" to the two bytes D0 90; soft line breaks are dropped. */
    @JvmStatic
    fun decodeQuotedPrintable(bytes: ByteArray?): ByteArray? {
        if (bytes == null) return null
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < bytes.size) {
            val b = bytes[i].toInt()
            if (b == '='.toInt() && i + 2 < bytes.size) {
                val pair = String(bytes, i + 1, 2)
                val value = pair.toIntOrNull(16)
                if (value != null || pair == "\r\n") {
                    value?.let { out.write(it) }
                    i += 3
                    continue
                }
            }
            out.write(b)
            i++
        }
        return out.toByteArray()
    }
}

/** This many dp in pixels. */
val Int.screenPixels: Int
    get() = ScreenUtils.dpToPx(this)
