/*
 * Declares the operations and event callbacks for chat: creating, sending, updating and deleting
 * messages, loading and changing conversations, and reacting to delivery, read, typing, group,
 * transfer and login events. Implementations receive events such as onMessage, onStatusChanged or
 * onTransferIdCreated and answer queries such as getMessages and getUnreadCount; the interface
 * sets no calling order.
 */
package com.zalrebex.zangi.core.services.impl

import android.content.Context
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.ZangiMessage

interface ChatEventHandler {
    fun createMessage(textMsg: String, number: String, name: String, isIncoming: Boolean, attrs: MutableMap<String, Int>, quotedMessage: ZangiMessage?, isOnline: Boolean): ZangiMessage
    fun createOutgoingMessage(number: String, isOutgoing: Boolean, text: String, quoted: ZangiMessage?): ZangiMessage
    fun getCurrentConversation(): Conversation?
    fun getMessageById(messageId: String): ZangiMessage?
    fun getMessages(number: String, offSet: Int, pageSize: Int, lastId: Long?): List<ZangiMessage?>?
    fun onRegistrationEvent(registrationEvent: RegistrationEventArgs)
    fun updateConversation(conversation: Conversation)
    /**
     * The result arrives through the callback as a String rather than a return value.
     */
    fun sendTextMessage(conversation: Conversation, msg: CharSequence, callback: (String) -> Unit)
    fun setConversationDraft(conversation: Conversation, msg: String)
    fun onInstantMessage(instantMessage: InstantMessage)
    /**
     * The message may be null here, unlike in most other callbacks.
     */
    fun onMessage(message: ZangiMessage?)
    fun replaceMessage(message: ZangiMessage, newMessage: ZangiMessage)
    fun processAttachment(message: ZangiMessage, path: String, context: Context, quoted: ZangiMessage?)
    /**
     * Progress comes as an Int together with a ChatMessageService.TransferState and the id of the
     * affected message.
     */
    fun onStatusChanged(status: ChatMessageService.TransferState, progress: Int, msgId: String)
    fun deleteConversation(uid: String)
    fun setChatMembers(groupId: String?, members: List<ChatMember>)
    fun onContactUpdated(number: String, uid: String, status: String)
    fun updateMessageStatus(jid: String, msgId: String, from: String, status: Int)
    fun onMessageDelivered(delivered: Boolean, message: ZangiMessage)
    fun markMessageRead(succes: Boolean, message: ZangiMessage)
    fun onLoginResult(isSuccess: Boolean, uid: String, status: Int)
    fun getUnreadCount(uid: String): Int
    fun clearConversation(uid: String)
    fun onMessageFailed(message: ZangiMessage)
    fun getConversation(uid: String): Conversation
    fun onTypingStarted(uid: String)
    fun updateMessage(message: ZangiMessage)
    fun clearHistory()
    fun deleteMessage(message: ZangiMessage)
    fun onMessageReceived(message: ZangiMessage?)
    fun markConversationRead(uid: String)
    fun resendMessage(message: ZangiMessage)
    fun onGroupEvent(conversation: Conversation, action: String)
    fun onMessageDeleted(msgId: String)
    fun onMessageStatusChanged(message: ZangiMessage)
    /**
     * The jid and repId may be null; msgId and the transferId link a message to its file transfer.
     */
    fun onTransferIdCreated(jid: String?, msgId: String, repId: String?, transferId: Int)
    fun refreshMessage(message: ZangiMessage)
    /**
     * Carries the old and new ids so stored references to a message can be switched over.
     */
    fun onMessageIdChanged(jid: String?, oldId: String, newId: String)
    fun onDownloadNotAllowed()
    fun onFileSizeExceeded()
}
