/*
 * Builds a vertical column in code: first a frame that stacks the remove mark over the top end
 * corner of a small-size avatar, then a one-line name. The three child views are public fields, so
 * the code that fills the strip sets the picture and the name, and decides when the mark shows.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx

/**
 * A picked member in the strip of a contact picker: the round avatar with a remove mark over its
 * corner, and the name below.
 */
class GroupChatRoundAvatar(context: Context) : LinearLayout(context) {

    @JvmField
    val avatarImageView = AvatarImageView(context)
    @JvmField
    val deleteImage = ImageView(context)
    @JvmField
    val contactName = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6))
        val size = AvatarImageView.getAvatarSize(AvatarImageView.Companion.AvatarSizeType.SMALL)
        val frame = FrameLayout(context)
        frame.addView(avatarImageView, FrameLayout.LayoutParams(size, size))
        deleteImage.setImageResource(R.drawable.ic_remove_contact_item)
        // The remove mark starts hidden, and a caller makes it visible.
        deleteImage.visibility = View.GONE
        frame.addView(deleteImage, FrameLayout.LayoutParams(dpToPx(16), dpToPx(16), Gravity.TOP or Gravity.END))
        addView(frame)
        contactName.maxLines = 1
        contactName.ellipsize = TextUtils.TruncateAt.END
        // A name wider than 64 dp is cut to one line ending in an ellipsis.
        contactName.maxWidth = dpToPx(64)
        contactName.textSize = 12f
        addView(contactName)
    }
}
