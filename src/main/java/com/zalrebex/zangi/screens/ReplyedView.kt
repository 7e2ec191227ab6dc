/*
 * Builds the compact reply preview: a strip showing the quoted message's sender, a one-line
 * summary and an optional thumbnail. The constructor lays out three children in a fixed order,
 * each anchored to the previous one by id: the accent line, then the image, then a container
 * holding the title over the message. configureView is the main entry point. It picks the
 * thumbnail and summary text from the quoted message's type ordinal, and starts a background name
 * lookup that posts its result back to the UI thread. Sender names are cached in a companion map
 * shared by every instance, so later previews can show a name before their own lookup finishes.
 */
package com.zalrebex.zangi.screens

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.utils.StickerCache
import com.zalrebex.zangi.screens.widget.ReplyImageView
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.wrapContent
import java.util.HashMap

/**
 * Extends RelativeLayout so children can be positioned with id-based rules such as END_OF and
 * BELOW.
 */
@SuppressLint("ViewConstructor")
class ReplyedView(context: Context, private val messageUrl: String?,
                  screenWidth: Int, smilesMap: Map<String, Spanned>) : RelativeLayout(context) {

    /**
     * The children below are created once in init and reused by every later configureView call, so
     * each call must overwrite any state an earlier call changed.
     */
    private var replyTitle: TextView? = null
    private var replyMessage: TextView? = null
    private var replyImage: ReplyImageView? = null
    /**
     * Side length in pixels of the thumbnail; set to 34dp in init and reapplied at the start of
     * every configureView.
     */
    private var imagesSize: Int = 0
    /**
     * Holds the quoted message passed to setMessage, not the message that contains the reply.
     */
    private var message: ZangiMessage? = null
    /**
     * Per-instance cache from message id to the phone number chosen by setContactAvatar; created
     * on first use.
     */
    private var contactNumbersMap: HashMap<String, String>? = null
    private var titleAndMessageContainer: RelativeLayout? = null
    private var spannableMessage: CharSequence? = null
    private var replyStartVerticalLine: View? = null
    /**
     * A single Rect reused by getTextWidth to receive text bounds.
     */
    private val bounds: Rect = Rect()
    private var titleName: String? = null
    /**
     * Identity token for the newest name lookup; a NameLoader may write to the title only while
     * its own ref is still this one.
     */
    private var latestNameRef: Ref.ObjectRef<String?>? = null


    var smilesMap: Map<String, Spanned> = smilesMap

    companion object {
        /**
         * Shared by all instances: it maps an extracted sender number to the display name
         * NameLoader resolved for it. It is written on the UI thread and read by configureView to
         * fill the title immediately.
         */
        var dynamicNameMap: HashMap<String, String>? = HashMap()
    }

    /**
     * The order matters: the image's rules refer to the line's id, and the container checks
     * whether replyImage already exists before anchoring to it.
     */
    init {
        imagesSize = dpToPx(34)
        titleName = context.resources.getString(R.string.you)
        // A non-positive screenWidth falls back to wrap-content; the RIGHT_OF rule refers to a
        // sibling id in the parent layout.
        layoutParams = LayoutParams(if (screenWidth > 0) screenWidth else wrapContent, dpToPx(34)).apply {
            addRule(RIGHT_OF, R.id.mic_background)
            addRule(ALIGN_PARENT_TOP)
        }
        minimumHeight = dpToPx(34)

        setBackgroundColor(ContextCompat.getColor(context, R.color.color_dark_gray_full_trans))
        createReplyStartVerticalLine()
        createReplyImage()

        createTitleAndMessageContainer()
    }

    /**
     * Places the thumbnail next to the accent line, 8dp away. API 17 and above use the start/end
     * rules so the layout mirrors in right-to-left locales; older versions use left/right.
     */
    private fun createReplyImage() {
        replyImage = ReplyImageView(context).apply {
            id = R.id.reply_image
            this.avatarSizeType = AvatarImageView.Companion.AvatarSizeType.SMALL
        }
        replyImage?.apply {
            layoutParams = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                LayoutParams(imagesSize, imagesSize).apply {
                    addRule(CENTER_IN_PARENT)
                    addRule(END_OF, R.id.blue_line)
                    marginStart = dpToPx(8)
                }
            } else {
                LayoutParams(imagesSize, imagesSize).apply {
                    addRule(CENTER_IN_PARENT)
                    addRule(RIGHT_OF, R.id.blue_line)
                    leftMargin = dpToPx(8)
                }
            }
        }
        addView(replyImage)
    }

    /**
     * Creates the single-line summary under the title and ends overflowing text with an ellipsis.
     */
    private fun createReplyMessage() {
        replyMessage = TextView(context).apply {
            id = R.id.reply_message
            layoutParams = LayoutParams(matchParent, wrapContent).apply {
                addRule(BELOW, R.id.reply_title)
            }
            // Text is aligned toward the reading start and pushed to the bottom of its line.
            gravity = if (LayoutDirectionManager.isRtl()) Gravity.END or Gravity.BOTTOM else Gravity.START or Gravity.BOTTOM
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_title_text_size))
            maxLines = 1
            setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
            ellipsize = TextUtils.TruncateAt.END
            // Measures with unspecified size constraints so the text view has measured dimensions
            // before it is attached.
            measure(0, 0)
        }
        titleAndMessageContainer?.addView(replyMessage)
    }

    /**
     * Creates the accent bar that anchors the whole row. A missing dimension resolves to a size of
     * 0.
     */
    private fun createReplyStartVerticalLine() {
        replyStartVerticalLine = View(context).apply {
            id = R.id.blue_line
            layoutParams = LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.reply_vertical_line_width)
                    ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.reply_vertical_line_height)
                    ?: 0).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    addRule(ALIGN_PARENT_START)
                } else {
                    addRule(ALIGN_PARENT_LEFT)
                }
                addRule(CENTER_VERTICAL)
                setMarginEndCompat(dpToPx(2))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    marginStart = dpToPx(9)
                } else {
                    leftMargin = dpToPx(9)
                }
            }
            setBackgroundResource(R.drawable.reply_line_shape)
        }
        addView(replyStartVerticalLine)
    }

    /**
     * Creates the bold single-line sender name at the top of the container; the message view is
     * placed BELOW its id.
     */
    private fun createReplyTitle() {
        replyTitle = TextView(context).apply {
            id = R.id.reply_title
            layoutParams = LayoutParams(wrapContent, wrapContent).apply {
                addRule(ALIGN_PARENT_TOP)
            }
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1

            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_title_text_size))
            typeface = Typeface.DEFAULT_BOLD
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))
        }
        titleAndMessageContainer?.addView(replyTitle)
    }

    /**
     * Creates a 34dp-tall block, centred vertically, that sits after the thumbnail, or after the
     * accent line when there is no thumbnail, with 10dp at the start and 7dp at the end. Inside
     * it, the title must be added before the message so the BELOW rule finds the title's id.
     */
    private fun createTitleAndMessageContainer() {
        titleAndMessageContainer = RelativeLayout(context)
        titleAndMessageContainer?.layoutParams = LayoutParams(wrapContent, dpToPx(34)).apply {
            if (replyImage != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    addRule(END_OF, replyImage?.id!!)
                } else {
                    addRule(RIGHT_OF, replyImage?.id!!)
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    addRule(END_OF, R.id.blue_line)
                } else {
                    addRule(RIGHT_OF, R.id.blue_line)
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                marginStart = dpToPx(10)
            } else {
                leftMargin = dpToPx(10)
            }
            setMarginEndCompat(dpToPx(7))
            addRule(CENTER_VERTICAL)
        }
        createReplyTitle()
        createReplyMessage()
        addView(titleAndMessageContainer)
    }

    /**
     * Returns the quoted text for display. When the message info says there are no smileys, the
     * raw text is returned. Otherwise a span prepared earlier in smilesMap under the quoted
     * message id is used. Failing that, the emoji codes are converted to HTML, rendered with
     * SmileGetterItem as the image getter, and the images are centred. The result of that
     * conversion is not stored back into smilesMap.
     */
    private fun getReplyMessage(message: ZangiMessage): CharSequence {
        if (message.replyMessage.zangiMessageInfo != null && message.replyMessage.zangiMessageInfo.hasSmile == 0) {
            replyMessage!!.ellipsize = TextUtils.TruncateAt.END
            return message.replyMessage.msg
        }
        var msg: CharSequence
        if (!smilesMap.containsKey(message.replyMessage.msgId)) {
            val originalMsg = message.replyMessage.msg
            msg = originalMsg
            val out = StringBuilder()
            if (SmileGetterItem.parseEmojisResult(originalMsg, out)) {
                val convertedString = out.toString()
                val imageGetter = SmileGetterItem(context.resources, false)
                val spanned = Html.fromHtml(convertedString, imageGetter, null)
                msg = spanned!!
                SmileGetterItem.setCentredSpan(out, spanned)
            } else {
                // The emoji parse failed, so msg remains the plain original text.
                replyMessage!!.ellipsize = TextUtils.TruncateAt.END
            }
        } else {
            msg = smilesMap.getValue(message.replyMessage.msgId)
        }
        return msg
    }

    /**
     * Measures the pixel width of the view's current text in its paint. With a null view the
     * shared bounds are not updated and the last measured width is returned.
     */
    private fun getTextWidth(view: TextView?): Int {
        if (view != null) {
            val text = view.text.toString()
            view.paint?.getTextBounds(text, 0, view.text?.length ?: 0, bounds)
        }
        return bounds.width()
    }

    /**
     * Chooses which phone number's avatar to show for a contact-card message and caches the choice
     * by message id. Priority: the first contact flagged as an app user (its full number,
     * otherwise its number), then the first contact's full number, then its number. Example:
     * contacts [A: flag false, full "+1"; B: flag true, full "", number "55"] give "55". When
     * there are no contacts, the number is "" and nothing is cached.
     */
    private fun setContactAvatar(message: ZangiMessage) {
        if (this.contactNumbersMap == null) {
            this.contactNumbersMap = HashMap()
        }
        var getNumberFromMessage: String?
        if (this.contactNumbersMap!![message.msgId] != null) {
            getNumberFromMessage = this.contactNumbersMap!![message.msgId]
        } else if (message.contactMessageInfo != null && message.contactMessageInfo.size > 0) {
            getNumberFromMessage = ""
            // prefer the first contact that uses the app
            for (i in 0 until message.contactMessageInfo.size) {
                if (message.contactMessageInfo[i].zangi == true) {
                    getNumberFromMessage = message.contactMessageInfo[i].fullNumber
                    if (getNumberFromMessage == null || getNumberFromMessage == "") {
                        getNumberFromMessage = message.contactMessageInfo[i].number
                    }
                    break
                }
            }
            if (getNumberFromMessage == null || getNumberFromMessage == "") {
                getNumberFromMessage = message.contactMessageInfo[0].fullNumber
            }
            if (getNumberFromMessage == null || getNumberFromMessage == "") {
                getNumberFromMessage = message.contactMessageInfo[0].number
            }
            this.contactNumbersMap!![message.msgId] = getNumberFromMessage ?: ""
        } else {
            getNumberFromMessage = ""
        }
        if (getNumberFromMessage != null) {
            message.msg?.contains(getNumberFromMessage)
        }
        // A null or empty result still triggers loadAvatar, with "".
        replyImage?.loadAvatar(getNumberFromMessage ?: "")
    }

    /**
     * Starts a name lookup on a new thread. The number itself is the initial value, so it is what
     * gets displayed if no better name is found. Registering nameRef as latestNameRef before
     * starting lets a newer call make this result stale.
     */
    private fun setName(message: ZangiMessage, view: TextView) {
        val number = PhoneUtils.extractNumber(message.from)
        val nameRef = Ref.ObjectRef<String?>()
        nameRef.element = number
        latestNameRef = nameRef
        Thread(NameLoader(number, nameRef, view)).start()
    }

    /**
     * Runs off the UI thread and resolves a display name in this order: "you" when the profile
     * matches the user's own profile, then the stored contact name, then the profile's display
     * name or its key, then the raw number. Every branch sets the title on the UI thread only if
     * this lookup is still the latest, and always records the name in the shared cache.
     */
    private inner class NameLoader(val number: String, val nameRef: Ref.ObjectRef<String?>, val view: TextView) : Runnable {
        override fun run() {
            var mNameRef = nameRef
            val profile = NotificationHelper.getInstance().profileService.getProfile(number)
            val myProfile = NotificationHelper.getInstance().profileService.myProfile
            // Profiles are compared by key, so a number that resolves to the user's own profile
            // gets the localized "you" string.
            if (profile != null && myProfile != null && profile.key == myProfile.key) {
                mNameRef.element = context.resources.getString(R.string.you)
                context.runOnUiThread {
                    if (latestNameRef === nameRef) view.text = nameRef.element
                    dynamicNameMap?.put(number, nameRef.element!!)
                }
                // Returns early so the contact and profile lookups are not run for the user's own
                // number.
                return
            }
            val zangiContact = NotificationHelper.getInstance().contactService.getContactByNumber(number)
            if (zangiContact != null) {
                mNameRef.element = zangiContact.name
                context.runOnUiThread {
                    if (latestNameRef === nameRef) view.text = nameRef.element
                    dynamicNameMap?.put(number, nameRef.element!!)
                }
            } else {
                if (profile != null) {
                    val key = profile.key
                    mNameRef.element = ProfileServiceImpl.getDisplayName(profile, key)
                    if (mNameRef.element == null) {
                        mNameRef.element = key
                    }
                    context.runOnUiThread {
                        if (latestNameRef === nameRef) view.text = nameRef.element
                        dynamicNameMap?.put(number, nameRef.element!!)
                    }
                } else {
                    context.runOnUiThread {
                        if (latestNameRef === nameRef) view.text = nameRef.element
                        dynamicNameMap?.put(number, nameRef.element!!)
                    }
                }
            }
        }
    }

    /**
     * Fills the preview from message.replyMessage. The title is set first, from "you" for outgoing
     * messages or from the shared name cache, so something appears at once; setMessage then starts
     * the asynchronous lookup that may replace it. An incoming sender whose number is not cached
     * keeps whatever title was shown before.
     */
    fun configureView(message: ZangiMessage) {
        val number = PhoneUtils.extractNumber(message.replyMessage.from)
        if (!message.replyMessage.isIncoming) {
            replyTitle?.text = titleName
        } else if (number != null && dynamicNameMap!!.containsKey(number)) {
            replyTitle?.text = dynamicNameMap!![number]
        }

        setMessage(message.replyMessage)

        // Resets the size and gravity because the contact-card branch enlarges the image to 40dp
        // and the sticker branch centres it, and the view may be reused.
        replyImage?.layoutParams?.width = imagesSize
        replyImage?.layoutParams?.height = imagesSize
        replyImage?.gravity = Gravity.NO_GRAVITY

        when (message.replyMessage.msgTypeOrdinal) {

            // location
            3 -> {
                replyImage?.visibility = View.VISIBLE
                replyImage?.defaultImageResId = R.drawable.map
                // Thumbnails are read from the core temp directory as <rel>.png for locations and
                // <rel>.jpg for images and videos.
                replyImage?.loadImageThumb("${CoreServiceImpl.tempDir}${message.replyMessage.rel}.png", imagesSize, imagesSize)
                if (!TextUtils.isEmpty(message.replyMessage.msg)) {
                    setSpannableMessage(message.replyMessage.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.location_title))
                }
            }

            // sticker
            5 -> {
                replyImage?.visibility = View.VISIBLE
                replyImage?.defaultImageResId = R.drawable.sticker_loading
                replyImage?.gravity = Gravity.CENTER
                setSpannableMessage(context.getString(R.string.sticker_message))
                // The parsed sticker file id picks one of the loading routes below; if it cannot
                // be read or parsed, the value stays 0.
                var StickerViewSize = 0
                try {
                    val st = NotificationHelper.getInstance().stickerService.getStickerFileInfo(message.replyMessage.msgInfo)
                    StickerViewSize = Integer.valueOf(st.id)
                } catch (ex: Exception) {

                }
                val stickerCache = StickerCache(context)
                if (replyImage != null) {
                    // For example, id 2500 loads by the stored file name; 1500 loads by the raw
                    // message info; 0 first checks StickerCache's map for a replacement id. Ids
                    // from 1 to 999 load nothing.
                    if (StickerViewSize >= 2000) {
                        val sticerId = ZangiEngine.getInstance().stickerService.getStickerFileInfo(message.replyMessage.msgInfo).getFileName(true)
                        replyImage?.loadStickerWithId(sticerId, imagesSize, imagesSize)
                    } else if (StickerViewSize >= 1000) {
                        val sticerId = message.replyMessage.msgInfo
                        replyImage?.loadStickerWithId(sticerId, imagesSize, imagesSize)
                    } else if (StickerViewSize == 0) {
                        val sticerId = message.replyMessage.msgInfo
                        if (stickerCache.stickerMap.containsKey(sticerId)) {
                            replyImage?.loadStickerWithId(stickerCache.stickerMap[sticerId]!!, imagesSize, imagesSize)
                        } else {
                            replyImage?.loadStickerWithId(sticerId, imagesSize, imagesSize)
                        }
                    }
                }
            }
            // voice
            4 -> {
                replyImage?.visibility = View.GONE
                setSpannableMessage(context.getString(R.string.voice))
            }
            // file
            6 -> {
                replyImage?.visibility = View.VISIBLE
                if (!TextUtils.isEmpty(message.replyMessage.msg)) {
                    setSpannableMessage(message.replyMessage.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.file_title))
                }
                if (replyImage != null) {
                    // The file type drives which icon loadImageWithType shows; zangiFileInfo is
                    // required to be non-null here.
                    replyImage?.loadImageWithType(message.replyMessage.zangiFileInfo!!.fileType, imagesSize, imagesSize)
                }
            }

            // image
            1 -> {
                replyImage?.visibility = View.VISIBLE
                if (!TextUtils.isEmpty(message.replyMessage.msg)) {
                    setSpannableMessage(message.replyMessage.msg)
                } else {
                    setSpannableMessage(if (message.replyMessage.isGif) context.getString(R.string.gif_message) else context.getString(R.string.photo_galery))
                }
                // GIFs use the local file matched to their remote path, which may be null; still
                // images use the temp-directory JPEG.
                val imagePath = if (message.replyMessage.isGif) MediaUtils.getGifFile(message.replyMessage.fileRemotePath)?.absolutePath
                else "${CoreServiceImpl.tempDir}${message.replyMessage.rel}.jpg"

                replyImage?.loadImageThumb(imagePath, imagesSize, imagesSize)
            }

            // video
            2 -> {
                replyImage?.visibility = View.VISIBLE
                replyImage?.loadImageThumb("${CoreServiceImpl.tempDir}${message.replyMessage.rel}.jpg", imagesSize, imagesSize)
                if (!TextUtils.isEmpty(message.replyMessage.msg)) {
                    setSpannableMessage(message.replyMessage.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.vieo_galery))
                }
            }

            // contact card
            25 -> {
                // Contact cards use a 40dp avatar and a 40dp line. The image size is reset on the
                // next call, but the line height is not changed anywhere else in this class.
                replyStartVerticalLine?.layoutParams?.height = dpToPx(40)
                replyImage?.visibility = View.VISIBLE
                replyImage?.defaultImageResId = R.drawable.default_contact_avatar_big
                replyImage?.layoutParams?.width = dpToPx(40)
                replyImage?.layoutParams?.height = dpToPx(40)
                if (!TextUtils.isEmpty(message.replyMessage.msg)) {
                    setSpannableMessage(message.replyMessage.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.indicator_contacts))
                }
                setContactAvatar(message.replyMessage)
            }

            // text
            0 -> {
                // Messages with a link show the preview image and the link title. A title that is
                // empty, "NONE" or "faild" falls back to the message text.
                if (message.replyMessage.zangiMessageInfo?.hasLink == 1) {
                    replyImage?.visibility = View.VISIBLE
                    replyImage?.loadImageThumb(message.replyMessage.imageUrl, imagesSize, imagesSize)

                    if (!TextUtils.isEmpty(message.replyMessage.title)
                            && message.replyMessage.title != "NONE"
                            && message.replyMessage.title != "faild") {
                        setSpannableMessage(message.replyMessage.title)
                    } else {
                        setSpannableMessage(getReplyMessage(message))
                        // Clears any italic style left by an earlier deleted-message preview on
                        // this reused view.
                        replyMessage?.typeface = Typeface.create(replyMessage?.typeface, Typeface.NORMAL)
                    }
                } else {
                    replyImage?.visibility = View.GONE
                    if (TextUtils.isEmpty(message.replyMessage.msg)) {
                        // Empty text is shown as a deleted message, in italics.
                        setSpannableMessage(context.getString(R.string.deleted_message_title_for_reply_messages))
                        replyMessage?.setTypeface(replyMessage?.typeface, Typeface.ITALIC)
                    } else {
                        setSpannableMessage(getReplyMessage(message))
                        replyMessage?.typeface = Typeface.create(replyMessage?.typeface, Typeface.NORMAL)
                    }
                }
            }

            else -> {
                if (!TextUtils.isEmpty(message.replyMessage.msg)) {
                    setSpannableMessage(message.replyMessage.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.deleted_message_title_for_reply_messages))
                }
            }
        }

    }

    /**
     * Returns the quoted message stored by setMessage, or null.
     */
    fun getMessage(): ZangiMessage? {
        return message
    }

    /**
     * Looks up the stored message whose reference matches the quoted message's rel and returns its
     * database id; returns -1 when the lookup finds nothing.
     */
    val rel: Long
        get() {
            val messageDb = ZangiEngine.getInstance().storageService.getMessageById(message?.rel)
            var messageId = -1L
            if (messageDb != null) {
                messageId = messageDb.id
            }
            return messageId
        }

    fun getReplyStartVerticalLine(): View? {
        return replyStartVerticalLine
    }

    /**
     * Estimates the preview's width in pixels: 35dp of fixed padding, plus the thumbnail and its
     * 10dp gap when the image is visible, plus the width of the wider text. The wider line is
     * chosen by text size times character count. For example, title 14px × 5 = 70 against message
     * 14px × 20 = 280 measures the message. Requires the title and message text to be non-null.
     */
    fun getReplyWidth(): Int {
        var width = dpToPx(15) + dpToPx(10) + dpToPx(10)
        if (replyImage?.visibility == View.VISIBLE) width += imagesSize + dpToPx(10)

        width += if (replyTitle?.textSize!!.toInt() * replyTitle?.text?.length!! > replyMessage?.textSize!!.toInt() * replyMessage?.text?.length!!) {
            getTextWidth(replyTitle)
        } else {
            getTextWidth(replyMessage)
        }
        return width
    }


    fun getTitleAndMessageContainer(): RelativeLayout? {
        return titleAndMessageContainer
    }

    /**
     * Starts the name lookup for a non-null message and clears the title for null. Either way, the
     * message is stored for getMessage and rel.
     */
    fun setMessage(message: ZangiMessage?) {
        if (message != null) {
            setName(message, replyTitle!!)
        } else {
            replyTitle!!.text = ""
        }
        this.message = message
    }


    /**
     * Only replaces the stored reference; the view is not added to or removed from this layout.
     */
    fun setReplyStartVerticalLine(replyStartVerticalLine: View?) {
        this.replyStartVerticalLine = replyStartVerticalLine
    }

    /**
     * Only replaces the stored reference; the layout's children do not change.
     */
    fun setTitleAndMessageContainer(titleAndMessageContainer: RelativeLayout?) {
        this.titleAndMessageContainer = titleAndMessageContainer
    }

    /**
     * Shows the given text in the summary line and keeps a copy of it in the spannableMessage
     * field.
     */
    private fun setSpannableMessage(spannableMessage: CharSequence?) {
        replyMessage!!.text = spannableMessage
        this.spannableMessage = spannableMessage
    }

}
