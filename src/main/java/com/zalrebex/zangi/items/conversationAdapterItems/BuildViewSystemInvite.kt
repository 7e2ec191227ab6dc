/*
 * Builds a vertical card in code and fills it in two steps. configureView sets the name, the
 * linked message text, the bonus line and the number the invite button sends to. updateItem
 * chooses between the invite button and the thanks line, using the message type and whether this
 * user received the invite, and then sets the time. The six labels are stacked in the order their
 * fields are declared.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.adapter.ConversationMessageAdapter
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.listeners.LinkClickListener
import com.zalrebex.zangi.utils.ClickableLinkMovement
import com.zalrebex.zangi.utils.ClockUtils
import com.zalrebex.zangi.utils.ConversationMessageHelper
import com.zalrebex.zangi.utils.ScreenUtils

/**
 * The card of a system message: who it is about, its text, the bonus an invite earned, and for an
 * invite that reached this user the button that invites the number back by SMS; a fulfilled
 * invite shows the thanks instead.
 */
class BuildViewSystemInvite(context: Context, private val helper: ConversationMessageHelper) : LinearLayout(context) {
    /**
     * Each label call appends its view, so these initializers fix the top-to-bottom order; they
     * run before the init block, which then styles the button and the date.
     */
    private val contactName = label(R.id.system_contact_name, true)
    private val messageText = label(R.id.system_incoming_message, false)
    private val linkDescription = label(R.id.system_link_description, false)
    private val inviteButton = label(R.id.system_invite_button, true)
    private val thankText = label(R.id.system_thank_text_view, false)
    private val messageDate = label(R.id.system_message_date, false)

    init {
        id = R.id.system_message_container
        orientation = VERTICAL
        setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6))
        inviteButton.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        inviteButton.setText(R.string.invite)
        messageDate.gravity = Gravity.END
    }

    /**
     * The view is given full width and wrapped height, and is added to this card before it is
     * returned.
     */
    private fun label(viewId: Int, bold: Boolean): TextView {
        val view = TextView(context)
        view.id = viewId
        if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD)
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        return view
    }

    fun configureView(message: ZangiMessage, searchKey: String?, position: Int, holder: ConversationMessageAdapter.SystemMessageHolder, listener: LinkClickListener?, isReceiver: Boolean) {
        val info: SystemMessageInfo? = message.systemMessageInfo
        // Falls back from the info's label to its number and then to the sender; with no info at
        // all the sender is shown.
        contactName.text = info?.label ?: info?.number ?: message.from
        // The helper supplies the formatted text for this message id, and a null body becomes
        // empty; search hits are marked before Linkify adds web and phone links, whose taps go to
        // listener with the row position.
        val text = ScreenUtils.toSpannable(helper.getSpannedText(message.msgId, message.msg ?: ""), searchKey)
        Linkify.addLinks(text, Linkify.WEB_URLS or Linkify.PHONE_NUMBERS)
        messageText.text = text
        messageText.movementMethod = ClickableLinkMovement.create(this, position, listener)
        val bonus = info?.bonus
        // A null or empty bonus hides the line instead of leaving an empty gap.
        linkDescription.visibility = if (bonus.isNullOrEmpty()) View.GONE else View.VISIBLE
        linkDescription.text = bonus
        val number = info?.number
        // The number is read at bind time, so with no number a tap does nothing. NEW_TASK lets a
        // context that is not an activity start the SMS app, and a failure to start it is dropped.
        inviteButton.setOnClickListener {
            if (number != null) {
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)))
                intent.putExtra("sms_body", context.getString(R.string.invitation_email_text))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(intent)
                } catch (ignore: Exception) {
                }
            }
        }
    }

    fun updateItem(message: ZangiMessage, holder: ConversationMessageAdapter.SystemMessageHolder, position: Int, isReceiver: Boolean, showCircular: Boolean) {
        val complied = message.systemMessageInfo?.enumType == SystemMessageInfo.Type.COMPLIED
        // The receiver of a pending invite sees the button only, a complied invite shows the
        // thanks only, and the sender of a pending invite sees neither.
        inviteButton.visibility = if (isReceiver && !complied) View.VISIBLE else View.GONE
        thankText.visibility = if (complied) View.VISIBLE else View.GONE
        thankText.setText(R.string.invite_result_text)
        messageDate.text = ClockUtils.formatTime(message.time, context)
    }
}
