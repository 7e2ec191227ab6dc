/*
 * Draws a chat bubble for a shared contact: an avatar, a one-line name and a right arrow, each
 * placed by hand inside a fixed 250 x 63 dp box. updateItem binds a message, picks an avatar key
 * from the contact entries and installs click handlers. A tap on a child view opens a contact info
 * screen, except in selection mode, where the tap goes to the delegate. The key is kept in
 * loadedNumber, so a PROFILE_CHANGED notification for that same number reloads the avatar; the
 * observer is registered while the view is attached and removed on detach. onMeasure and onLayout
 * read message with !!, so updateItem must run before the first measure pass.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.contactinfo.ClickSourceType
import com.zalrebex.zangi.core.contactinfo.ContactInfoParams
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.ConversationMessageHelper
import com.zalrebex.zangi.utils.PhoneNumberFormatter

import org.jetbrains.anko.textAppearance

/**
 * When initialize is true, the init block creates no children and adds no observer, so every view
 * field stays null and the later ?. calls do nothing.
 */
class ContactItem(context: Context, initialize: Boolean) : BaseItem(context) {
    private var imageAvatar: AvatarImageView? = null
    private var messageContactName: TextView? = null
    private val imageAvatarWidthHeight = AvatarImageView.getAvatarSize(AvatarImageView.Companion.AvatarSizeType.SMALL)
    private val imageAvatarLeftPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_left_padding) ?: 0
    private val imageAvatarTopPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_top_padding) ?: 0
    private val messageContactNameRightPadding: Int = dpToPx(25)
    private val messageContactNameLeftPadding: Int = dpToPx(10)
    private var imageArrowRight: ImageView? = null
    /**
     * Holds the key the avatar was last loaded with; the PROFILE_CHANGED observer compares
     * incoming numbers against it.
     */
    private var loadedNumber: String? = null
    private var baseView: ConversationItemView? = null

    init {
        // Only this path sets the fixed item size, builds the child views and registers the
        // profile observer.
        if (!initialize) {
            baseItemHeight = dpToPx(63)
            baseItemWidth = dpToPx(250)
            createView()
            addObservers()
        }
    }

    private fun createImageArrowRight() {
        imageArrowRight = ImageView(context)
        imageArrowRight?.background = ContextCompat.getDrawable(context, R.drawable.arrow_right)
        this.addView(imageArrowRight)
    }

    private fun createImageAvatar() {
        imageAvatar = AvatarImageView(context)
        imageAvatar?.id = R.id.contact_row_image_avatar
        imageAvatar?.avatarSizeType = AvatarImageView.Companion.AvatarSizeType.SMALL
        imageAvatar?.defaultImageResId = R.drawable.ic_default_contact_avatar
        this.addView(imageAvatar)
    }

    private fun createMessageContactName() {
        messageContactName = TextView(context)
        messageContactName?.id = R.id.contact_row_contact_name
        messageContactName?.textAppearance = R.style.MediumStyleWithoutParams
        messageContactName?.maxLines = 1
        messageContactName?.gravity = Gravity.CENTER_VERTICAL
        messageContactName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, (context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_text_size)?.toFloat()
                ?: 0.0f))
        messageContactName?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        messageContactName?.ellipsize = TextUtils.TruncateAt.END
        this.addView(messageContactName)
    }

    private fun createView() {
        createImageAvatar()
        createMessageContactName()
        createImageArrowRight()
    }

    // Prefers the first Zangi number, then the first contact's e-mail or number.
    private fun loadContactAvatar(message: ZangiMessage) {
        var phoneNumber: String? = ""
        // Example: entries [A (not Zangi, email e@x), B (Zangi, empty fullNumber, number 555)]
        // give 555 from B. If no entry were Zangi, A's e-mail e@x would be used, then A's
        // fullNumber, then A's number.
        if (message.contactMessageInfo != null && message.contactMessageInfo.size > 0) {
            val nItems = message.contactMessageInfo.size
            var i = 0
            while (i < nItems) {
                if (message.contactMessageInfo[i].zangi == true) {
                    phoneNumber = message.contactMessageInfo[i].fullNumber
                    if (phoneNumber == null || phoneNumber == "") {
                        phoneNumber = message.contactMessageInfo[i].number
                    }
                    break
                }
                i++
            }
            // The fallbacks look only at entry 0, never at later entries.
            if (phoneNumber == null || phoneNumber == "") {
                phoneNumber = if (!TextUtils.isEmpty(message.contactMessageInfo[0].email)) {
                    message.contactMessageInfo[0].email
                } else {
                    message.contactMessageInfo[0].fullNumber
                }
            }
            if (phoneNumber == null || phoneNumber == "") {
                phoneNumber = message.contactMessageInfo[0].number
            }
        }
        // The chosen key is stored before loading so the observer can later match a profile change
        // to this avatar.
        loadedNumber = phoneNumber
        imageAvatar?.loadAvatar(phoneNumber, message.isGroup)
    }

    /**
     * Runs on every bind and replaces any earlier listeners, so the captured position and message
     * always belong to the current bind. A tap on the bubble itself always goes to bubbleClick. A
     * long press on the bubble or on any child goes to itemsOnLongClickFunctionality and returns
     * true to consume the event.
     */
    private fun makeClickListeners(position: Int, itemView: ConversationItemView, message: ZangiMessage) {
        this.setOnClickListener {
            delegate?.bubbleClick(position, itemView, message)
        }
        setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, itemView)
            true
        }
        imageAvatar?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, itemView)
            true
        }
        imageAvatar?.setOnClickListener {
            // In selection mode the tap goes to the delegate instead of opening the contact page;
            // the name and arrow listeners below follow the same rule.
            if (itemView.isInSelectedMode()) {
                delegate?.itemsOnClickFunctionality(position, itemView)
            } else {
                openContactInfoPage(message)
            }
        }
        messageContactName?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, itemView)
            true
        }
        messageContactName?.setOnClickListener {
            if (itemView.isInSelectedMode()) {
                delegate?.itemsOnClickFunctionality(position, itemView)
            } else {
                openContactInfoPage(message)
            }
        }
        imageArrowRight?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, itemView)
            true
        }
        imageArrowRight?.setOnClickListener {
            if (itemView.isInSelectedMode()) {
                delegate?.itemsOnClickFunctionality(position, itemView)
            } else {
                openContactInfoPage(message)
            }
        }
    }

    /**
     * Builds ContactInfoParams from the message, stores them in ContactsManager and then starts
     * the contact info activity with the application context.
     */
    private fun openContactInfoPage(message: ZangiMessage) {
        val params = ContactInfoParams()
        params.setTimestamp(System.currentTimeMillis())
        params.setName(message.msg)
        if (message.contactMessageInfo != null && message.contactMessageInfo.size > 0) {
            // The first entry's raw number is only an initial value; the loop below overwrites it
            // whenever an entry is marked Zangi.
            params.setNumber(message.contactMessageInfo[0].number)
        }
        params.setZangi(message.isZangi)
        params.setClickSource(ClickSourceType.BUBLE_CLICK)
        val zangiNumberList = mutableListOf<ZangiNumber>()
        message.contactMessageInfo?.indices?.forEach {
            val zangiNumber = ZangiNumber()
            zangiNumber.fullNumber = message.contactMessageInfo[it].fullNumber
            zangiNumber.number = message.contactMessageInfo[it].number
            zangiNumber.email = message.contactMessageInfo[it].email
            zangiNumber.label = message.contactMessageInfo[it].type
            // A null zangi flag counts as false.
            zangiNumber.isZangi = message.contactMessageInfo[it].zangi == true
            zangiNumberList.add(zangiNumber)
        }
        params.setNumbers(zangiNumberList)
        // Each Zangi entry overwrites the number, so the last one wins. For example, entries
        // [Zangi, plain, Zangi] leave the formatted number of the third entry. The indices come
        // from params.getNumbers() but index zangiNumberList, the list that was just passed to
        // setNumbers.
        for (i in params.getNumbers()!!.indices) {
            if (zangiNumberList[i].isZangi) {
                // The country ISO is worked out from the raw number and then used to format that
                // same number.
                val phoneNumberFormat = PhoneNumberFormatter.getInstance().getCountryIso(zangiNumberList[i].number)
                val phoneNumber = PhoneUtils.formatNumber(zangiNumberList[i].number, phoneNumberFormat)
                params.setNumber(phoneNumber)
            }
        }
        ContactsManager.setContactInfoParams(params)
        AbstractZangiActivity.startContactInfoACtivity(MainApplication.getMainContext(), true)
    }

    /**
     * Called from init and again in onAttachedToWindow. The observer is removed in
     * onDetachedFromWindow.
     */
    fun addObservers() {
        NotificationCenter.addObserver(this, NotificationCenter.EventType.PROFILE_CHANGED) {
            val intent = it as Intent
            val message = this.message
            // Reloads only when the changed profile's number equals the key the avatar was loaded
            // with and a message is bound.
            if (intent.getStringExtra("com.atomcall.atom.PROFILE_PICTURE_USER_NUMBER") == loadedNumber && message != null)
                loadContactAvatar(message)

        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // imageAvatar is null only for items built with initialize true, and those never observe.
        // The observer is removed first because init has already registered one, and adding again
        // would duplicate it.
        if (imageAvatar != null) {
            NotificationCenter.removeObserver(this)
            addObservers()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
    }

    /**
     * The avatar spans (L, T) to (L+S, T+S), where S is the small avatar size. The name starts 10
     * dp right of the avatar, is inset 8 dp at top and bottom, and ends 25 dp before the item
     * width. The arrow fills the strip from 25 dp to 5 dp before that width, which is 225 to 245
     * dp at the fixed 250 dp.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val leftPadding = imageAvatarLeftPadding
        val topPadding = imageAvatarTopPadding
        val rightPadding = leftPadding + imageAvatarWidthHeight
        val bottomPadding = topPadding + imageAvatarWidthHeight
        imageAvatar?.layout(leftPadding, topPadding, rightPadding, bottomPadding)
        messageContactName?.layout(rightPadding + messageContactNameLeftPadding, dpToPx(8) + topPadding,
                baseItemWidth - messageContactNameRightPadding, bottomPadding - dpToPx(8))
        imageArrowRight?.layout(baseItemWidth - dpToPx(25), topPadding + dpToPx(10),
                baseItemWidth - dpToPx(5), bottomPadding - dpToPx(10))

        // Pins the date to the bottom-right corner, using the paddings that updateItem chose for
        // incoming or outgoing messages.
        messageDate.layout(baseItemWidth - messageDate.measuredWidth - timeRightPadding, height - messageDate.measuredHeight - timeBottomPadding,
                baseItemWidth - timeRightPadding, height - timeBottomPadding)

        // For outgoing messages, the loading indicator is a square as tall as the date, aligned to
        // the date's right end and shrunk on each side by loadingViewInset().
        if (!message!!.isIncoming && mLoadingView?.visibility == View.VISIBLE) {
            loadingView.layout(baseItemWidth - timeRightPadding - messageDate.measuredHeight + loadingViewInset(),
                    height - timeBottomPadding - messageDate.measuredHeight + loadingViewInset(),
                    baseItemWidth - timeRightPadding - loadingViewInset(),
                    height - timeBottomPadding - loadingViewInset())
        }
    }

    /**
     * Gives each child its own spec and always reports the fixed baseItemWidth x baseItemHeight,
     * whatever specs come in.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        View.MeasureSpec.getSize(widthMeasureSpec)

        imageAvatar?.measure(dpToPx(40), dpToPx(40))

        messageContactName?.let {
            // The name's width is the item width minus the avatar, the avatar's left padding and
            // the name's own left and right padding. Its height is exactly the measured height of
            // its current text.
            messageContactName?.measure(View.MeasureSpec.makeMeasureSpec(baseItemWidth - imageAvatarWidthHeight - imageAvatarLeftPadding - messageContactNameLeftPadding - messageContactNameRightPadding, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(getTextHeight(it.text.toString(), it.paint), View.MeasureSpec.EXACTLY))
        }

        imageArrowRight?.measure(View.MeasureSpec.makeMeasureSpec(dpToPx(10), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpToPx(10), View.MeasureSpec.EXACTLY))

        if (!message!!.isIncoming && mLoadingView?.visibility == View.VISIBLE) {
            mLoadingView?.measure(loadingViewMeasureSpec(), loadingViewMeasureSpec())
        }

        // The date's width is capped at its text width plus the drawable padding, and that padding
        // is 0 for incoming messages.
        messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY))
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * Binds one message. This must run before measure and layout, which dereference message and
     * read the time paddings set here.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationMessageHelper, lastMessage: Boolean, baseView: ConversationItemView) {
        this.baseView = baseView
        this.message = message
        this.lastMessage = lastMessage
        messageDate.text = getDate(message)
        conversationAdapterHelper.applyItemAlpha(message, baseView)
        loadContactAvatar(message)
        // The literal string "null" also counts as no name and hides the name view.
        if (message.msg == null || message.msg.isEmpty() || message.msg == "null") {
            messageContactName?.visibility = View.GONE
        } else {
            messageContactName?.text = message.msg
            messageContactName?.visibility = View.VISIBLE
        }
        makeClickListeners(position, baseView, message)
        // Outgoing messages get extra space left of the date for a status drawable, plus their own
        // end padding.
        if (message.isIncoming) {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding)
                    ?: 0
        } else {
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding)
                    ?: 0
            timeRightPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding)
                    ?: 0
        }
        setMessageStatus()
    }
}
