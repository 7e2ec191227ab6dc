/*
 * Binds one row of a per-conversation storage-size list. Until a ConversationSize arrives, the row
 * shows a progress bar. After that it shows the formatted total and the conversation's name and
 * avatar. The conversation comes from the shared map keyed by jid, or from the storage service
 * when the map has no entry for it.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.TextMeasureUtils

class CacheViewHolder(itemView: CacheItemView
                      , private val conversations: HashMap<String, Conversation>?) : android.support.v7.widget.RecyclerView.ViewHolder(itemView) {

    private val avatarView: AvatarImageView? = itemView.avatar
    private val userNameView: TextView? = itemView.userName
    private val cacheSizeView: SimpleTextView? = itemView.cacheSize
    private val progressBar: ProgressBar? = itemView.progress
    private val groupIconView: AvatarImageView? = itemView.groupIcon

    /**
     * A null size means the total is not ready yet, so the size text is hidden and the spinner
     * shown; a later call with a value swaps them back.
     */
    fun bindCacheSize(context: Context, size: ConversationSize?) {
        if (size == null) {
            cacheSizeView?.visibility = View.GONE
            progressBar?.visibility = View.VISIBLE
        } else {
            cacheSizeView?.visibility = View.VISIBLE
            progressBar?.visibility = View.GONE
            cacheSizeView?.setText(PhoneUtils.formatFileSize(size.total))

            // The map must be non-null once a size is present; a conversation fetched from storage
            // is used for this bind only.
            if (conversations!![size.jid] == null) {
                val conversation = ZangiEngine.getInstance().storageService.getConversation(size.jid)
                loadConversation(context, conversation, avatarView, userNameView, groupIconView)
            } else {
                loadConversation(context, conversations[size.jid], avatarView, userNameView, groupIconView)
            }
        }
    }

    fun loadConversation(context: Context?, conversation: Conversation?, avatarView: AvatarImageView?, userNameView: TextView?, groupIconView: AvatarImageView?) {
        val displayUsername = TextMeasureUtils.getConversationDisplayName(context, conversation)
        userNameView?.text = (displayUsername)
        // Null and system conversations get the app icon. Otherwise a contact found by display
        // number supplies the avatar and is cached on the conversation; without a contact, the
        // group flag decides the icon and the avatar style.
        if (conversation != null && (!conversation.isSystemMessage)) {
            val contact = ZangiEngine.getInstance().contactService.getContactByNumber(conversation.displayNumber)
            if (contact != null) {
                this.avatarView?.loadAvatar(contact.extId)
                AvatarUtils.showGroupIcon(groupIconView, false)
                conversation.zangiContact = contact
            } else if (conversation.isGroup) {
                AvatarUtils.showGroupIcon(groupIconView, true)
                this.avatarView?.loadAvatar(conversation.displayNumber, true)
            } else {
                AvatarUtils.showGroupIcon(groupIconView, false)
                this.avatarView?.loadAvatar(conversation.displayNumber, false)
            }
        } else {
            AvatarUtils.showGroupIcon(groupIconView, false)
            avatarView?.setImageResource(R.drawable.zangi_icon)
        }
    }
}
