/*
 * Bundles one number's display strings with internal, favorite and highlight flags and an untyped
 * source.
 */
package com.zalrebex.zangi.items

data class InfoNumberItemSource(
        val number: String?,
        val displayName: String?,
        val type: String?,
        val status: String?,
        val isInternal: Boolean,
        val isFavorite: Boolean,
        val source: Any?,
        val isHighlight: Boolean
)
