package com.zalrebex.zangi.core.services.impl

import com.atomcall.atom.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.model.sms.ZangiMessage

/**
 * The messaging service's hook for incoming messages: a chat that is open on screen takes its
 * messages as seen at once; any other message is announced with a notification.
 */
internal class MessageNotifier(private val service: ChatMessageService) : MessageEventListener {

    override fun onMessageIdChanged(oldId: Long?) {
    }

    override fun onNotification(msgNotification: MsgNotification, msg: ZangiMessage) {
        if (!isHandled(msg.chat)) {
            NotificationHelper.getInstance().showMessageNotification(R.drawable.join_icon_notification, msgNotification)
        }
    }

    override fun onReset() {
        NotificationHelper.getInstance().cancelMessageNotification()
    }

    override fun isHandled(messageID: String): Boolean {
        val open = service.currentConversation ?: return false
        return !NotificationHelper.getInstance().isInBackground && open.conversationJid == messageID
    }

    override fun onRemoved(messageID: String) {
        service.dataCache?.remove(messageID)
    }
}
