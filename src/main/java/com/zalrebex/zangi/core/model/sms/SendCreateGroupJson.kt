/*
 * Holds the members, admins and settings of a new group, and turns the whole object into a JSON
 * string with a fresh Jackson ObjectMapper on each call.
 */
package com.zalrebex.zangi.core.model.sms

import com.zalrebex.zangi.core.utils.Logger
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.util.ArrayList

class SendCreateGroupJson {
    private val TAG = SendCreateGroupJson::class.java.canonicalName
    var members: MutableList<String> = ArrayList()
    var admins: MutableList<String> = ArrayList()
    var title: String? = null
    var description: String? = null
    var email: String? = null
    var roomUid: String? = null
    var type = 0
    var avatarSize: Long = 0

    @JsonIgnore
    fun toJsonString(): String? {
        val mapper = ObjectMapper()
        return try {
            mapper.writeValueAsString(this)
        } catch (e: IOException) {
            Logger.error(TAG, e.message, e)
            null
        }
    }
}
