package com.zalrebex.zangi.utils

/**
 * A read-only map for looking values up by key; get gives null for an unknown key.
 */
open class LookupMap<K, V>(private val map: Map<K, V>) : Map<K, V> by map
