/*
 * Builds one row of a forward-target list as a vertical LinearLayout whose child views depend on
 * the ContentType given at construction. TITLE_TYPE rows get a label followed by a separator line.
 * The other listed types get a base row with an avatar, a center name area and, except for
 * CREATE_CONTACT_TYPE, a checkbox. The constructor builds the views once, and configureItem then
 * binds a ForwardItemInfo and position to them, choosing a binding routine by type. Row taps
 * toggle the checkbox and report the position and this row to a weakly held delegate. A missing
 * chat name is computed on the executor and posted back only if the row is still bound to the same
 * conversation.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.setMarginEndCompat
import com.zalrebex.zangi.screens.widget.CustomCheckBox
import com.zalrebex.zangi.utils.ForwardItemInfo
import com.zalrebex.zangi.utils.TextMeasureUtils
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent
import java.lang.ref.WeakReference

/**
 * The view fields are lateinit, and which ones get set depends on type. Title rows set only
 * titleLayout and titleTextView, create-contact rows have no checkbox, and only personal rows have
 * relative and personalTextView. Touching an unset field throws
 * UninitializedPropertyAccessException, so each configure path uses only the views its type
 * builds.
 */
class ForwardListItem(context: Context, val type: ForwardItemInfo.ContentType) : LinearLayout(context) {
    private lateinit var nameTextView: TextView
    private lateinit var avatarImageView: AvatarImageView
    private lateinit var groupImageView: ImageView
    private lateinit var checkBox: CustomCheckBox
    private lateinit var baseLayout: RelativeLayout
    private lateinit var centerLayout: LinearLayout
    private lateinit var relative: RelativeLayout
    private lateinit var personalTextView: TextView
    private lateinit var titleTextView: TextView
    private lateinit var titleLayout: LinearLayout
    /**
     * Held weakly so the row does not keep its listener alive. A null reference, or a cleared one,
     * means taps still toggle the checkbox but notify no one.
     */
    var delegate: WeakReference<OnItemClickListener>? = null
    /**
     * Passed back to the listener on each tap; configureItem overwrites it on every bind.
     */
    var position: Int = 0
    /**
     * The conversation last bound by configureItem's contact/chat path, or null for a contact-only
     * item. fillChatContact compares it by identity so that a late name lookup is dropped once the
     * row shows something else.
     */
    private var boundConversation: Conversation? = null

    init {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        // Every type except TITLE_TYPE builds the same base row. A type not listed here builds
        // nothing, and configureItem would then reach unset views.
        when (type) {
            ForwardItemInfo.ContentType.FAVORITE_TYPE -> {
                createBaseLayout()
            }
            ForwardItemInfo.ContentType.TITLE_TYPE -> {
                createTitleLayout()
            }
            ForwardItemInfo.ContentType.CREATE_CONTACT_TYPE -> {
                createBaseLayout()
            }
            ForwardItemInfo.ContentType.PERSONAL_TYPE -> {
                createBaseLayout()
            }
            ForwardItemInfo.ContentType.CONTACT_TYPE -> {
                createBaseLayout()
            }
            ForwardItemInfo.ContentType.CHAT_TYPE -> {
                createBaseLayout()
            }
            else -> {
            }
        }
    }

