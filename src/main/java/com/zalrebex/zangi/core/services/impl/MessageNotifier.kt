package com.zalrebex.zangi.core.services.impl

import android.content.Intent
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PreferenceUtils

/**
 * The messaging service's hook for incoming messages: a chat that is open on screen takes its
 * messages as seen at once; any other message is announced with a notification, unless its chat
 * is muted.
 */
internal class MessageNotifier(private val service: ChatMessageService) : MessageEventListener {

    override fun onMessageIdChanged(oldId: Long?) {
    }

    override fun onNotification(msgNotification: MsgNotification, msg: ZangiMessage) {
        if (!isHandled(msg.chat) && NotificationHelper.getInstance().muteService.getMuteInfo(msg.chat) == null) {
            NotificationHelper.getInstance().showMessageNotification(R.drawable.join_icon_notification, msgNotification)
            showQuickChat(msg)
        }
    }

    /**
     * With the quick-chat setting on and the app in the background, an incoming message also
     * opens the quick reply popup (screens.sms.QuickChatActivity, named by class name so this
     * file does not depend on the screen).
     */
    private fun showQuickChat(msg: ZangiMessage) {
        if (!msg.isIncoming || !NotificationHelper.getInstance().isInBackground) return
        if (!PreferenceUtils.getBoolean(AppConstants.quickChatEnableKey, false)) return
        val context = MainApplication.getContext()
        val intent = Intent().setClassName(context, "com.zalrebex.zangi.screens.sms.QuickChatActivity")
        intent.putExtra("com.atomcall.atom.QUICK_SMS_VALUE", msg.msgId)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        try {
            context.startActivity(intent)
        } catch (e: RuntimeException) {
            // The popup is optional; the notification is already posted.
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
