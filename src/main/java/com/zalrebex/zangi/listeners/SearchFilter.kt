package com.zalrebex.zangi.listeners

/**
 * The selection state of a searchable list: the selected keys and the checks against them.
 */
interface SearchFilter {
    fun isReady(): Boolean

    fun toggleSelection(text: String?): Boolean

    fun isSelected(text: String?): Boolean

    fun getItems(): MutableList<String>
}
