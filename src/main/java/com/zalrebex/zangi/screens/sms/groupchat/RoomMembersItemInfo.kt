package com.zalrebex.zangi.screens.sms.groupchat

import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.utils.UserSettings

data class RoomMembersItemInfo(
        private val source: Any,
        val role: MemberRole,
        val number: String,
        val name: CharSequence,
        val type: String,
        var isChecked: Boolean,
        var isLoading: Boolean,
        var isEnabled: Boolean
): Comparable<RoomMembersItemInfo> {

    // Empty numbers first, then the current user, then the owner, then by role and name
    override fun compareTo(other: RoomMembersItemInfo): Int {
        // An empty number outranks everything, even the current user.
        if (this.number == "") return -1
        if (other.number == "") return 1
        if (this.number == UserSettings.NetworkStateHolder.getCurrentUserNumber()) return -1
        if (other.number == UserSettings.NetworkStateHolder.getCurrentUserNumber()) return 1
        if (role == MemberRole.OWNER) return -1
        if (other.role == MemberRole.OWNER) return 1
        // Other roles use MemberRole's own ordering; ties fall back to a case-sensitive name
        // comparison.
        if (role < other.role) return -1
        if (role > other.role) return 1
        return name.toString().compareTo(other.name.toString())
    }
}
