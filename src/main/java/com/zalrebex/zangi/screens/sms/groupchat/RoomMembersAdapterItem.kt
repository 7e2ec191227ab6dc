/*
 * Builds a member row in code as a horizontal LinearLayout holding, left to right, the avatar, the
 * name, the label, the loading animation and the check box. The adapter calls configureItem on
 * each bind. That call resets the text, avatar and state, so a reused row shows nothing of its
 * previous member. RoomMembersAdapterAdminItem reuses this layout and overrides configureItem and
 * onRowClicked.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.widget.CustomCheckBox

/**
 * Member row of the admins screen: avatar, name, label ("you", creator), the loading animation while
 * a role request is pending and the admin check box. Rows with a label have no check box. A click
 * goes to the delegate with this row; a disabled row takes no clicks.
 */
open class RoomMembersAdapterItem(context: Context, private val delegate: RoomMembersItemListener?) : LinearLayout(context) {

    /**
     * Set on each bind and handed back on click, so a reused row reports the position it is bound
     * to now.
     */
    var position = 0
    /**
     * Reading this before the first configureItem throws, because it is lateinit.
     */
    lateinit var source: RoomMembersItemInfo
    val checkBox = CustomCheckBox(context)
    protected val avatarImageView = AvatarImageView(context)
    protected val nameTextView = TextView(context)
    private val typeTextView = TextView(context)
    private val progressBar = LottieAnimationView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dpToPx(52)
        avatarImageView.avatarSizeType = AvatarImageView.Companion.AvatarSizeType.SMALL
        avatarImageView.defaultImageResId = R.drawable.chat_default_avatar
        // The avatar gets the small avatar size for both sides, so every row's avatar takes the
        // same square.
        val size = AvatarImageView.getAvatarSize(AvatarImageView.Companion.AvatarSizeType.SMALL)
        addView(avatarImageView, LayoutParams(size, size))

        nameTextView.textSize = 16f
        nameTextView.maxLines = 1
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        // Width 0 with weight 1 gives the name all the width the other views leave. A long name is
        // then cut with an ellipsis instead of pushing the label and check box off the row.
        val nameParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        nameParams.marginStart = dpToPx(18)
        addView(nameTextView, nameParams)

        typeTextView.textSize = 14f
        typeTextView.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        addView(typeTextView)

        // Hidden until showState sees a pending request.
        progressBar.setAnimation("blue_loading_animation.json")
        progressBar.visibility = GONE
        addView(progressBar, LayoutParams(dpToPx(30), dpToPx(30)))
        addView(checkBox)

        // Clicks go through onRowClicked so the admin row can replace the behaviour.
        setOnClickListener { onRowClicked() }
    }

    protected open fun onRowClicked() {
        delegate?.onItemClicked(position, this)
    }

    /**
     * Any label hides the check box, so only a row whose type is the empty string can be toggled.
     * For example, type "" for an ordinary member shows the box, while a "you" label hides it.
     */
    open fun configureItem(position: Int, item: RoomMembersItemInfo) {
        this.position = position
        this.source = item
        nameTextView.text = item.displayName
        typeTextView.text = item.type
        avatarImageView.loadAvatar(item.memberJid, false)
        showState(item)
        checkBox.visibility = if (item.type.isEmpty()) VISIBLE else GONE
    }

    /**
     * Shared with the admin row, so it sets only the check state, the animation and the enabled
     * flag. A pending row keeps looping until a later bind with inProgress false cancels the
     * animation.
     */
    protected fun showState(item: RoomMembersItemInfo) {
        checkBox.setCheked(item.isAdmin)
        if (item.inProgress) {
            progressBar.visibility = VISIBLE
            progressBar.loop(true)
            progressBar.playAnimation()
        } else {
            progressBar.visibility = GONE
            progressBar.cancelAnimation()
        }
        // A disabled View does not run its click listener, so isEnabled false keeps onRowClicked
        // from being called.
        isEnabled = item.isEnabled
    }
}
