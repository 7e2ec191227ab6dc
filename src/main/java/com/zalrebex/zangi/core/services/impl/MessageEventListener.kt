/*
 * Declares module-internal callbacks for message events: id changes, notifications, reset and
 * removal, plus an isHandled query by message id.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.model.sms.ZangiMessage

internal interface MessageEventListener {
    fun onMessageIdChanged(oldId: Long?)
    fun onNotification(msgNotification: MsgNotification, msg: ZangiMessage)
    fun onReset()
    fun isHandled(messageID: String): Boolean
    fun onRemoved(messageID: String)
}
