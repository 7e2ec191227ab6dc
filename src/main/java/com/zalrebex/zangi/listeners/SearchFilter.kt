package com.zalrebex.zangi.listeners

/**
 * The selection state of a searchable list: the selected keys and the checks against them.
 */
interface SearchFilter {
    fun isReady(): Boolean

    fun containsText(text: String?): Boolean

    fun matches(text: String?): Boolean

    fun getItems(): MutableList<String>
}
