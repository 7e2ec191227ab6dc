/*
 * Builds one cell of a horizontal list: a single 30dp avatar image for a forward target, which is
 * either a conversation or a bare contact. `configureItem` stores the cell's position and picks
 * the image source. A conversation goes through `fillChatContact`, which chooses the image by chat
 * kind and caches the display name on the conversation. A bare contact gets an image key built
 * from its picture suffix or first number. Taps on the avatar report the stored position to a
 * weakly held delegate, so `configureItem` must run before clicks carry the right index.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.ForwardItemInfo
import com.zalrebex.zangi.utils.TextMeasureUtils
import com.zalrebex.zangi.utils.ThumbnailCache
import org.jetbrains.anko.wrapContent
import java.lang.ref.WeakReference

class ForwardHorizontalListItem(context: Context) : LinearLayout(context) {
    /**
     * Held weakly so the cell does not keep the listener alive; once the referent is cleared, taps
     * are silently dropped.
     */
    var delegate: WeakReference<ClickDelegate>? = null
    private lateinit var avatarImageView: ImageView
    /**
     * Index from the last `configureItem` call; stays 0 until the cell is configured.
     */
    private var position: Int = 0

    interface ClickDelegate {
        fun onAvatarClick(position: Int)
    }

    init {
        orientation = LinearLayout.VERTICAL
        // 44dp height matches the 30dp image plus its 7dp top and 7dp bottom margins (30 + 7 + 7 =
        // 44).
        layoutParams = LinearLayout.LayoutParams(wrapContent,
                dpToPx(44))
        createAvatarImageView()
    }

    private fun createAvatarImageView() {
        avatarImageView = ImageView(context)
        avatarImageView.id = com.atomcall.atom.R.id.avatar_icon
        avatarImageView.isClickable = false
        avatarImageView.isSaveEnabled = true
        avatarImageView.scaleType = ImageView.ScaleType.CENTER_CROP

        var layoutParams = LinearLayout.LayoutParams(dpToPx(30), dpToPx(30))
        layoutParams.leftMargin = dpToPx(6)
        layoutParams.rightMargin = dpToPx(6)
        layoutParams.topMargin = dpToPx(7)
        layoutParams.bottomMargin = dpToPx(7)
        layoutParams.gravity = Gravity.CENTER
        avatarImageView.layoutParams = layoutParams
        // The listener reads `position` at tap time, so rebinding the cell changes the reported
        // index without re-attaching the listener.
        avatarImageView.setOnClickListener {
            val d = delegate?.get()
            d?.onAvatarClick(position)
        }
        addView(avatarImageView)
    }

    /**
     * System-message chats skip image loading, so the view keeps whatever image it already had;
     * only the name caching at the end runs for them.
     */
    private fun fillChatContact(chat: Conversation) {
        if (!chat.isSystemMessage) {
            val storageService = ZangiEngine.getInstance().storageService
            // Looked up for every non-system chat, but only the non-personal, non-group branch
            // uses the result.
            val contact = storageService.getContactByNumber(chat.displayNumber)
            if (chat.isGroup) {
                val group = chat.zangiGroup
                ThumbnailCache.loadImage(context, avatarImageView, group?.filedUid, null,
                        true, com.atomcall.atom.R.drawable.group_chat_default_avatar)
            } else {
                if (chat.isPersonal()) {
                    val profileService =
                        ZangiEngine.getInstance().profileService
                    // Nothing to show until the profile is available
                    if (profileService.myProfile == null) {
                        // This early return also skips caching the conversation name below.
                        return
                    }
                    val number = chat.e164number
                    if (!TextUtils.isEmpty(number)) {
                        ThumbnailCache.loadImage(context, avatarImageView, number, null, false,
                                com.atomcall.atom.R.drawable.ic_default_contact_avatar)
                    } else {
                        avatarImageView.setImageResource(com.atomcall.atom.R.drawable.ic_default_contact_avatar)
                    }
                } else {
                    if (contact != null) {
                        val number = chat.e164number
                        if (!TextUtils.isEmpty(number)) {
                            ThumbnailCache.loadImage(context, avatarImageView, number, null,
                                    false, com.atomcall.atom.R.drawable.ic_default_contact_avatar)
                        } else {
                            avatarImageView.setImageResource(com.atomcall.atom.R.drawable.ic_default_contact_avatar)
                        }
                        // Attaches the looked-up contact to the conversation object, which mutates
                        // state shared with other users of that conversation.
                        chat.zangiContact = contact
                    } else {
                        // Unknown numbers load the same number-keyed image as known contacts; the
                        // only difference is that no contact gets attached.
                        val number = chat.e164number
                        if (!TextUtils.isEmpty(number)) {
                            ThumbnailCache.loadImage(context, avatarImageView, number, null,
                                    false, com.atomcall.atom.R.drawable.ic_default_contact_avatar)
                        } else {
                            avatarImageView.setImageResource(com.atomcall.atom.R.drawable.ic_default_contact_avatar)
                        }
                    }
                }
            }
        }
        // Computed only once; later binds reuse the cached name.
        if (chat.conversationName == null) {
            chat.conversationName = TextMeasureUtils.getConversationDisplayName(context, chat)
        }
    }

    fun configureItem(item: ForwardItemInfo, position: Int) {
        this.position = position
        val chat = item.conversation
        // If the item has neither a conversation nor a contact, nothing is loaded and a reused
        // cell keeps its previous avatar.
        if (chat == null) {
            val iContact = item.contact
            if (iContact != null) {
                // Avatar key: the profile picture suffix, otherwise the contact's first number
                var url: String? = null
                if (!TextUtils.isEmpty(iContact.ppUriSuffix)) {
                    url = iContact.ppUriSuffix
                } else {
                    val numbers = iContact.numbers
                    // Only the first number is considered, even if later numbers have usable
                    // values.
                    if (numbers != null && numbers.size > 0) {
                        val iNumber = numbers[0]
                        if (!TextUtils.isEmpty(iNumber.fullNumber)) {
                            url = iNumber.fullNumber
                        } else if (!TextUtils.isEmpty(iNumber.number)) {
                            // A bare local number is formatted with the current country code so it
                            // matches the key format of full numbers.
                            url = PhoneUtils.formatNumber(iNumber.number, PhoneUtils.getCountryCode(), true)
                        }
                    }
                }
                // `url` can still be null here when the contact has no suffix and no usable first
                // number; the contact name is passed to the cache alongside it.
                ThumbnailCache.loadImage(context, avatarImageView, url, iContact.name, false,
                        com.atomcall.atom.R.drawable.ic_default_contact_avatar, null)
            }
        } else {
            fillChatContact(chat)
        }
    }
}
