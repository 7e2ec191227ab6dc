package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import com.atomcall.atom.R

/**
 * First row of the admins screen: the all-admins switch. A click flips the check box and hands the
 * new state to the delegate.
 */
class RoomMembersAdapterAdminItem(context: Context, private val delegate: RoomMembersItemDelegate) : RoomMembersAdapterItem(context, null) {

    init {
        avatarImageView.visibility = GONE
        nameTextView.setText(R.string.room_members_all_admins)
    }

    override fun onRowClicked() {
        checkBox.setCheked(!checkBox.isCheked())
        delegate.onChanged(checkBox.isCheked())
    }

    override fun configureItem(position: Int, item: RoomMembersItemInfo) {
        this.position = position
        this.source = item
        showState(item)
    }
}
