package com.zalrebex.zangi.utils

import com.google.gson.Gson

/**
 * JSON text of a value, e.g. a byte array as "[1,-2,3]".
 */
object JsonUtils {

    private val gson = Gson()

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)
}
