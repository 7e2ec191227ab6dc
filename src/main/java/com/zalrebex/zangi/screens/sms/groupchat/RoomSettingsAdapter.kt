/*
 * Binds a list of RoomSettingsItemData to RecyclerView rows, each a RoomSettingsAdapterItem
 * created with this adapter as its ItemClickListener. A row click reaches onItemClicked and goes
 * through onItemClick with the row's source to delegate.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.items.ItemViewHolder

class RoomSettingsAdapter(private val delegate: RoomSettingsItemListener, private var items: List<RoomSettingsItemData>? = null): RecyclerView.Adapter<ItemViewHolder>(), ItemClickListener, RoomSettingsItemListener {

    /**
     * Only swaps the reference; no notify call is made, so the caller must refresh the
     * RecyclerView.
     */
    fun updateItems(list: List<RoomSettingsItemData>?) {
        items = list
    }

    fun requireItems(): List<RoomSettingsItemData> {
        // Throws if no list has been set.
        return items!!
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    fun updateItem(source: RoomSettingsItemData) {
        // RoomSettingsItemData is a plain class, so indexOf matches by identity; source must be
        // the very instance in items, otherwise index is -1.
        val index = indexOfItem(source)
        notifyItemChanged(index)
    }

    override fun onItemClicked(item: RoomSettingsAdapterItem) {
        onItemClick(item.source)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = holder.itemView as RoomSettingsAdapterItem
        item.configureItem(position, items!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val context = parent.context
        val item = RoomSettingsAdapterItem(context, this)
        return ItemViewHolder(item)
    }

    fun indexOfItem(source: RoomSettingsItemData): Int {
        return items!!.indexOf(source)
    }

    override fun onItemClick(item: RoomSettingsItemData) {
        delegate.onItemClick(item)
    }
}
