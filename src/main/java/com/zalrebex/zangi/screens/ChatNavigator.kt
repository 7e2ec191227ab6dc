package com.zalrebex.zangi.screens

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.endtoend.enums.CryptType
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.managers.ChatDrawables
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.sms.ChatFragment
import com.zalrebex.zangi.screens.sms.ForwardMessageFragment
import com.zalrebex.zangi.screens.utils.BaseImageLoader
import java.lang.ref.WeakReference

/**
 * Opens chats and knows the one on screen. A chat is a ChatFragment added to its host activity:
 * HomeActivity's container on a phone, or EmptyActivity when no host is alive (a notification, a
 * share). The conversation presenter that the messaging service reports to is registered here.
 */
class ChatNavigator {

    companion object Navigator {
        private const val TAG = "ChatNavigator"
        private const val FRAGMENT_TAG = "ChatFragment"

        private val presenter = ConversationPresenter()

        /**
         * A conversation handed to a host activity that is about to be created: EmptyActivity
         * opens it and clears it.
         */
        var conversation: Conversation? = null

        private var currentConversation: Conversation? = null
        private var chatFragmentReference: WeakReference<ChatFragment>? = null
        private var activityReference: WeakReference<FragmentActivity>? = null
        private var selectedMessage: ZangiMessage? = null

        var forwardFragmentReference: WeakReference<ForwardMessageFragment>? = null
        var contactInfoActivity: WeakReference<Activity>? = null
        var groupMembersActivity: WeakReference<Activity>? = null
        var fileGalleryActivity: WeakReference<Activity>? = null
        var mapLocationPicker: WeakReference<Activity>? = null

        /**
         * The view a screen opened from the chat animates from (the toolbar title for contact info).
         */
        var transitionSource: View? = null

        var openedFromVideoCall = false
        var openedFromGroupInfo = false
        var fromShare = false
        var navigated = false

        /**
         * Set when the messages of the open chat changed behind it (a delete in the gallery, a
         * cleared media list); the chat reloads them when it shows again.
         */
        var needsRefresh = false

        /**
         * While set, the chat keeps its selection through deletes (a forward of the selection is
         * in progress).
         */
        var isSelectionLocked = false

        var selectedCount = 0
            set(value) {
                field = value
                getChatFragmentReference()?.get()?.updateSelectionBar()
            }

        /**
         * False while the selection holds media, which can't be copied or edited.
         */
        var isEditEnabled = true
            set(value) {
                field = value
                getChatFragmentReference()?.get()?.updateSelectionBar()
            }

        /**
         * True when the selection is one sent group message whose read status can be shown.
         */
        var isEditAllowed = false
            set(value) {
                field = value
                getChatFragmentReference()?.get()?.updateSelectionBar()
            }

        /**
         * Registers the presenter with the messaging service, so incoming messages, receipts and
         * typing reach the chat on screen.
         */
        fun prepare() {
            ZangiEngine.getInstance().messagingService.setIdListener(presenter)
        }

        fun getPresenter(): ConversationPresenter = presenter

        /**
         * Builds the status ticks every sent bubble draws, so the first chat opens without decoding
         * them.
         */
        fun preload() {
            ChatDrawables.serverDeliveredBitmap
            ChatDrawables.userDeliveredBitmap
            ChatDrawables.seenBitmap
        }

        fun getChatFragmentReference(): WeakReference<ChatFragment>? = chatFragmentReference

        fun setChatFragmentReference(reference: WeakReference<ChatFragment>?) {
            chatFragmentReference = reference
            if (reference == null) {
                currentConversation = null
            }
        }

        fun getActivityReference(): WeakReference<FragmentActivity>? = activityReference

        fun getConversationScreenRef(): WeakReference<ConversationScreen>? {
            val screen = chatFragmentReference?.get()?.conversationScreen ?: return null
            return WeakReference(screen)
        }

        fun getCurrentConversation(): Conversation? {
            return chatFragmentReference?.get()?.conversation ?: currentConversation
        }

        fun getOpenedChatJid(): String? = getCurrentConversation()?.conversationJid

        fun isOpenedChat(jid: String?): Boolean = jid != null && isChatOpen() && jid == getOpenedChatJid()

        /**
         * A chat is open when its fragment is added to a live activity.
         */
        fun isChatOpen(): Boolean {
            val fragment = chatFragmentReference?.get() ?: return false
            return fragment.isAdded && !fragment.isRemoving
        }

        fun getSelectedMessage(): ZangiMessage? = selectedMessage

        /**
         * The message the next message sent from the chat answers.
         */
        fun setSelectedMessage(message: ZangiMessage?) {
            selectedMessage = message
        }

        fun getCryptType(): CryptType {
            return if (getCurrentConversation()?.isPersonal() == true) CryptType.DO_NOT_ENCRYPT else CryptType.NEED_TO_ENCRYPT
        }

        fun isVoicePlaybackAllowed(): Boolean = !AvSession.hasActiveSession()

        /**
         * Opens the conversation in the activity's container. Without an activity, EmptyActivity
         * is started and opens it.
         */
        @JvmOverloads
        fun openConversation(conv: Conversation?, activity: FragmentActivity?, containerId: Int?, messageId: Long?, animate: Boolean = false, navigated: Boolean = false) {
            if (AppConstants.isNewChatOpening) {
                // A new chat from home starts with whom it is for: one contact picked opens their chat, several make a group.
                AppConstants.isNewChatOpening = false
                NotificationHelper.getInstance().audioPlayer.showFragment(ContactsFragment::class.java,
                        Intent().putExtra("FOR_WHICH_SCREEN", ContactsFragment.ContactsScreenType.SINGLE_CHAT), null, false)
                return
            }
            val c = conv ?: Conversation().apply { isNew = true }
            this.navigated = navigated
            if (activity == null || containerId == null || activity.isFinishing) {
                conversation = c
                val intent = Intent(MainApplication.getMainContext(), EmptyActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                MainApplication.getMainContext().startActivity(intent)
                return
            }
            currentConversation = c
            activityReference = WeakReference(activity)
            val manager = activity.supportFragmentManager
            val shown = chatFragmentReference?.get()
            if (shown != null && shown.activity === activity && shown.isAdded) {
                shown.openConversation(c, messageId)
                return
            }
            val fragment = ChatFragment()
            fragment.conversation = c
            fragment.scrollToMessageId = messageId
            chatFragmentReference = WeakReference(fragment)
            val transaction = manager.beginTransaction()
            if (animate) {
                transaction.setCustomAnimations(com.atomcall.atom.R.anim.to_top_short, com.atomcall.atom.R.anim.to_out_short)
            }
            transaction.add(containerId, fragment, FRAGMENT_TAG).commitAllowingStateLoss()
            Logger.debug(TAG, "open chat " + c.conversationJid)
        }

        /**
         * Opens the chat with jid; a chat that has no conversation yet is made for it.
         */
        @JvmOverloads
        fun openChat(jid: String?, activity: FragmentActivity?, isGroup: Boolean, number: String?, name: String?, containerId: Int?, fromVideoCall: Boolean = false) {
            openedFromVideoCall = fromVideoCall || openedFromVideoCall
            if (jid == null) {
                openChat(null as Conversation?, activity, containerId)
                return
            }
            var conv = ZangiEngine.getInstance().storageService.getConversation(jid)
            if (conv == null) {
                conv = Conversation()
                conv.isGroup = isGroup
                if (isGroup) {
                    conv.conversationJid = jid
                } else {
                    conv.createSingleChat(jid)
                }
                conv.displayNumber = number
                conv.conversationName = name
            }
            openConversation(conv, activity, containerId, null)
        }

        fun openChat(conv: Conversation?, activity: FragmentActivity?, containerId: Int?) {
            openConversation(conv, activity, containerId, null)
        }

        fun openChat(intent: Intent, activity: FragmentActivity?, containerId: Int?) {
            openFromBundle(intent.extras, activity, containerId)
        }

        /**
         * The bundle carries the chat's jid under c_jid, and may carry the id of a message to
         * scroll to.
         */
        fun openFromBundle(bundle: Bundle?, activity: FragmentActivity?, containerId: Int?) {
            val jid = bundle?.getString("com.atomcall.atom.c_jid")
            if (jid == null) {
                openChat(null as Conversation?, activity, containerId)
                return
            }
            val isGroup = bundle.getBoolean("com.atomcall.atom.c_is_group", false)
            val messageId = if (bundle.containsKey("com.atomcall.atom.msg_row_id")) bundle.getLong("com.atomcall.atom.msg_row_id") else null
            var conv = ZangiEngine.getInstance().storageService.getConversation(jid)
            if (conv == null) {
                openChat(jid, activity, isGroup, null, null, containerId)
                return
            }
            openConversation(conv, activity, containerId, messageId)
        }

        /**
         * Forgets the flags of how the last chat was opened, before another one opens.
         */
        fun resetState() {
            openedFromVideoCall = false
            openedFromGroupInfo = false
            fromShare = false
            navigated = false
            selectedMessage = null
        }

        /**
         * Sends copies of the messages to jid. Files are sent again from their local copy.
         */
        fun forwardMessages(jid: String, messages: List<ZangiMessage>, isGroup: Boolean) {
            val service = ZangiEngine.getInstance().messagingService
            val list = ArrayList(messages)
            MainApplication.mainExecutor.execute {
                var time = System.currentTimeMillis()
                for (message in list) {
                    val copy = ZangiMessage()
                    copy.to = jid
                    copy.chat = jid
                    copy.from = PhoneUtils.getCurrentNumber()
                    copy.isPersonal = jid == PhoneUtils.getCurrentNumber()
                    copy.isIncoming = false
                    copy.isGroup = isGroup
                    copy.setMsgTypeByInt(message.msgTypeOrdinal)
                    copy.msg = message.msg
                    copy.msgInfo = message.msgInfo
                    copy.fileDescription = message.fileDescription
                    copy.fileRemotePath = message.fileRemotePath
                    copy.ext = message.ext
                    copy.extra = message.extra
                    copy.aspectRatio = message.aspectRatio
                    copy.byteData = message.byteData
                    copy.time = time
                    copy.msgId = "msgId$time"
                    time++
                    if (message.isFileMessage) {
                        copy.filePath = message.filePath
                        service.sendFile(copy, null)
                    } else {
                        service.encryptMessage(copy, CryptType.NEED_TO_ENCRYPT)
                        if (!copy.isPersonal) {
                            service.sendMessagePacket(copy)
                        }
                        service.onMessageUpdated(copy)
                    }
                }
            }
        }

        /**
         * Redraws the open chat after its contact changed (a name saved from the chat).
         */
        fun refresh() {
            chatFragmentReference?.get()?.refreshTitle()
        }

        fun updateDefaultBackground() {
            chatFragmentReference?.get()?.applyBackground()
        }

        fun onConversationBackgroundChanged(conv: Conversation, path: String?) {
            val fragment = chatFragmentReference?.get() ?: return
            if (fragment.conversation?.conversationJid == conv.conversationJid) {
                if (path != null) {
                    fragment.conversation?.backgroundPath = path
                }
                fragment.applyBackground()
            }
        }

        /**
         * Custom pictures are saved under one name per chat, so the bitmap cached for the old one
         * is dropped.
         */
        fun releaseOldBackground(oldPath: String?, jid: String?) {
            if (oldPath.isNullOrEmpty()) return
            BaseImageLoader.getInstance().remove(oldPath)
            Logger.debug(TAG, "released background of $jid")
        }
    }
}
