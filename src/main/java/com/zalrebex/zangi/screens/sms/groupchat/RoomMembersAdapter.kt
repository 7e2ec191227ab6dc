/*
 * Shows room members in a RecyclerView: the row whose position equals ADMIN_TYPE's ordinal uses an
 * admin view, and every other row uses a member view. Row views call back into this adapter, which
 * updates the stored item's admin flag and passes selection and loading changes on to the delegate
 * it was built with.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.items.ItemViewHolder

class RoomMembersAdapter(
    private val delegate: RoomMembersListener,
    itemInfo: List<RoomMembersItemInfo>
) : RecyclerView.Adapter<ItemViewHolder>(), RoomMembersItemDelegate, RoomMembersItemListener, RoomMembersListener {

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Type is decided by position alone, so only the one row at ADMIN_TYPE's ordinal ever gets the
     * admin type.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == RoomMemberItemType.ADMIN_TYPE.ordinal) return RoomMemberItemType.ADMIN_TYPE.ordinal
        return RoomMemberItemType.MEMBER_TYPE.ordinal
    }

    override fun onChanged(isChecked: Boolean) {
        this.onLoadingChanged(isChecked)
    }

    /**
     * Flips the stored admin flag through the checkbox, clears inProgress, then reports the row;
     * e.g. isAdmin false checks the box, and the checked state is stored back, so isAdmin becomes
     * true.
     */
    override fun onItemClicked(position: Int, item: RoomMembersAdapterItem) {
        item.checkBox.setCheked(!items[position].isAdmin)
        items[position].isAdmin = item.checkBox.isCheked()
        items[position].inProgress = false
        this.onItemSelected(position, item.source)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Must use the same position test as getItemViewType, or the view cast fails.
        if (position == RoomMemberItemType.ADMIN_TYPE.ordinal) {
            (holder.itemView as RoomMembersAdapterAdminItem).configureItem(position, items[position])
            return
        }
        (holder.itemView as RoomMembersAdapterItem).configureItem(position, items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        if (viewType == RoomMemberItemType.ADMIN_TYPE.ordinal) return ItemViewHolder(
            RoomMembersAdapterAdminItem(
                parent.context,
                this
            )
        )
        return ItemViewHolder(RoomMembersAdapterItem(parent.getContext(), this))
    }

    override fun onItemSelected(position: Int, item: RoomMembersItemInfo) {
        this.delegate.onItemSelected(position, item)
    }

    override fun onLoadingChanged(value: Boolean) {
        this.delegate.onLoadingChanged(value)
    }

    /**
     * Assigning a new list does not refresh rows by itself; the adapter still has to be notified.
     */
    var items = itemInfo
}