    /**
     * Lays out a horizontal header: a bold 13sp label, then a 1dp separator that fills the width
     * left over after the label.
     */
    private fun createTitleLayout() {
        titleLayout = LinearLayout(context)
        titleLayout.id = R.id.forward_list_item_layout_title
        titleLayout.orientation = LinearLayout.HORIZONTAL
        val params = LinearLayout.LayoutParams(matchParent, wrapContent)
        params.topMargin = dpToPx(9)
        params.bottomMargin = dpToPx(7)
        titleLayout.layoutParams = params
        titleTextView = TextView(context)
        titleTextView.id = R.id.forward_list_item_text_view_title
        titleTextView.textColor = ContextCompat.getColor(context, R.color.contact_tab_title_color)
        titleTextView.textSize = 13f
        titleTextView.setTypeface(titleTextView.typeface, Typeface.BOLD)
        // The same dimension is used for left and right padding, and each side falls back to 0 if
        // resources are unavailable.
        titleTextView.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.settings_pages_style_7_row_right_margin) ?: 0, 0, context?.resources?.getDimensionPixelOffset(R.dimen.settings_pages_style_7_row_right_margin) ?: 0, 0)
        val paramsT = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        titleTextView.layoutParams = paramsT
        titleLayout.addView(titleTextView)

        val view = View(context)
        view.backgroundColor = ContextCompat.getColor(context, R.color.menu_separator_thin_gray)
        // Because its width is matchParent in a horizontal layout placed after a wrap-content
        // label, the line takes the remaining width. CENTER gravity lines it up with the middle of
        // the label.
        val paramst = LinearLayout.LayoutParams(matchParent, dpToPx(1))
        paramst.gravity = Gravity.CENTER
        view.layoutParams = paramst
        titleLayout.addView(view)
        addView(titleLayout)
    }

    /**
     * Shows the user's own profile as a selectable target. The name comes from the profile, the
     * avatar from the normalized profile key, and the checkbox state from item.selected.
     */
    private fun configurePersonalItem(item: ForwardItemInfo) {
        val profile = NotificationHelper.getInstance().profileService.myProfile
        // With no profile the name is the empty string, which neither fallback check below
        // replaces.
        var fullName = if (profile != null)
            profile
                    .firstName + " " + profile.lastName
        else
            ""
        // Empty first and last names join to a single space. Null names join to the text "null
        // null", because Kotlin's nullable string concatenation writes null as "null". Both cases
        // show the localized "you" string instead.
        if (fullName == " ")
            fullName = context!!.getString(R.string.you)
        if (fullName == "null null")
            fullName = context!!.getString(R.string.you)
        val profileNumber = PhoneUtils.normalizeNumber(profile?.key, PhoneUtils.getDefaultRegion(), false)
        // Fills the conversation id with the user's own normalized number only when it is unset,
        // so an existing id is kept. Nothing happens if the item has no conversation.
        if (item.conversation?.conversationJid == null) {
            item.conversation?.conversationJid = profileNumber
        }
        avatarImageView.loadAvatar(profileNumber, false)
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.text = fullName
        // Both the row and the checkbox toggle first and notify second, so the listener can read
        // the new state through isChecked.
        baseLayout.setOnClickListener(View.OnClickListener { _ ->
            checkBox.setCheked(!checkBox.isCheked())
            delegate?.get()?.onItemClick(position, this@ForwardListItem)
        })
        // Restores the saved selection on every bind, because a reused row may still show the
        // previous item's state.
        checkBox.setCheked(item.selected)

        checkBox.setOnClickListener { view ->
            checkBox.setCheked(!checkBox.isCheked())
            delegate?.get()?.onItemClick(position, this@ForwardListItem)
        }
    }

    /**
     * Copies the section label into the header text, including when it is empty.
     */
    private fun configureTitleItem(item: ForwardItemInfo) {
        if (item.text == "") {
            titleTextView.text = item.text
        } else {
            titleTextView.text = item.text
        }
    }

    /**
     * Must run after construction and again on each reuse of the row. Title, create-contact and
     * personal types return early through their own routines, and every other type falls through
     * to the contact/chat binding below.
     */
    fun configureItem(item: ForwardItemInfo, position: Int) {
        this.position = position
        if (type == ForwardItemInfo.ContentType.TITLE_TYPE) {
            configureTitleItem(item)
            return
        } else if (type == ForwardItemInfo.ContentType.CREATE_CONTACT_TYPE) {
            configureCreateContactItem()
            return
        } else if (type == ForwardItemInfo.ContentType.PERSONAL_TYPE) {
            configurePersonalItem(item)
            return
        }
        // The group icon appears only for conversations that carry a zangiGroup; rows without a
        // conversation hide it below.
        if (item.conversation != null) {
            if (item.conversation!!.zangiGroup != null) {
                groupImageView.visibility = View.VISIBLE
            } else {
                groupImageView.visibility = View.GONE
            }
        }
        // Recorded before fillChatContact starts its background lookup, so the posted callback
        // compares against this binding.
        boundConversation = item.conversation
        if (item.conversation == null) {
            groupImageView.visibility = View.GONE
            // Picks the avatar key for a plain contact in this order: ppUriSuffix, then the first
            // number's fullNumber, then that first number normalized. Only the first entry in
            // numbers is ever consulted.
            if (item.contact != null) {
                nameTextView.text = item.contact!!.name
                var avatarUrl: String? = null
                if (!TextUtils.isEmpty(item.contact?.ppUriSuffix)) {
                    avatarUrl = item.contact!!.ppUriSuffix
                } else {
                    if (item.contact?.numbers != null) {
                        if (item.contact?.numbers!!.size > 0) {
                            if (!TextUtils.isEmpty(item.contact?.numbers!![0].fullNumber)) {
                                avatarUrl = item.contact?.numbers!![0].fullNumber
                            } else {
                                if (!TextUtils.isEmpty(item.contact?.numbers!![0].number)) {
                                    avatarUrl = PhoneUtils.normalizeNumber(item.contact?.numbers!![0].number, PhoneUtils.getDefaultRegion(), true)
                                }
                            }
                        }
                    }
                }
                // A non-null extId wins over every key chosen above; avatarUrl is used only when
                // extId is null and may itself still be null.
                if (item.contact?.extId != null) {
                    avatarImageView.loadAvatar(item.contact!!.extId)
                } else {
                    avatarImageView.loadAvatar(avatarUrl, false)
                }
            }
        } else {
            fillChatContact(item.conversation!!)
        }
        // Replaces any listener set by an earlier bind, so the captured position always matches
        // the current item.
        baseLayout.setOnClickListener { view ->
            checkBox.setCheked(!checkBox.isCheked())
            delegate?.get()?.onItemClick(position, this@ForwardListItem)
        }

        if (type != ForwardItemInfo.ContentType.CREATE_CONTACT_TYPE) {
            checkBox.setCheked(item.selected)
        }
    }

    /**
     * No checkbox exists for this type, so a tap only notifies the delegate. The icon and circular
     * background replace the default avatar set in createAvatarImageView.
     */
    private fun configureCreateContactItem() {
        avatarImageView.setImageResource(R.drawable.ic_create_new_contact)
        avatarImageView.backgroundResource = R.drawable.circle_create_new_contact
        nameTextView.text = context!!.getString(R.string.create_new_contact)
        baseLayout.setOnClickListener { view -> delegate?.get()?.onItemClick(position, this@ForwardListItem) }
    }

    /**
     * baseLayout must be assigned before the helpers below run, because each of them adds its view
     * into it. The end padding is 8 + 2 = 10dp.
     */
    private fun createBaseLayout() {
        baseLayout = RelativeLayout(context)
        baseLayout.id = R.id.forward_list_item_base_layout
        when (type) {
            ForwardItemInfo.ContentType.CREATE_CONTACT_TYPE -> {
                baseLayout.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0, dpToPx(4), dpToPx(8 + 2), dpToPx(4))
            }
            else -> {
                baseLayout.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0, dpToPx(4), dpToPx(8 + 2), dpToPx(4))
            }
        }
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        when (type) {
            ForwardItemInfo.ContentType.CREATE_CONTACT_TYPE -> {
                // Only the create-contact row gets an extra 3dp above it.
                params.topMargin = dpToPx(3)
            }
            else -> {
            }
        }

        baseLayout.layoutParams = params
        createAvatarImageView()
        createCenterLayout()
        if (type != ForwardItemInfo.ContentType.CREATE_CONTACT_TYPE) {
            createCheckBox()
        }
        addView(baseLayout)
    }

    /**
     * Stretches between the avatar and the checkbox by their ids. The END_OF and START_OF rules
     * are added on API 17 and later so that right-to-left layouts mirror correctly.
     */
    private fun createCenterLayout() {
        centerLayout = LinearLayout(context)
        centerLayout.id = R.id.forward_list_item_center_layout
        centerLayout.orientation = LinearLayout.HORIZONTAL
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.addRule(RelativeLayout.RIGHT_OF, R.id.forward_list_item_avatar_icon)
        params.addRule(RelativeLayout.LEFT_OF, R.id.forward_list_item_checkbox)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, R.id.forward_list_item_avatar_icon)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.START_OF, R.id.forward_list_item_checkbox)
        }
        centerLayout.layoutParams = params
        createGroupImageView()
        // The group icon is added first so it sits before the name. Personal rows replace the
        // single name line with a two-line block.
        if (type == ForwardItemInfo.ContentType.PERSONAL_TYPE) {
            createRelative()
        } else {
            createNameTextView()
        }
        baseLayout.addView(centerLayout)
    }

    /**
     * Holds the name with the personal-messages label stacked beneath it.
     */
    private fun createRelative() {
        relative = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        params.addRule(RelativeLayout.RIGHT_OF, R.id.forward_list_item_avatar_icon)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, R.id.forward_list_item_avatar_icon)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        relative.layoutParams = params
        createNameTextViewReleative()
        createPersonalTextView()
        centerLayout.addView(relative)
    }

    /**
     * Shows the default avatar until a configure routine loads a real one. The view is sized to
     * the SMALL avatar size and uses the padding dimension as its margin toward the center area.
     */
    private fun createAvatarImageView() {
        avatarImageView = AvatarImageView(context)
        avatarImageView.id = R.id.forward_list_item_avatar_icon
        avatarImageView.isClickable = false
        avatarImageView.isSaveEnabled = true
        avatarImageView.setImageResource(R.drawable.chat_default_avatar)
        val params = RelativeLayout.LayoutParams(AvatarImageView.getAvatarSize(AvatarImageView.Companion.AvatarSizeType.SMALL),
                AvatarImageView.getAvatarSize(AvatarImageView.Companion.AvatarSizeType.SMALL))
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.rightMargin = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginEnd = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        }
        avatarImageView.layoutParams = params
        baseLayout.addView(avatarImageView)
    }

    /**
     * Starts hidden; only configureItem makes it visible, for group conversations.
     */
    private fun createGroupImageView() {
        groupImageView = ImageView(context)
        groupImageView.id = R.id.forward_list_item_group_icon
        groupImageView.visibility = View.GONE
        groupImageView.imageResource = R.drawable.ic_group_icon
        val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
        params.gravity = Gravity.CENTER_VERTICAL
        params.setMarginEndCompat(context?.resources?.getDimensionPixelOffset(R.dimen.group_icon_right_margin) ?: 0)
        groupImageView.layoutParams = params
        centerLayout.addView(groupImageView)
    }

    /**
     * Single-line, ellipsized at the end, so long names do not push the checkbox out of the row.
     */
    private fun createNameTextView() {
        nameTextView = TextView(context)
        nameTextView.id = R.id.forward_list_item_name
        nameTextView.textColor = ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page)
        nameTextView.textSize = 16f
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.maxLines = 1
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        nameTextView.layoutParams = params
        centerLayout.addView(nameTextView)
    }

    /**
     * Uses the same id as the regular name view, which the personal label's BELOW rule depends on.
     */
    private fun createNameTextViewReleative() {
        nameTextView = TextView(context)
        nameTextView.id = R.id.forward_list_item_name
        nameTextView.singleLine = true
        nameTextView.textColor = ContextCompat.getColor(context, R.color.app_gray_1)
        nameTextView.textSize = 16f
        nameTextView.setTypeface(nameTextView.typeface, Typeface.NORMAL)
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        nameTextView.layoutParams = params
        relative.addView(nameTextView)
    }

    /**
     * Placed below the name by its id, with a 5dp end margin and a 1dp start margin.
     */
    private fun createPersonalTextView() {
        personalTextView = TextView(context)
        personalTextView.id = R.id.forward_list_item_personal
        personalTextView.singleLine = true
        personalTextView.text = context.getString(R.string.personal_messages)
        personalTextView.textColor = ContextCompat.getColor(context, R.color.app_gray_2)
        personalTextView.textSize = 14f
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        params.addRule(RelativeLayout.BELOW, R.id.forward_list_item_name)
        params.rightMargin = dpToPx(5)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginEnd = dpToPx(5)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = dpToPx(1)
        }
        params.leftMargin = dpToPx(1)
        personalTextView.layoutParams = params
        relative.addView(personalTextView)
    }

    /**
     * Pinned to the end edge. Clicks and focus are turned off so that taps reach baseLayout's
     * listener, which toggles the checkbox.
     */
    private fun createCheckBox() {
        checkBox = CustomCheckBox(context)
        checkBox.id = R.id.forward_list_item_checkbox
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        checkBox.layoutParams = params
        checkBox.isClickable = false
        checkBox.isFocusable = false
        checkBox.isFocusableInTouchMode = false
        baseLayout.addView(checkBox)
    }

    /**
     * Valid only for types that build a checkbox; on title or create-contact rows the getter and
     * setter hit an unset lateinit field.
     */
    var isChecked: Boolean
        get() = checkBox.isCheked()
        set(value) {
            checkBox.setCheked(value)
        }


    /**
     * Chooses an avatar source by priority: nothing for system messages, the conversation id for
     * groups, the e164 number for personal chats, a cached contact's extId, and otherwise the e164
     * number. The name follows, either directly or through a background lookup.
     */
    private fun fillChatContact(conversation: Conversation) {
        if (!conversation.isSystemMessage) {
            val contactCache = NotificationHelper.getInstance().contactService.contactCache
            var number = conversation.displayNumber
            // Plus signs are stripped before the cache lookup, so "+15550100" is searched as
            // "15550100"; a null number becomes the empty string.
            number = number?.replace("+", "") ?: ""
            val email = conversation.displayEmail
            val contact = contactCache.findContactByNumbers(number, email)
            if (conversation.isGroup) {
                avatarImageView.loadAvatar(conversation.conversationJid, true)
            } else if (conversation.isPersonal()) {
                val e164number = conversation.e164number
                avatarImageView.loadAvatar(e164number, false)
            } else if (contact != null) {
                val id = contact.extId
                avatarImageView.loadAvatar(id)
                // Stores the matched contact on the shared conversation object, so later users of
                // that conversation see it without another lookup.
                conversation.zangiContact = contact
            } else {
                avatarImageView.loadAvatar(conversation.e164number, false)
            }
        }
        // Writing the computed name back onto the conversation means later binds of the same
        // conversation take the direct branch below.
        if (conversation.conversationName == null) {
            // The display name is resolved off the main thread, then shown on it
            MainApplication.getExecutor().execute {
                conversation.conversationName = TextMeasureUtils.getConversationDisplayName(context, conversation)
                MainApplication.mainHandler.post {
                    // Identity comparison: the name is applied only if configureItem has not bound
                    // a different conversation in the meantime.
                    if (boundConversation === conversation) {
                        nameTextView.text = conversation.conversationName
                    }
                }
            }
        } else {
            nameTextView.text = conversation.conversationName
        }
    }

    /**
     * Receives the row itself as well as its position, so the handler can read isChecked after the
     * toggle.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int, listItem: ForwardListItem)
    }

    companion object {
        private val TAG: String = ForwardListItem::class.java.canonicalName
    }
}
