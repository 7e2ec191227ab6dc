package com.zalrebex.zangi.utils

import android.content.Context
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseManager
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import java.util.Locale

/**
 * The text a message stands for in lists and notifications, the signed-in user's id, and the
 * conversation list with its search.
 */
object ChatMessageUtils {

    /**
     * Text messages and group events (whose text was composed when they arrived) give their text;
     * media give their kind, e.g. "Sticker message".
     */
    @JvmStatic
    fun getMessageText(context: Context?, message: ZangiMessage?): String? {
        message ?: return null
        val ctx = context ?: MainApplication.getContext()
        return when (message.msgType) {
            ZangiMessage.MessageType.IMAGE, ZangiMessage.MessageType.THUMB_IMAGE ->
                if (message.isGif) ctx.getString(R.string.gif_message) else ctx.getString(R.string.image_message)
            ZangiMessage.MessageType.VIDEO, ZangiMessage.MessageType.THUMB_VIDEO -> ctx.getString(R.string.videos)
            ZangiMessage.MessageType.VOICE -> ctx.getString(R.string.voice)
            ZangiMessage.MessageType.STICKER -> ctx.getString(R.string.sticker_message)
            ZangiMessage.MessageType.LOCATION -> ctx.getString(R.string.location_message)
            ZangiMessage.MessageType.FILE -> ctx.getString(R.string.file_title)
            ZangiMessage.MessageType.CONTACT, ZangiMessage.MessageType.OLD_CONTACT -> ctx.getString(R.string.contact_message)
            ZangiMessage.MessageType.DELETED_MSG -> ctx.getString(R.string.deleted_message_title_for_reply_messages)
            else -> message.msg
        }
    }

    @JvmStatic
    fun setMessageText(context: Context?, textView: TextView?, message: ZangiMessage?) {
        textView?.text = getMessageText(context, message) ?: ""
    }

    /** The signed-in user's id, as registration stored it. */
    @JvmStatic
    fun getIdentityUsername(): String? =
            ZangiEngine.getInstance().configurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null)

    /** The sender's contact name, else the profile name, else the email or number. */
    @JvmStatic
    fun getContactName(from: String?, email: String?): String {
        val key = if (from.isNullOrEmpty()) email else from
        if (key.isNullOrEmpty()) return ""
        ZangiEngine.getInstance().contactService.getContactByNumber(key)?.let { contact ->
            if (!contact.name.isNullOrEmpty()) return contact.name
        }
        return ProfileServiceImpl.getDisplayNameOrDefault(ZangiEngine.getInstance().profileService.getProfile(key), key)
    }

    /**
     * The stored conversations, pinned first then the latest, whose name, number or email contain
     * the query. For forwarding, system chats and groups the user is no longer in are left out.
     */
    @JvmStatic
    fun searchConversations(query: String?, forForward: Boolean): MutableList<Any> {
        val conversations = ZangiEngine.getInstance().storageService.getConversationsFromDb(DatabaseManager.getReadableDatabase(MainApplication.getContext()))
        val key = query?.trim()?.toLowerCase(Locale.getDefault()) ?: ""
        val me = getIdentityUsername()
        return conversations.filter { c ->
            val matches = key.isEmpty() || listOf(c.displayName, c.conversationName, c.displayNumber, c.displayEmail)
                    .any { it?.toLowerCase(Locale.getDefault())?.contains(key) == true }
            val canSend = !c.isSystemMessage && (c.zangiGroup == null || me == null || c.zangiGroup!!.containsMember(me))
            matches && (!forForward || canSend)
        }.sortedWith(compareByDescending<Conversation> { it.isPinned }.thenByDescending { if (it.isPinned) it.pinnedDate else it.lastUpdateDate })
                .toMutableList()
    }
}
