/*
 * Builds one chip of the selected-contacts strip in code. The chip is a vertical column holding a
 * small avatar, a 16 dp remove icon and a one-line name capped at 64 dp. configureItem fills it
 * from a list item and records its position, and setDelegate supplies the listener that the click
 * handler calls with that position.
 */
package com.zalrebex.zangi.screens.contacts

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.MultiSelectListItem
import com.zalrebex.zangi.screens.AvatarImageView
import java.lang.ref.WeakReference

/**
 * A picked contact in the strip above a multi-select list: its avatar and first name with a
 * remove mark. A tap takes it out of the selection.
 */
class MultiSelectHorizontalListItem(context: Context) : LinearLayout(context) {

    interface OnItemDeletedListener {
        fun onItemDeleted(position: Int)
    }

    /**
     * Held weakly, so the chip does not keep the listener alive; once the listener is collected, a
     * tap does nothing.
     */
    private var delegate: WeakReference<OnItemDeletedListener>? = null
    private var position = 0
    private val avatarView = AvatarImageView(context)
    private val nameView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6))
        val size = AvatarImageView.getAvatarSize(AvatarImageView.Companion.AvatarSizeType.SMALL)
        addView(avatarView, LayoutParams(size, size))
        val remove = ImageView(context)
        remove.setImageResource(R.drawable.ic_remove_contact_item)
        addView(remove, LayoutParams(dpToPx(16), dpToPx(16)))
        nameView.maxLines = 1
        nameView.ellipsize = TextUtils.TruncateAt.END
        nameView.maxWidth = dpToPx(64)
        addView(nameView)
        // Reports the position from the last configureItem call, so a reused chip must be
        // configured again before it is tapped.
        setOnClickListener { delegate?.get()?.onItemDeleted(position) }
    }

    fun setDelegate(delegate: WeakReference<OnItemDeletedListener>) {
        this.delegate = delegate
    }

    fun configureItem(item: MultiSelectListItem, position: Int) {
        this.position = position
        // The position is stored even for an item without a contact; the name and avatar then keep
        // what they showed before.
        val contact = item.contact ?: return
        // A null or empty first name falls back to the full name.
        nameView.text = if (!contact.firstName.isNullOrEmpty()) contact.firstName else contact.name
        contact.extId?.let { avatarView.loadAvatar(it) }
    }
}
