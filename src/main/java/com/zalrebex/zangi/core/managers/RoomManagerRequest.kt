package com.zalrebex.zangi.core.managers

/**
 * A group request waiting for the server's answer. createTime is in seconds, as RoomManager's
 * time-out check compares it.
 */
class RoomManagerRequest(val id: Long, val type: GroupCommand, val json: String, val number: String?, val isDleteHistory: Boolean) {
    val createTime: Long = System.currentTimeMillis() / 1000
}
