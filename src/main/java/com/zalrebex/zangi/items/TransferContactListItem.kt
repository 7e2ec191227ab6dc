/*
 * Builds a horizontal list row in code that shows an avatar and a one-line name, and passes taps
 * to a listener. The constructor sets the padding and the click handler, then adds the avatar
 * before the name. configureItem stores the row position that the click handler later hands to the
 * delegate. It then fills the name and the avatar from a ForwardItemInfo.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.ForwardItemInfo
import com.zalrebex.zangi.utils.ThumbnailCache
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class TransferContactListItem(context: Context) : LinearLayout(context) {
    /**
     * Both views are assigned by createAvatarImg and createName during init, so they are set
     * before any outside call can reach them.
     */
    lateinit var avatarImg: ImageView
    lateinit var name : TextView

    /**
     * Stays null until configureItem runs, so a click before that reports null.
     */
    var position: Int? = null

    var delegate: ItemClickListener? = null

    init {
        orientation = HORIZONTAL
        val params = LinearLayout.LayoutParams(matchParent, wrapContent)

        // The start padding comes from a dimen resource and falls back to 0. Top and bottom
        // padding are 4 dp and the end padding is 10 dp.
        val paddingBig = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        val paddingVerySmall = dpToPx(4)
        val paddingMiddle = dpToPx( 10)
        setPadding(paddingBig, paddingVerySmall, paddingMiddle, paddingVerySmall)
        layoutParams = params

        setOnClickListener {
            delegate?.onItemClick(position)
        }

        // The avatar is added first so it sits to the left of the name in this horizontal row.
        createAvatarImg()
        createName()
    }

    fun createAvatarImg() {
        avatarImg = ImageView(context)
        avatarImg.isClickable = false
        avatarImg.isSaveEnabled = true
        avatarImg.scaleType = ImageView.ScaleType.CENTER_CROP
        avatarImg.imageResource = R.drawable.chat_default_avatar

        val avatarSize = context?.resources
                ?.getDimensionPixelOffset(R.dimen.contact_tab_adapter_avatar_size) ?: 0
        // The width and height use the same dimen, so the avatar is square.
        val params = LinearLayout.LayoutParams(avatarSize, context?.resources?.getDimensionPixelOffset(R.dimen.contact_tab_adapter_avatar_size) ?: 0)
        val paddingMiddle = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        params.rightMargin = paddingMiddle
        // marginEnd only exists from API 17, so older versions get rightMargin alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginEnd = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        }
        avatarImg.layoutParams = params
        addView(avatarImg)
    }

    fun createName() {
        name = TextView(context)
        name.textColor = ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page)
        name.textSize = 16f
        name.ellipsize = TextUtils.TruncateAt.END
        name.maxLines = 1
        val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
        params.gravity = Gravity.CENTER_VERTICAL
        name.layoutParams = params
        addView(name)
    }

    /**
     * Stores the position first, then shows either the contact's data or, when there is no
     * contact, item.text.
     */
    fun configureItem(item: ForwardItemInfo, position: Int) {
        this.position = position
        val contact = item.contact
        if (contact != null) {
            name.text = contact.name

            // Avatar key: profile picture suffix, else the first number (full or formatted)
            val sippImgUrl =
                    if (!TextUtils.isEmpty(contact.ppUriSuffix)) contact.ppUriSuffix
                    else if (contact.numbers?.size ?: 0 > 0) {
                        // For example, if ppUriSuffix is empty and the first number has an empty
                        // fullNumber but a non-empty number, the key is that number formatted with
                        // the current country code. With an empty or null numbers list the key is
                        // null.
                        if (!TextUtils.isEmpty(contact.numbers!![0].fullNumber)) contact.numbers!![0].fullNumber
                        else if (!TextUtils.isEmpty(contact.numbers!![0].number)) PhoneUtils.formatNumber(contact.numbers!![0].number, PhoneUtils.getCountryCode(), true)
                        else null
                    } else null

            // Passes the contact name and the default avatar drawable along with the key.
            ThumbnailCache.loadImage(context, this.avatarImg, sippImgUrl, contact.name, false, R.drawable.chat_default_avatar, null)
        } else {
            name.text = item.text
            // Passes a null key and a null name, leaving only the default avatar drawable.
            ThumbnailCache.loadImage(context, this.avatarImg, null, null, false, R.drawable.chat_default_avatar, null)
        }
    }

    /**
     * The holder of the row implements this. It receives the stored position, which may be null.
     */
    interface ItemClickListener {
        fun onItemClick(position: Int?)
    }
}
