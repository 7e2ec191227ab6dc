/*
 * Holds one member entry's fields and defines how entries are ordered through compareTo.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.utils.UserSettings

data class RoomMembersItemInfo(
        private val source: Any,
        val role: MemberRole,
        val memberJid: String,
        val displayName: CharSequence,
        val type: String,
        var isAdmin: Boolean,
        var inProgress: Boolean,
        var isEnabled: Boolean
): Comparable<RoomMembersItemInfo> {

    // Empty numbers first, then the current user, then the owner, then by role and name
    override fun compareTo(other: RoomMembersItemInfo): Int {
        if (this.memberJid == "") return -1
        if (other.memberJid == "") return 1
        // The current user is checked before the owner, so if this is the current user and other
        // is the owner, the result is -1 and the current user comes first.
        if (this.memberJid == UserSettings.NetworkStateHolder.getCurrentUserNumber()) return -1
        if (other.memberJid == UserSettings.NetworkStateHolder.getCurrentUserNumber()) return 1
        if (role == MemberRole.OWNER) return -1
        if (other.role == MemberRole.OWNER) return 1
        // Roles are compared by MemberRole's natural order.
        if (role < other.role) return -1
        if (role > other.role) return 1
        // String comparison is case-sensitive, so "Bob" sorts before "alice".
        return displayName.toString().compareTo(other.displayName.toString())
    }
}
