package com.zalrebex.zangi.core.call

import android.content.Intent
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.utils.NotificationCenter

/**
 * The badge counters: missed calls, kept in the settings so that they outlive a restart, and
 * unread messages, counted in storage. A change of the unread messages is posted as
 * CONVERSATION_BADGES_CHANGED with an intent that names no chat, which the home screen's badge
 * follows.
 */
object AudioRouter {
    private const val MISSED_CALLS_KEY = "MISSED_CALLS_COUNT.com.beint.zangi.core.c.b"

    var missedCallsCount: Int
        get() = ZangiEngine.getInstance().configurationService.getInt(MISSED_CALLS_KEY, 0)
        set(count) {
            ZangiEngine.getInstance().configurationService.putInt(MISSED_CALLS_KEY, count, true)
        }

    val unreadMessagesCount: Int
        get() = ZangiEngine.getInstance().storageService.unreadCount

    fun refresh() {
        NotificationCenter.postNotification(NotificationCenter.EventType.CONVERSATION_BADGES_CHANGED, Intent())
    }

    fun onMessageReceived() {
        refresh()
    }

    /**
     * A chat that was read drops its message notification, which is posted under the jid's hash.
     */
    fun clearChat(jid: String?) {
        if (jid != null) {
            SystemServiceManager.getNotificationManager()?.cancel(jid.hashCode())
        }
    }
}
