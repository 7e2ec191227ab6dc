package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.utils.Logger
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException

/**
 * The group requests RoomManager sends. requestId comes back in the server's answer, where
 * RoomManager matches it to the pending request; command is a GroupCommand ordinal, role a
 * MemberRole ordinal and state a MemberConfigeState ordinal.
 */
abstract class SendRoomRequestJson(val requestId: String, val roomUid: String) {

    /**
     * Serialization failures are logged and turn into a null result.
     */
    @JsonIgnore
    fun toJsonString(): String? {
        return try {
            ObjectMapper().writeValueAsString(this)
        } catch (e: IOException) {
            Logger.error(SendRoomRequestJson::class.java.canonicalName, e.message, e)
            null
        }
    }
}

class SendChangeRoomStateJson(requestId: String, roomUid: String, val command: Int, val role: Int) : SendRoomRequestJson(requestId, roomUid)

class SendChangeRoomMembersRoleJson(requestId: String, roomUid: String, val command: Int, val role: Int, val members: List<String>) : SendRoomRequestJson(requestId, roomUid)

class SendChangeRoomConfigurationJson(requestId: String, roomUid: String, val command: Int, val state: Int) : SendRoomRequestJson(requestId, roomUid)

/**
 * Hands the ownership to member and leaves the group; email is the new owner's e-mail.
 */
class SendChangeRoomAndLeaveJson(requestId: String, roomUid: String, val email: String, val member: String) : SendRoomRequestJson(requestId, roomUid)

class SendDeleteRoomJson(requestId: String, roomUid: String, val email: String) : SendRoomRequestJson(requestId, roomUid)
