/*
 * Bridges chat events from the messaging core to a chat screen, and screen requests back to
 * storage and messaging services. Most callbacks forward to the ChatViewListener held weakly in
 * view, so nothing reaches a screen until setView has been called and the listener is still alive.
 * Navigator's current or opened conversation decides whether an event touches the visible chat or
 * only plays a sound or updates data. Draft text is saved on the application executor, and its
 * callback is then posted to the main handler.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatEventHandler
import com.zalrebex.zangi.core.services.impl.ChatMessageService
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.screens.ChatNavigator.Navigator
import com.zalrebex.zangi.screens.utils.BaseImageLoader
import com.zalrebex.zangi.utils.ClockUtils
import java.lang.ref.WeakReference
import java.util.Date

class ConversationPresenter : ChatEventHandler {
    /**
     * Weak so the presenter never keeps a screen alive; every forward goes through view?.get(), so
     * events are dropped silently before setView or after the listener is collected.
     */
    private var view: WeakReference<ChatViewListener>? = null
    private var logTag = "ConversationPresenter"

    override fun deleteConversation(conversationJid: String) {
        view?.get()?.onError(conversationJid)
    }

    override fun clearHistory() {
        view?.get()?.onViewReset()
    }

    override fun updateMessage(message: ZangiMessage) {
        view?.get()?.onMessageRead(message)
    }

    override fun clearConversation(msgId: String) {
        view?.get()?.onTitleChanged(msgId)
    }

    override fun getConversation(number: String): Conversation {
        return BaseScreenFragment.getContactRepository().getConversation(number)
    }

    override fun markConversationRead(conversationJid: String) {
        ZangiEngine.getInstance().storageService.markChatAsRead(conversationJid)
    }

    /**
     * Seen receipts go out only when jid is the chat Navigator reports as open; typing in any
     * other chat changes nothing.
     */
    override fun onTypingStarted(jid: String) {
        val isSameUser = Navigator.isOpenedChat(jid)
        if (isSameUser) {
            BaseScreenFragment.getMessagingService().sendSeenReceipts(jid, false)
            Logger.info(logTag, "sendMessagesSeen")
        }
    }

    override fun onMessage(message: ZangiMessage?) {
        if (message != null) {
            view?.get()?.onMessageFailed(message, message.chat)
        } else {
            Logger.error(logTag, "updateConversationWithMessage -> message is null")
        }
    }

    override fun deleteMessage(messageRecived: ZangiMessage) {
        if (messageRecived != null) {
            Logger.info(logTag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!messageRecived=" + messageRecived.msgId)
        } else {
            Logger.error(logTag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!messageRecived = is Null")
        }
        val zangiMessage = messageRecived ?: return
        // The view is told only when the current conversation exists, is not new and has the
        // message's chat as its jid; otherwise a receive sound plays, and only if the chat sound
        // setting is on, which defaults to off.
        Navigator.getCurrentConversation().also {
            if (it != null && !it.isNew && it.conversationJid == zangiMessage.chat) {
                Logger.info(logTag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!messageRecived conversation dont know =" + zangiMessage.msgId)
                view?.get()?.onMessageDelivered(zangiMessage)
            } else {
                Logger.info(logTag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!messageRecived conversation not opened=" + zangiMessage.msgId)
                if (BaseScreenFragment.getSettingsStore().getBoolean(AppConstants.chatSettingsSoundKey, false)) {
                    ZangiEngine.getInstance().soundService.playSound(R.raw.receive_message)
                }
            }
        }
        // While a call routes the media, the update is flagged as pending instead of being
        // dropped.
        if (AvSession.hasActiveSession()) {
            // Set whichever branch above ran, so an active session always marks the chat for
            // refresh.
            Navigator.needsRefresh = true
        }
    }

    override fun getCurrentConversation(): Conversation? {
        return Navigator.getCurrentConversation()
    }

    override fun onMessageFailed(message: ZangiMessage) {
        // When no conversation is current, the safe call yields null and the comparison with
        // message.chat decides whether the view hears of it.
        val conversation = Navigator.getCurrentConversation()
        if (conversation?.conversationJid == message.chat) {
            view?.get()?.onMessageDeleted(message)
        }
        if (AvSession.hasActiveSession()) {
            Navigator.needsRefresh = true
        }
    }

    override fun onMessageReceived(message: ZangiMessage?) {
        message?.let { view?.get()?.onMessageReceived(it) }
    }

    override fun resendMessage(message: ZangiMessage) {
        if (message != null) {
            view?.get()?.onMessageStatusChanged(message, message.chat)
        } else {
            Logger.error(logTag, "updateConversationWithMessage -> message is null")
        }
    }

    override fun getMessageById(id: String): ZangiMessage? {
        return ZangiEngine.getInstance().storageService.getMessageById(id)
    }

    override fun onContactUpdated(messageId: String, msgId1: String, msgId2: String) {
        view?.get()?.onDialogRequested(messageId, msgId1, msgId2)
    }

    override fun onRegistrationEvent(args: RegistrationEventArgs) {
        view?.get()?.onRegistrationEvent(args)
    }

    override fun onStatusChanged(state: ChatMessageService.TransferState, progress: Int, msgId: String) {
        view?.get()?.onServiceResult(state, progress, msgId)
    }

    override fun updateMessageStatus(conversationId: String, msgId: String, msgStatus: String, percent: Int) {
        view?.get()?.onDialogRequestedWithId(conversationId, msgId, msgStatus, percent)
    }

    override fun setConversationDraft(conversation: Conversation, action: String) {
        view?.get()?.onConversationUpdated(conversation, action)
    }

    override fun onInstantMessage(onlineStatus: InstantMessage) {
        val gregorianCalendar = java.util.GregorianCalendar()
        // lastActivity is taken as seconds and scaled to milliseconds, so 90 puts the date 90000
        // ms before now.
        gregorianCalendar.time = Date(System.currentTimeMillis() - onlineStatus.lastActivity * 1000)
        // The context comes from the view and is null once the listener is gone; the formatted
        // text is stored on the message before it is forwarded.
        onlineStatus.lastActivitiDate = ClockUtils.formatDate(view?.get()?.getContext(), gregorianCalendar, false)
        view?.get()?.onInstantMessage(onlineStatus)
    }

    override fun onMessageDelivered(success: Boolean, message: ZangiMessage) {
        view?.get()?.onMessageSent(success, message)
    }

    override fun getUnreadCount(conversationJid: String): Int {
        conversationJid?.let { return ZangiEngine.getInstance().storageService.getUnreadCount(it) }
        return 0
    }

    fun setView(view: WeakReference<ChatViewListener>?) {
        this.view = view
    }

    fun getLogTag(): String {
        return this.logTag
    }

    override fun onLoginResult(logged: Boolean, conversationJid: String, code: Int) {
        if (logged) BaseScreenFragment.getMessagingService().requestOnlineStatus(conversationJid)
    }

    override fun createOutgoingMessage(location: String, isGrSmsChat: Boolean, msg: String, replayTo: ZangiMessage?): ZangiMessage {
        // location is passed in the conversation slot, with no global id, not incoming and no
        // pending files.
        return BaseScreenFragment.getMessagingService().createOutgoingMessage(location, msg, null, false, null, replayTo, isGrSmsChat)
    }

    override fun createMessage(conversationJid: String, text: String, globalId: String, isIncoming: Boolean, pendingFilesMimeType: MutableMap<String, Int>, replayTo: ZangiMessage?, isGrSmsChat: Boolean): ZangiMessage {
        return BaseScreenFragment.getMessagingService().createOutgoingMessage(conversationJid, text, globalId, isIncoming, pendingFilesMimeType, replayTo, isGrSmsChat)
    }

    override fun sendTextMessage(conversation: Conversation, msg: CharSequence, callback: (String) -> Unit) {
        // Runs off the main thread, and the same conversation is both the source compared against
        // and the target written.
        MainApplication.getExecutor().execute(SetIncompleteTextTask(conversation, msg, conversation, callback))
    }

    override fun getMessages(conversationJid: String, start: Int, end: Int, gls: Long?): List<ZangiMessage>? {
        conversationJid ?: return null
        // gls picks the repository overload; without it, only the start and end range bounds the
        // query.
        return if (gls == null) {
            BaseScreenFragment.getContactRepository().getMessages(conversationJid, start, end)
        } else {
            BaseScreenFragment.getContactRepository().getMessages(conversationJid, start, end, gls)
        }
    }

    override fun setChatMembers(jid: String?, chatMember: List<ChatMember>) {
        // Members are stored on the current conversation's group, and the view notified, only when
        // jid equals the opened chat's jid.
        if (Navigator.getOpenedChatJid() == jid) {
            this.getCurrentConversation()?.zangiGroup?.allMembers = chatMember
            view?.get()?.onScreenClosed()
        }
    }

    override fun updateConversation(conversation: Conversation) {
        ZangiEngine.getInstance().storageService.updateConversation(conversation)
    }

    override fun replaceMessage(message: ZangiMessage, msg: ZangiMessage) {
        BaseScreenFragment.getMessagingService().sendMediaMessage(message, msg)
    }

    override fun markMessageRead(isGrSmsChat: Boolean, message: ZangiMessage) {
        // A seen marker goes out only when isGrSmsChat is true; otherwise the call does nothing.
        if (isGrSmsChat) BaseScreenFragment.getMessagingService().sendSeen(message.chat, message.msgId)
    }

    override fun processAttachment(message: ZangiMessage, originalUri: String, context: Context, filesToSend: ZangiMessage?) {
        // Any cached thumbnail for originalUri is moved onto the message (read, then evicted from
        // the loader) before the file is sent.
        BaseImageLoader.getInstance().let {
            originalUri?.let { orUri ->
                message.cachedThumb = it.get(orUri)
                it.remove(orUri)
            }
        }
        BaseScreenFragment.getMessagingService().sendFile(message, filesToSend)
    }

    override fun onGroupEvent(conversation: Conversation, action: String) {
        view?.get()?.onConversationUpdated(conversation, action)
    }

    /**
     * A message this user deleted for everyone: the open chat shows it as deleted.
     */
    override fun onMessageDeleted(msgId: String) {
        // Goes through deleteMessage, so the same open-chat check, optional sound and refresh flag
        // apply; an id with no stored message does nothing.
        getMessageById(msgId)?.let { deleteMessage(it) }
    }

    override fun onMessageStatusChanged(message: ZangiMessage) {
        view?.get()?.onMessageStatusChanged(message, message.chat)
    }

    override fun onTransferIdCreated(jid: String?, msgId: String, repId: String?, transferId: Int) {
        view?.get()?.onDialogRequestedWithId(jid, msgId, repId, transferId)
    }

    override fun refreshMessage(message: ZangiMessage) {
        view?.get()?.onMessageRead(message)
    }

    override fun onMessageIdChanged(jid: String?, oldId: String, newId: String) {
        view?.get()?.onDialogRequested(jid, oldId, newId)
    }

    override fun onDownloadNotAllowed() {
        // The error text needs a context, so nothing is shown when the view or its context is
        // gone.
        view?.get()?.let { v -> v.getContext()?.let { v.onError(it.getString(R.string.download_not_allowed)) } }
    }

    override fun onFileSizeExceeded() {
        view?.get()?.let { v -> v.getContext()?.let { v.onError(it.getString(R.string.file_size_exceeded)) } }
    }

    /**
     * Persists a conversation's unsent draft text and announces the change, skipping all work when
     * the text is unchanged.
     */
    inner class SetIncompleteTextTask(
        private val conversation: Conversation?,
        private val sequence: CharSequence?,
        private val conversationToUpdate: Conversation?,
        private val callback: ((String) -> Unit)?
    ) : Runnable {
        override fun run() {
            val conv = conversation
            // A null conversation or an empty jid skips the save entirely.
            if (conv != null && !TextUtils.isEmpty(conv.conversationJid)) {
                // A null sequence is saved as "", so clearing the input still counts as a change
                // when the stored draft was non-empty.
                val str = sequence?.toString() ?: ""
                // Unchanged text does nothing; for example, a stored "hi" and a new "hi" trigger
                // no save, callback or event.
                if (!TextUtils.equals(conv.incompleteText, str)) {
                    conversationToUpdate?.incompleteText = str
                    Logger.debug(this@ConversationPresenter.logTag, "__setIncompleteText__  SET  jid = ${conv.conversationJid} setIncompleteText = $str")
                    BaseScreenFragment.getContactRepository().updateIncompleteText(conv.conversationFildId, str, conv.conversationJid)
                    // The callback is posted so that it runs on the main handler's thread; the
                    // event bus post follows right away on this thread.
                    MainApplication.mainHandler.post(NotifyJidTask())
                    val intent = Intent()
                    intent.putExtra("com.atomcall.atom.c_jid", conv.conversationJid)
                    NotificationCenter.EventBus.post(NotificationCenter.EventType.CONVERSATION_CHANGED, intent)
                }
            }
        }

        inner class NotifyJidTask : Runnable {
            override fun run() {
                // Posted only after run checked conversation for null, so the jid is present on
                // that path; the callback receives that jid.
                this@SetIncompleteTextTask.callback?.invoke(this@SetIncompleteTextTask.conversation?.conversationJid ?: throw NullPointerException())
            }
        }
    }
}
