package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.model.sms.Conversation

/**
 * A screen model registered with RoomManager; it hears about the current group and about the
 * answers to, or the time-outs of, its pending requests.
 */
interface RoomModel {

    fun destroy() {}

    fun infoChanged(conversation: Conversation)

    fun onMembersChanged() {}

    fun rollChanged(jid: String) {}

    fun requestResponce(command: GroupCommand, conversation: Conversation, number: String?)

    fun requestFaild(command: GroupCommand, jid: String, number: String?)
}
