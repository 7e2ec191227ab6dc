/*
 * Callback for a room member being selected and for loading state changes.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface RoomMembersListener {

    fun onItemSelected(position: Int, item: RoomMembersItemInfo)

    fun onLoadingChanged(value: Boolean)

}
