package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.utils.NotificationCenter

/**
 * Who is typing now: the messaging service sets the typing object when a typing packet arrives,
 * and the chat list shows it on the row of its chat.
 */
object TypingManager {

    var typingObject: TypingObject? = null

    /**
     * Has the chat list rebound, so its rows show the current typing object.
     */
    fun notifyForTyping() {
        NotificationCenter.post(NotificationCenter.EventType.UPDATE_ALL_CONVERSATIONS, typingObject)
    }
}
