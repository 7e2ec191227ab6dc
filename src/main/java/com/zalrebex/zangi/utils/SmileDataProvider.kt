package com.zalrebex.zangi.utils

import android.support.v4.util.Pair
import com.atomcall.atom.R

/**
 * The emoji offered in the emoji grid, as (icon, the emoji's text). The text is what a tap puts
 * into the message; the platform draws it.
 */
class SmileDataProvider {

    private val items: List<Pair<Int, String>> = (0x1F600..0x1F64F).map { Pair(R.drawable.ic_stickerpanel_emoji, String(Character.toChars(it))) }

    fun getItem(position: Int): Pair<Int, String>? = items.getOrNull(position)

    fun getCount(): Int = items.size
}
