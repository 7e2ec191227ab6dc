/*
 * Builds a reply preview bar in code: a reply icon at the start, an optional square preview image,
 * a title-and-message column, and a cancel button at the end. The constructor creates these
 * children in a fixed order, because the text column anchors itself to the preview image's id when
 * that image exists. After construction, configureView assigns the message, which starts a
 * background lookup of the sender name and picks the panel height. It then fills the preview image
 * and the one-line text according to the message's type ordinal. Tapping cancel is forwarded to
 * the delegate.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.enums.FileExtensionType
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.setMarginEndCompat
import com.zalrebex.zangi.screens.utils.AvatarBitmapLoader
import com.zalrebex.zangi.screens.utils.StickerCache
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.ThumbnailCache
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

import java.io.File
import java.io.FileInputStream

class ReplyView: RelativeLayout {
    /**
     * Must be assigned before the user can tap cancel, because the click handler dereferences it
     * with !!.
     */
    var delegate: ReplyCancelDelegate? = null

    private var replyMessage: TextView? = null
    private var replyTitle: TextView? = null
    private var replyCancel: ImageView? = null
    private var replyImage: ImageView? = null
    private var replyIcon: ImageView? = null

    private var titleAndMessageContainer: RelativeLayout? = null

    private var spannableMessage: CharSequence? = null

    private var msgTypeOrdinal: Int? = null

    private var messageUrl: String? = null

    /**
     * Written only by the message setter, from the result of the emoji parse on the message text.
     */
    var isEmojy = false

    // The message itself is not stored; setting it only updates the title and the panel height.
    var message: ZangiMessage? = null
        set(value) {
            // replyTitle is created in the constructor through createTitleAndMessageContainer, so
            // the !! holds for any constructed view.
            if (value != null) {
                setName(value, replyTitle!!)
                val msg = value.msg
                val builder = StringBuilder()
                // The parse result chooses between two height dimensions: the smile height when it
                // reports emoji, otherwise the normal reply height.
                this.isEmojy = SmileGetterItem.parseEmojisResult(msg, builder)
                if (isEmojy) {
                    // getDimension returns a float, and toInt truncates it. If the view has no
                    // layoutParams yet, the height is not changed at all.
                    layoutParams?.height = MainApplication.getMainContext().resources?.getDimension(R.dimen.reply_view_height_for_smile)?.toInt() ?: 0
                } else {
                    layoutParams?.height = MainApplication.getMainContext().resources?.getDimension(R.dimen.reply_view_height)?.toInt() ?: 0
                }
            } else {
                // Only the title is cleared here; the height set by an earlier message stays as it
                // was.
                replyTitle!!.text = ""
            }
        }

    constructor(context: Context, msgType: Int, messageUrl: String?): super(context) {
        msgTypeOrdinal = msgType
        this.messageUrl = messageUrl

        // The width wraps its content and the height comes from the reply_view_height dimension.
        // The position rule refers to the mic_background sibling, so it only applies inside a
        // RelativeLayout parent that contains that id.
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, context.resources.getDimensionPixelOffset(R.dimen.reply_view_height))
        // END_OF follows the layout direction on API 17 and above; older versions fall back to the
        // fixed RIGHT_OF rule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.END_OF, R.id.mic_background)
        } else
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.mic_background)
        this.layoutParams = layoutParams

        this.minimumHeight = context.resources?.getDimensionPixelOffset(R.dimen.reply_view_height) ?: 0
        backgroundColor = ContextCompat.getColor(context, R.color.color_dark_gray_full_trans)

        createReplyIcon()

        // message types that show a preview image
        if (msgType == 1 || msgType == 2 || msgType == 3 || msgType == 5 || msgType == 6 || msgType == 25) {
            createReplyImage()
        }
        // A non-empty URL also gets a preview slot, whatever the type.
        if (!TextUtils.isEmpty(messageUrl)) {
            createReplyImage()
        }

        // Must run after the image is created, because the container reads replyImage to decide
        // its anchor and margins.
        createTitleAndMessageContainer()
        createReplyCancel()
    }

    private fun createReplyCancel() {
        replyCancel = ImageView(context)
        // A 36dp square, aligned to the parent end, vertically centered, with an 11dp end margin.
        val layoutParams = RelativeLayout.LayoutParams(dpToPx(36), dpToPx(36))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        else layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        layoutParams.setMarginEndCompat(dpToPx(11))
        replyCancel?.layoutParams = layoutParams
        replyCancel?.imageResource = R.drawable.ic_close_action
        replyCancel?.scaleType = ImageView.ScaleType.CENTER_INSIDE
        replyCancel?.setOnClickListener { delegate!!.replyCancelButtonClick() }
        addView(replyCancel)
    }

    private fun  createReplyIcon() {
        replyIcon = ImageView(context)
        replyIcon?.id = R.id.reply_icon
        // 20dp wide with a 13dp start margin, so it spans 13 to 33dp from the start edge. The 10dp
        // bottom margin lifts it above the vertical center.
        val layoutParams = RelativeLayout.LayoutParams(dpToPx(20), wrapContent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        else
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            layoutParams.setMarginStart(dpToPx(13))
        else
            layoutParams.setMargins(dpToPx(13), 0, 0, 0)
        layoutParams.bottomMargin = dpToPx(10)
        replyIcon?.layoutParams = layoutParams
        replyIcon?.imageResource = R.drawable.reply_panel_icon

        addView(replyIcon)
    }

    private fun createReplyImage() {
        replyImage = ImageView(context)
        replyImage?.id = R.id.reply_image
        // The 61dp start margin leaves a 28dp gap after the icon, which ends at 33dp; the image
        // then spans 61 to 95dp.
        val layoutParams = RelativeLayout.LayoutParams(dpToPx(34), dpToPx(34))
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            layoutParams.setMarginStart(dpToPx(61))
        else
            layoutParams.setMargins(dpToPx(61), 0, 0, 0)
        replyImage?.layoutParams = layoutParams
        replyImage?.scaleType = ImageView.ScaleType.CENTER_CROP

        addView(replyImage)
    }

    private fun createReplyMessage() {
        replyMessage = TextView(context)
        replyMessage?.id = R.id.reply_message
        // matchParent makes the message as wide as the container, and setSpannableMessage uses
        // that measured width as its ellipsizing budget.
        val layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        // BELOW refers to reply_title, which lives in the same container, so the title must be
        // added first.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.reply_title)
        replyMessage?.layoutParams = layoutParams
        replyMessage?.gravity = if (LayoutDirectionManager.isRtl()) Gravity.END or Gravity.BOTTOM else Gravity.START or Gravity.BOTTOM
        replyMessage?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_title_text_size))
        replyMessage?.ellipsize = TextUtils.TruncateAt.END
        replyMessage?.maxLines = 1
        replyMessage?.textColor = ContextCompat.getColor(context, R.color.color_black)
        // An unspecified measure gives the view a provisional size before its first layout pass.
        replyMessage?.measure(0, 0)
        titleAndMessageContainer?.addView(replyMessage)
    }

    private fun createReplyTitle() {
        replyTitle = TextView(context)
        replyTitle?.id = R.id.reply_title
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        replyTitle?.layoutParams = layoutParams
        replyTitle?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_title_text_size))
        replyTitle?.maxLines = 1
        replyTitle?.typeface = Typeface.SANS_SERIF
        // This assignment replaces the SANS_SERIF set just above, so the title ends up in the
        // default bold typeface.
        replyTitle?.typeface = Typeface.DEFAULT_BOLD
        replyTitle?.ellipsize = TextUtils.TruncateAt.END
        replyTitle?.textColor = ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color)
        titleAndMessageContainer?.addView(replyTitle)
    }

    private fun createTitleAndMessageContainer() {
        titleAndMessageContainer = RelativeLayout(context)
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // With an image, the text starts 11dp after it, at 61+34+11 = 106dp. Without one, the 61dp
        // start margin puts the text where the image would have begun, with an extra 4dp top
        // margin.
        if (replyImage != null) {
            val id = replyImage!!.id
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.END_OF, id)
                layoutParams.setMarginStart(dpToPx(11))
            } else {
                layoutParams.addRule(RelativeLayout.RIGHT_OF, id)
                layoutParams.setMargins(dpToPx(11), 0, 0, 0)
            }
            layoutParams.setMarginEndCompat(context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin))
        } else {
            layoutParams.setMargins(dpToPx(61), dpToPx(4), context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin), 0)
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        titleAndMessageContainer?.layoutParams = layoutParams

        // The title is created first so that the message's BELOW rule can resolve reply_title.
        createReplyTitle()
        createReplyMessage()

        addView(titleAndMessageContainer)
    }

    /**
     * Decodes the whole file and passes it to MediaUtils.toRoundedSquare. use closes the stream.
     * Any exception, such as a missing file or a missing path, is printed and null is returned,
     * and setImageBitmap(null) then leaves the image empty.
     */
    private fun getBitmap(path: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val imagefile = File(path)
            val options = BitmapFactory.Options()
            options.outWidth = dpToPx(34)
            options.outHeight = dpToPx(34)
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            bitmap = MediaUtils.toRoundedSquare(FileInputStream(imagefile).use { BitmapFactory.decodeStream(it, null, options) })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return bitmap
    }

    /**
     * Prefers the first contact entry flagged zangi, taking its fullNumber or else its number. If
     * that is still null or empty, it falls back to entry 0's fullNumber, then entry 0's number.
     * For example, entries [A zangi=false, full "111"; B zangi=true, full "", number "222"] give
     * "222". With no entries, the initial empty string is passed on.
     */
    private fun setContactAvatar(message: ZangiMessage) {
        var phone: String? = ""
        if (message.getContactMessageInfo() != null && message.getContactMessageInfo().size > 0) {
            val listSize = message.getContactMessageInfo().size
            loop@ for (i in 0 until listSize) {
                if (message.getContactMessageInfo()[i].zangi == true) {
                    phone = message.getContactMessageInfo()[i].fullNumber
                    if (phone == null || phone == "") {
                        phone = message.getContactMessageInfo()[i].number
                    }
                    break@loop
                }
            }
            if (phone == null || phone == "") {
                phone = message.getContactMessageInfo()[0].fullNumber
            }
            if (phone == null || phone == "") {
                phone = message.getContactMessageInfo()[0].number
            }
        }
        ThumbnailCache.loadImage(context, replyImage, phone!!, null, false, R.drawable.ic_default_contact_avatar)
    }

    /**
     * Runs on a new thread because the profile and contact lookups happen synchronously. Each
     * outcome posts its text back to the UI thread, since a TextView may only be changed there.
     */
    private fun setName(message: ZangiMessage, text: TextView) {
        val nameThread = Thread {
            // The normalized sender number is the last fallback and is also the key for both
            // lookups.
            var name: String? = PhoneUtils.normalizeNumber(message.from)
            val profileDto: Profile? = ZangiEngine.getInstance().profileService.getProfile(name)
            val mineProfileDto: Profile? = ZangiEngine.getInstance().profileService.getMyProfile()
            // A sender profile whose key matches the user's own profile key is shown as the "you"
            // string.
            if (profileDto != null && mineProfileDto != null && profileDto.key.equals(mineProfileDto.key)) {
                name = context!!.resources.getString(R.string.you)
                context!!.runOnUiThread { text.text = name }
                return@Thread
            }
            val contactService = ZangiEngine.getInstance().contactService
            val contact: ZangiContact? = contactService.getContactByNumber(name)
            if (contact != null) {
                // A saved contact's name wins over the profile's display name.
                name = contact.name
                context!!.runOnUiThread { text.text = name }
                return@Thread
            }
            if (profileDto != null) {
                val number: String = profileDto.getKey()
                // The profile key is passed as the default, and it is also used if the helper
                // still returns null.
                var displayName: String? = ProfileServiceImpl.getDisplayNameOrDefault(profileDto, number)
                if (displayName == null) displayName = number
                context!!.runOnUiThread { text.text = displayName }
                return@Thread
            }
            context!!.runOnUiThread { text.text = name }
        }
        nameThread.start()
    }

    /**
     * post defers the work until the view has been laid out, so measuredWidth reflects the real
     * width. The text is fitted to that width minus the horizontal padding. If the ellipsized
     * result is empty, the full text is set instead and left to the view's own one-line END
     * ellipsizing.
     */
    private fun setSpannableMessage(text: CharSequence) {
        replyMessage?.post {
            val paint = replyMessage?.paint
            val availableWidth = replyMessage!!.measuredWidth - replyMessage!!.paddingRight - replyMessage!!.paddingLeft
            val withEllipsis = TextUtils.ellipsize(text, paint, availableWidth.toFloat(), TextUtils.TruncateAt.END)
            if (TextUtils.isEmpty(withEllipsis)) {
                replyMessage!!.text = text
            } else {
                replyMessage!!.text = withEllipsis
            }
        }
    }

    @Suppress("DEPRECATION")
    fun configureView(message: ZangiMessage, charSequence: CharSequence) {
        this.message = message
        when (message.msgTypeOrdinal) {
            0 -> {
                if (message.imageUrl != null) {
                    replyImage?.setImageBitmap(getBitmap(message.imageUrl))
                }
                // extra is shown unless it is empty or one of the two marker values; in those
                // cases the caller's text is used.
                if (!TextUtils.isEmpty(message.extra) && message.extra != "NONE" && message.extra != "faild") {
                    setSpannableMessage(message.extra)
                } else {
                    setSpannableMessage(charSequence)
                }
            }
            1 -> {
                // The text falls back from the message body, to the GIF string when isGif is set,
                // to the gallery string. The preview always comes from thumbPath.
                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else if (message.isGif) {
                    setSpannableMessage(context.getString(R.string.gif_message))
                } else {
                    setSpannableMessage(context.getString(R.string.photo_galery))
                }
                replyImage?.setImageBitmap(getBitmap(message.thumbPath))
            }
            2 -> {
                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.vieo_galery))
                }

                replyImage?.setImageBitmap(getBitmap(message.thumbPath))
            }
            3 -> {
                // The map drawable shows while loading. The bitmap is center-cropped and then
                // rounded with a 6px radius.
                val options = RequestOptions()
                options.placeholder(R.drawable.map)
                options.transforms(CenterCrop(), RoundedCorners(6))
                // The image path is the core temp directory followed by the message id and ".png".
                val location = CoreServiceImpl.tempDir + message.msgId + ".png"
                // replyImage exists here because ordinal 3 is in the constructor's list of types
                // that get a preview slot.
                Glide.with(context).asBitmap().apply(options).load(location).into(replyImage!!)

                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.location_title))
                }
            }
            4 -> {
                setSpannableMessage(context.getString(R.string.voice))
            }
            5 -> {
                // FIT_CENTER shows the whole sticker inside the square instead of cropping it.
                replyImage?.scaleType = ImageView.ScaleType.FIT_CENTER
                setSpannableMessage(context.getString(R.string.sticker_message))
                var packid = 0
                try {
                    // The id string is parsed as an integer, and any failure in the lookup or the
                    // parse leaves the value at 0.
                    packid = Integer.valueOf(ZangiEngine.getInstance().stickerService.getStickerFileInfo(message.msgInfo).id)
                } catch (e: Exception) {
                    // pack id stays 0 when the sticker info can't be resolved
                }
                // Shared by the 1000+ branch and the cache-map branch; the other two loads create
                // their own StickerCache.
                val cache = StickerCache(context)
                // Pack id ranges decide the loader: 2000 and above load the message's sticker,
                // 1000–1999 use the cache by msgInfo, and 0 uses the cache map or the message.
                // Ids 1–999 load no image.
                if (packid >= 2000) {
                    StickerCache(context).loadImage(message, replyImage, R.drawable.sticker_loading)
                } else if (packid >= 1000) {
                    cache.loadImage(message.msgInfo, replyImage, 0)
                } else if (packid == 0) {
                    val msgInfo = message.msgInfo
                    if (cache.stickerMap.containsKey(msgInfo)) {
                        cache.loadImage(cache.stickerMap[msgInfo], replyImage, 0)
                    } else {
                        StickerCache(context).loadImage(message, replyImage, R.drawable.sticker_loading)
                    }
                }
                // Sets the height back to the same 34dp used by createReplyImage, so the sticker
                // keeps the standard preview size.
                replyImage!!.layoutParams.height = dpToPx(34)
            }
            6 -> {
                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.file_title))
                }
                // When zangiFileInfo is null, the safe call passes null to getFileExtensionType.
                val fileType: FileExtensionType = MediaUtils.getFileExtensionType(message.zangiFileInfo?.fileType)
                val resourceId = AvatarBitmapLoader(context).getFileTypeIcon(fileType, context)
                // The icon resource is turned into a bitmap here and set directly on the preview
                // slot.
                val scaledBitmap = ScreenUtils.toBitmap(resourceId)
                replyImage?.setImageBitmap(scaledBitmap)
            }
            25 -> {
                // Picks a phone number from the shared contact entries and loads its avatar, with
                // the default contact drawable for that call.
                setContactAvatar(message)
                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.indicator_contacts))
                }
            }
            else -> {
                // Any ordinal without its own branch shows its body if present, otherwise the
                // deleted-message string.
                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.deleted_message_title_for_reply_messages))
                }
            }
        }

    }

    /**
     * Implemented by the owner of this view to react when the cancel button is tapped.
     */
    interface ReplyCancelDelegate {
        fun replyCancelButtonClick()
    }
}
