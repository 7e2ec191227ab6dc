/*
 * Callback through which a RoomSettingsAdapterItem reports its own click.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface ItemClickListener {
    fun onItemClicked(item: RoomSettingsAdapterItem)
}
