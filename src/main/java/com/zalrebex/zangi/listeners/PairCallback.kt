package com.zalrebex.zangi.listeners

/**
 * Hands back a picked pair, e.g. a contact id or a number with its email.
 */
fun interface PairCallback {
    fun onResult(first: Any?, second: Any?)
}
