package com.zalrebex.zangi.core.utils

/**
 * An item a RepeatTimer keeps while it is repeated: it expires an interval after its createTime.
 */
interface RepeatableItem {
    var createTime: Long
}
