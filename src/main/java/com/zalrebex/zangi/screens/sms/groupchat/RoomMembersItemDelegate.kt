package com.zalrebex.zangi.screens.sms.groupchat

/**
 * Receives the new state of the all-admins switch.
 */
interface RoomMembersItemDelegate {
    fun onChanged(isChecked: Boolean)
}
