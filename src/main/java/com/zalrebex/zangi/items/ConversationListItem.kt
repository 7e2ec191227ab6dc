package com.zalrebex.zangi.items

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.mute.model.ConversationMute
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.FastDateTimeUtils
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.TextMeasureUtils
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.wrapContent

/**
 * A row of the chat list: the chat's avatar, name and last message (or who is typing), its date,
 * unread count, and mute and pin marks. A long press goes to the delegate; a selected row is
 * tinted until the list leaves selection mode.
 */
class ConversationListItem(context: Context) : LinearLayout(context) {

    interface ItemLongClickDelegate {
        fun onItemLongClick(item: ConversationListItem)
    }

    var delegate: ItemLongClickDelegate? = null
    var searchKey: String? = null
    var mTypingObjectInfo: TypingObject? = null
    var conversation: Conversation? = null
        private set

    private val avatarView = AvatarImageView(context)
    private val nameView = TextView(context)
    private val messageView = TextView(context)
    private val dateView = TextView(context)
    private val unreadView = TextView(context)
    private val muteView = ImageView(context)
    private val pinView = ImageView(context)
    @JvmField
    val dividerView = View(context)

    init {
        orientation = VERTICAL
        layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8))
        avatarView.avatarSizeType = AvatarImageView.Companion.AvatarSizeType.MIDDLE
        val avatarSize = AvatarImageView.getAvatarSize(AvatarImageView.Companion.AvatarSizeType.MIDDLE)
        row.addView(avatarView, LayoutParams(avatarSize, avatarSize))

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        nameView.id = R.id.display_name
        nameView.singleLine = true
        nameView.ellipsize = TextUtils.TruncateAt.END
        nameView.textSize = 16f
        nameView.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        messageView.singleLine = true
        messageView.ellipsize = TextUtils.TruncateAt.END
        texts.addView(nameView)
        texts.addView(messageView)
        row.addView(texts, LayoutParams(0, wrapContent, 1f).apply { leftMargin = dpToPx(12) })

        val marks = LinearLayout(context)
        marks.orientation = VERTICAL
        marks.gravity = Gravity.END
        dateView.textSize = 12f
        marks.addView(dateView)
        val icons = LinearLayout(context)
        icons.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        muteView.setImageResource(R.drawable.ic_action_mute)
        pinView.setImageResource(R.drawable.ic_action_pin)
        unreadView.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        unreadView.setBackgroundResource(R.drawable.circle_colored_bg)
        unreadView.gravity = Gravity.CENTER
        unreadView.setPadding(dpToPx(6), 0, dpToPx(6), 0)
        icons.addView(muteView, LayoutParams(dpToPx(18), dpToPx(18)))
        icons.addView(pinView, LayoutParams(dpToPx(18), dpToPx(18)))
        icons.addView(unreadView)
        marks.addView(icons)
        row.addView(marks, LayoutParams(wrapContent, wrapContent).apply { leftMargin = dpToPx(8) })
        addView(row)

        dividerView.setBackgroundResource(R.color.tab_stroce_color)
        addView(dividerView, LayoutParams(matchParent, dpToPx(1)))

        setOnLongClickListener {
            delegate?.onItemLongClick(this)
            true
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Leaving selection mode unchecks the rows one jid at a time.
        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.CONVERSATION_LIST_ITEM_SET_UNCHECKED) {
            if (it == conversation?.conversationJid) {
                setItemSelected(false)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.EventBus.removeObserver(this)
    }

    fun setItemSelected(selected: Boolean) {
        if (selected) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.tab_stroce_color))
        } else {
            setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        }
    }

    fun configureItem(conversation: Conversation) {
        this.conversation = conversation
        val name = if (!conversation.conversationName.isNullOrEmpty()) conversation.conversationName
        else TextMeasureUtils.getConversationDisplayName(context, conversation)
        ScreenUtils.highlightText(nameView, name, searchKey, TextView.BufferType.SPANNABLE)

        val typing = mTypingObjectInfo
        if (typing != null && typing.jid == conversation.conversationJid) {
            messageView.setText(R.string.typing)
        } else if (!conversation.incompleteText.isNullOrEmpty()) {
            messageView.text = conversation.incompleteText
        } else {
            messageView.text = conversation.lastMessageSpanable ?: conversation.lastMessage ?: ""
        }
        dateView.text = if (conversation.lastUpdateDate > 0) FastDateTimeUtils.formatRelativeDate(conversation.lastUpdateDate) else ""

        val unread = conversation.unreadSmsCount
        unreadView.visibility = if (unread > 0) View.VISIBLE else View.GONE
        unreadView.text = unread.toString()
        pinView.visibility = if (conversation.isPinned) View.VISIBLE else View.GONE
        val mute = ZangiEngine.getInstance().muteService.getMuteState(conversation.conversationJid)
        muteView.visibility = if (mute != null && mute != ConversationMute.MuteOption.NOT_MUTED) View.VISIBLE else View.GONE

        val contact = conversation.zangiContact
        if (!conversation.isGroup && contact?.extId != null) {
            avatarView.loadAvatar(contact.extId!!)
        } else {
            avatarView.loadAvatar(conversation.conversationJid, conversation.isGroup)
        }
    }
}
