package com.zalrebex.zangi.screens

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.core.utils.CreditListInoItem
import com.zalrebex.zangi.core.utils.PaidListInfoItem
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.ScreenUtils
import java.text.DateFormat
import java.util.Date

/**
 * One row of the paid-calls or credit history: a title, a detail line and the date. The search
 * text is highlighted in the title; rtl puts the text on the right.
 */
class PaidAndCreditListItemView(context: Context, rtl: Boolean) : LinearLayout(context) {

    private val title = TextView(context)
    private val detail = TextView(context)
    private val date = TextView(context)

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8))
        for (view in listOf(title, detail, date)) {
            view.gravity = if (rtl) Gravity.END else Gravity.START
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        title.setTextColor(ContextCompat.getColor(context, R.color.color_black))
    }

    /**
     * The callee (or the country and operator) and the rate per minute in the subtitle's currency.
     */
    fun configurationPaidItem(item: PaidListInfoItem?, subtitle: String?, caption: String) {
        item ?: return
        val country = "${item.getCountryName()} (${item.getOperator()})"
        ScreenUtils.highlightText(title, item.getCallee() ?: country, caption, TextView.BufferType.SPANNABLE)
        detail.text = listOfNotNull(country, "${item.getRate()} ${subtitle ?: ""}".trim()).joinToString("  ")
        date.text = DateFormat.getDateTimeInstance().format(Date(item.getDate()))
    }

    /**
     * How the credit came or went, and the amount in the currency.
     */
    fun configurationCreditItem(item: CreditListInoItem?, currency: String?, prefix: String) {
        item ?: return
        ScreenUtils.highlightText(title, item.getMethod(), prefix, TextView.BufferType.SPANNABLE)
        detail.text = "${item.getAmount()} ${currency ?: ""}".trim()
        date.text = DateFormat.getDateTimeInstance().format(Date(item.getDate()))
    }
}
