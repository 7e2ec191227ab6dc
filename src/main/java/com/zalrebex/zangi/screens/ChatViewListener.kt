/*
 * Declares the callbacks a chat screen receives: registration events, conversation and message
 * changes, message transfer progress, dialog and error requests, title changes, view reset and
 * screen closing.
 */
package com.zalrebex.zangi.screens

import android.content.Context

import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatMessageService

interface ChatViewListener {
    /**
     * Nullable, so callers must handle a null context.
     */
    fun getContext(): Context?

    fun onRegistrationEvent(args: RegistrationEventArgs)
    fun onConversationUpdated(conversation: Conversation, action: String)
    fun onInstantMessage(message: InstantMessage)
    fun onMessageReceived(message: ZangiMessage)
    /**
     * The status arrives as a plain String next to the message; its allowed values are not fixed
     * by this interface.
     */
    fun onMessageStatusChanged(message: ZangiMessage, status: String)
    fun onError(error: String)
    fun onDialogRequested(title: String?, message: String?, tag: String?)
    /**
     * Same as onDialogRequested, plus an Int id that callers can use to tell dialogs apart.
     */
    fun onDialogRequestedWithId(title: String?, message: String?, tag: String?, id: Int)
    fun onMessageSent(isDelayed: Boolean, message: ZangiMessage?)
    /**
     * Reports a transfer state and an Int progress value for the message identified by messageId.
     */
    fun onServiceResult(state: ChatMessageService.TransferState, progress: Int, messageId: String)
    fun onViewReset()
    fun onMessageDelivered(message: ZangiMessage)
    fun onMessageFailed(message: ZangiMessage, chat: String?)
    fun onMessageRead(message: ZangiMessage)
    fun onTitleChanged(title: String)
    fun onMessageDeleted(message: ZangiMessage)
    fun onScreenClosed()
}
