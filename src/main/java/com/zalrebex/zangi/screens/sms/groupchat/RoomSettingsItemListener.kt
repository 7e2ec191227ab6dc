/*
 * Callback that receives the settings row data that was clicked.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface RoomSettingsItemListener {
    fun onItemClick(item: RoomSettingsItemData)
}
