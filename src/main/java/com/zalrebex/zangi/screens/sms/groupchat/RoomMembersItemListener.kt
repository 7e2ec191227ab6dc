package com.zalrebex.zangi.screens.sms.groupchat

/**
 * Receives a click on a member row together with its position.
 */
interface RoomMembersItemListener {
    fun onItemClicked(position: Int, item: RoomMembersAdapterItem)
}
