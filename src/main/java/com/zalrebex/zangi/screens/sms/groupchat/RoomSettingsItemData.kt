/*
 * Mutable row state for a settings entry; equality is instance identity because it is not a data
 * class.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import com.zalrebex.zangi.core.managers.GroupCommand

class RoomSettingsItemData(
        val title: String,
        var description: String,
        val hasDivider: Boolean,
        val command: GroupCommand,
        var isPending: Boolean = false,
        var isEnabled: Boolean = true
)
