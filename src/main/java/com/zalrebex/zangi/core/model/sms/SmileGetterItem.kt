package com.zalrebex.zangi.core.model.sms

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import com.zalrebex.zangi.MainApplication

/**
 * Turns message text into the HTML that Html.fromHtml renders, and resolves the images named in
 * that HTML (drawable names) for it. Emoji stay as characters, which the platform draws.
 */
class SmileGetterItem(private val resources: Resources, private val isSmall: Boolean) : Html.ImageGetter {

    override fun getDrawable(source: String?): Drawable? {
        if (source == null) return null
        val id = resources.getIdentifier(source, "drawable", MainApplication.getContext().packageName)
        if (id == 0) return null
        val drawable = resources.getDrawable(id)
        val size = (resources.displayMetrics.density * if (isSmall) 16 else 22).toInt()
        drawable.setBounds(0, 0, size, size)
        return drawable
    }

    companion object {

        private fun isEmoji(codePoint: Int): Boolean {
            val type = Character.getType(codePoint)
            return type == Character.OTHER_SYMBOL.toInt() || type == Character.SURROGATE.toInt() || codePoint in 0x1F000..0x1FAFF
        }

        /**
         * Writes the text as HTML into out (escaped, line breaks kept) and tells whether it holds
         * an emoji.
         */
        @JvmStatic
        @JvmOverloads
        fun parseEmojisResult(text: String?, out: StringBuilder, resources: Resources? = null): Boolean {
            if (text == null) return false
            var found = false
            var i = 0
            while (i < text.length) {
                val cp = text.codePointAt(i)
                if (isEmoji(cp)) found = true
                i += Character.charCount(cp)
            }
            out.append(TextUtils.htmlEncode(text).replace("\n", "<br>"))
            return found
        }

        /**
         * Appends the emoji text as it is to the builder that goes into the message being typed,
         * and tells whether it holds an emoji.
         */
        @JvmStatic
        fun parseEmojisResult(text: String?, out: SpannableStringBuilder, resources: Resources?): Boolean {
            if (text == null) return false
            out.append(text)
            return text.codePoints().anyMatch { isEmoji(it) }
        }

        @JvmStatic
        fun parseEmojis(text: String?): String {
            val sb = StringBuilder()
            parseEmojisResult(text, sb)
            return sb.toString()
        }

        /**
         * Centres the image spans of the rendered text on their lines.
         */
        @JvmStatic
        fun setCentredSpan(html: StringBuilder, spanned: Spanned) {
            if (spanned !is Spannable) return
            for (span in spanned.getSpans(0, spanned.length, ImageSpan::class.java)) {
                if (span is CenteredImageSpan) continue
                val start = spanned.getSpanStart(span)
                val end = spanned.getSpanEnd(span)
                spanned.removeSpan(span)
                spanned.setSpan(CenteredImageSpan(span.drawable, span.source), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        /**
         * Renders the conversation's last message for the chat list.
         */
        @JvmStatic
        fun parseEmojiForConv(conversation: Conversation?): Conversation? {
            val text = conversation?.lastMessage ?: return conversation
            val sb = StringBuilder()
            parseEmojisResult(text, sb)
            val spanned = Html.fromHtml(sb.toString(), SmileGetterItem(MainApplication.getContext().resources, true), null)
            setCentredSpan(sb, spanned)
            conversation.lastMessageSpanable = spanned
            return conversation
        }
    }
}
