package com.zalrebex.zangi.items

/** One smiley of the quick-chat grid: its icon and the text a tap puts into the message. */
class SmileyItem(val resId: Int, val text: String)
