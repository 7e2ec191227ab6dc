/*
 * Builds StaticLayout objects for message text. Two builders pick normal or opposite alignment
 * from the text's base direction. createWrappedLayout measures the text once at rawWidth and
 * writes an explicit newline at each measured line end. It then lays the rewritten text out again
 * through createLayout, which caps the line count and ends the cut text with an ellipsis. The
 * private helpers return null on any exception, and createWrappedLayout forces that result
 * non-null.
 */
package com.zalrebex.zangi.utils

import android.annotation.SuppressLint
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import java.text.Bidi
import kotlin.math.max

object TextLayoutHelper {

    /**
     * Passes the full text length to createLimitedLayout, with the same spacing and truncation
     * settings.
     */
    private fun createLayout(text: CharSequence, textPaint: TextPaint, width: Int, align: Layout.Alignment, spacingMult: Float = 1f, spacingAdd: Float = 1f, includePad: Boolean = false, ellipsize: TextUtils.TruncateAt?, maxWidth: Int, maxHeight: Int): StaticLayout? {
        return createLimitedLayout(text,text.length,textPaint,width, align, spacingMult, spacingAdd, includePad, ellipsize, maxWidth, maxHeight)
    }

    private fun createLimitedLayout(text: CharSequence, textLength: Int, textPaint: TextPaint, width: Int, align: Layout.Alignment, spacingMult: Float = 1f, spacingAdd: Float = 1f, includePad: Boolean = false, ellipsize: TextUtils.TruncateAt?, maxWidth: Int, maxHeight: Int): StaticLayout? {
        try {
            // Single-line case: the text is ellipsized at the end to maxWidth pixels, then laid
            // out at width.
            if (maxHeight == 1) {
                val ellipText = TextUtils.ellipsize(text, textPaint, maxWidth.toFloat(), TextUtils.TruncateAt.END)
                return StaticLayout(ellipText, 0, ellipText.length, textPaint, width, align, spacingMult, spacingAdd, includePad)
            }

            // From API 23 the builder is used with high-quality breaking and normal hyphenation.
            // Ellipsizing is turned off, and any cut is done by hand below. Older versions use the
            // plain constructor.
            val staticLayout: StaticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val builder = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width)
                        .setAlignment(align)
                        .setLineSpacing(spacingAdd, spacingMult)
                        .setIncludePad(includePad)
                        .setEllipsize(null)
                        .setEllipsizedWidth(maxWidth)
                        .setBreakStrategy(StaticLayout.BREAK_STRATEGY_HIGH_QUALITY)
                        .setHyphenationFrequency(StaticLayout.HYPHENATION_FREQUENCY_NORMAL)
                builder.build()
            } else {
                StaticLayout(text, textPaint, width, align, spacingMult, spacingAdd, includePad)
            }

            if (staticLayout.lineCount > maxHeight) {

                // For example, maxHeight 3 inspects line index 2, the last line allowed.
                val errorLineIndex = maxHeight - 1

                var errorOffset: Int
                val errorLineRight = staticLayout.getLineLeft(errorLineIndex)
                if (errorLineRight != 0f) {
                    // A non-zero left edge, as on a centered or right-aligned line, takes the
                    // offset at that x. Otherwise the offset is taken at the line's width, near
                    // its right end.
                    errorOffset = staticLayout.getOffsetForHorizontal(errorLineIndex, errorLineRight)
                } else {
                    errorOffset = staticLayout.getOffsetForHorizontal(errorLineIndex, staticLayout.getLineWidth(errorLineIndex))
                }

                // Backs off one character to make room for the ellipsis. For example, offset 57
                // keeps characters 0..55, and the result is clamped at 0 for an offset of 0. The
                // rebuilt layout's line count is not checked again.
                val startIndex = max(0, errorOffset - 1)
                val sBuilder = SpannableStringBuilder(text.subSequence(0, startIndex))
                sBuilder.append("\u2026")
                return StaticLayout(sBuilder, textPaint, width, align, spacingMult, spacingAdd, includePad)
            }

            return staticLayout
        } catch (e: Exception) {
            return null
        }
    }

    fun createDirectionalLayout(width: Int, text: String, paint:TextPaint): StaticLayout {
        // Base level 0 means a left-to-right paragraph. Text with no strong direction, such as
        // "123", also defaults to level 0 and gets ALIGN_NORMAL.
        return if (Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel == 0)
            StaticLayout(text, 0, text.length, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        else
            StaticLayout(text, 0, text.length, paint, width, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false)
    }

    fun createDirectionalSpannableLayout(width: Int, text: Spannable, paint:TextPaint): StaticLayout {
        return if (Bidi(text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel == 0)
            StaticLayout(text, 0, text.length, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        else
            StaticLayout(text, 0, text.length, paint, width, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false)
    }

    /**
     * Processes at most maxCount measured lines and stops at the text end, the layout's last line
     * or the maxLines-th line. The final layout is capped at maxLines.
     */
    fun createWrappedLayout(text: CharSequence, paint: TextPaint, width: Int, rawWidth: Int, maxCount: Int, maxLines: Int): StaticLayout {
        @SuppressLint("WrongConstant") var width = width

        val builder = SpannableStringBuilder(text)
        var layout = StaticLayout(text, paint, rawWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        // Counts the newlines inserted so far, because line offsets come from the original text
        // while edits go into builder.
        var diff = 0

        // Break the text by hand at the line ends of the measured layout
        for (i in 0 until maxCount) {
            layout.getLineDirections(i)
            val lineLeft = layout.getLineLeft(i)
            // Any line that is indented or starts or ends with an RTL character makes the final
            // layout use rawWidth instead of width.
            if (lineLeft != 0f || layout.isRtlCharAt(layout.getLineStart(i)) || layout.isRtlCharAt(layout.getLineEnd(i))) {
                width = rawWidth
            }
            // The last line needs no newline after it.
            if (layout.getLineEnd(i) == text.length) break

            // For example, a line ending at offset 10 with one newline already inserted maps to
            // builder index 10, the line's last character.
            val pos = layout.getLineEnd(i) - 1 + diff
            if (builder[pos] == ' ') {
                // Replacing a trailing space keeps the length the same, so diff is unchanged.
                builder.replace(pos, pos + 1, "\n")
            } else {
                // An existing newline is left alone. Otherwise a newline is inserted after the
                // character, shifting later offsets by one.
                if (builder[pos] != '\n') {
                    builder.insert(pos + 1, "\n")
                    diff++
                }
            }
            if (i == layout.lineCount - 1 || i == maxLines - 1) break

        }
        // Lays the rewritten text out at the chosen width, with that width as the ellipsis width
        // and maxLines as the line cap.
        layout = createLayout(builder, paint, width, Layout.Alignment.ALIGN_NORMAL!!, 1.0f, 1.0f, false, TextUtils.TruncateAt.END, width, maxLines)!!
        return layout
    }
}
