package com.zalrebex.zangi.core.utils

import com.zalrebex.zangi.core.enums.MediaType

/**
 * An item a gallery or search list shows; its type picks the row.
 */
interface MediaEntry {
    val type: MediaType
}
